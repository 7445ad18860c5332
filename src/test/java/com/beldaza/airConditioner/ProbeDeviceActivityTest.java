/*
 * Drives the probe screen under Robolectric, reached from the main screen by its ll_probe click,
 * and checks the found list against the thermostats that Phone.network writes to network.json.
 * Each test writes the network first, since the screen probes as soon as it starts. It then
 * changes the file and probes again, and calls Phone.settle before reading rows so that
 * worker-thread results reach the main looper. Rows are compared as Phone.rows renders them,
 * visible texts each followed by " | ".
 */
package com.beldaza.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProbeDeviceActivityTest {

	/**
	 * A third thermostat, used to grow the network to three devices and as the new device in the
	 * merge test.
	 */
	private static final String C = "{\"mac\":\"b4:43:0d:00:00:0c\",\"name\":\"Office\",\"key\":\"c3\"}";

	private ProbeDeviceActivity probeScreen;
	private ListView found;

	private void openFromMain() throws Exception {
		MainActivity main = Phone.main();
		main.findViewById(R.id.ll_probe).performClick();
		probeScreen = Phone.start(shadowOf(main).getNextStartedActivity());
		found = (ListView) probeScreen.findViewById(R.id.device_list_view);
	}

	@Test
	public void refreshButtonAndPullProbeAgain() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "]");
		openFromMain();
		// No refresh yet: this row comes from the probe made when the screen started.
		assertEquals(1, Phone.rows(found).size());

		Phone.network("[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		probeScreen.findViewById(R.id.btn_refresh).performClick();
		// The hint toast is checked before settling, so it must appear as soon as the button is
		// clicked.
		assertEquals(probeScreen.getString(R.string.refresh_hint), ShadowToast.getTextOfLatestToast());
		Phone.settle();
		assertEquals(2, Phone.rows(found).size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Phone.network("[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "," + C + "]");
		// Calls the refresh callback directly, as a pull would; idleFor moves the main looper
		// clock on 2 ms so a briefly delayed task can run.
		probeScreen.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
		Phone.settle();
		assertEquals(3, Phone.rows(found).size());
	}

	@Test
	public void aFailedProbeKeepsTheFoundList() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "]");
		openFromMain();
		// A directory in place of network.json makes BLNetwork's read throw an IOException, so the
		// probe answers code -1; the one row found earlier must stay.
		Phone.file("network.json").delete();
		Phone.file("network.json").mkdir();
		probeScreen.findViewById(R.id.btn_refresh).performClick();
		Phone.settle();
		assertEquals("[Living room | b4:43:0d:00:00:0a | ]", Phone.rows(found).toString());
	}

	@Test
	public void longPressYesRemovesTheEntry() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		openFromMain();
		// Long-presses row 0 (Living room); the positive button of the confirm dialog removes it.
		found.getOnItemLongClickListener().onItemLongClick(found, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals("[Bedroom | b4:43:0d:00:00:0b | ]", Phone.rows(found).toString());
		Phone.network("[]");
		// The list is read straight after the click, without settling.
		probeScreen.findViewById(R.id.btn_refresh).performClick();
		assertEquals("[Bedroom | b4:43:0d:00:00:0b | ]", Phone.rows(found).toString());
	}

	@Test
	public void nothingFoundShowsTheHintAndReturnCloses() throws Exception {
		Phone.network("[]");
		openFromMain();
		assertEquals(probeScreen.getString(R.string.toast_probe_no_device), ShadowToast.getTextOfLatestToast());
		probeScreen.findViewById(R.id.btn_return).performClick();
		assertTrue(probeScreen.isFinishing());
	}

	@Test
	public void probeMergesIntoTheFoundListByMac() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		MainActivity main = Phone.main();
		Phone.network("[{\"mac\":\"b4:43:0d:00:00:0a\",\"name\":\"Hall\",\"key\":\"a1\"}," + C + "]");
		main.findViewById(R.id.ll_probe).performClick();
		probeScreen = Phone.start(shadowOf(main).getNextStartedActivity());
		// Hall replaces Living room in place because the mac matches; Bedroom stays although it
		// left the network; Office, a new mac, is added at the end.
		assertEquals("[Hall | b4:43:0d:00:00:0a | , Bedroom | b4:43:0d:00:00:0b | , Office | b4:43:0d:00:00:0c | ]",
				Phone.rows((ListView) probeScreen.findViewById(R.id.device_list_view)).toString());
	}
}
