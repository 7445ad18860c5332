/*
 * Robolectric tests of MainActivity's device list. They cover rows built from the saved list with
 * state and register values, refresh through three controls, adding from the probe screen, the
 * long-press menu (rename, lock, delete), move mode, the back-key result and saveResult. Before
 * each test, both thermostats are on the network but only A is saved, so B is found but not
 * listed. Rows are read through Phone.rows. Saved devices are read back through FileManager as
 * "mac name" strings, so a whole list compares as one string.
 */
package com.beldaza.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldaza.airConditioner.data.FileManager;
import com.beldaza.airConditioner.view.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The MACs shown for Living room (A) and Bedroom (B).
	 */
	private static final String A = "b4:43:0d:00:00:0a", B = "b4:43:0d:00:00:0b";

	private MainActivity main;
	private ListView list;

	@Before
	public void onTheWifiAndSaved() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + "]");
	}

	private void startMain() throws Exception {
		main = Phone.main();
		list = (ListView) main.findViewById(R.id.device_list_view);
	}

	private List<String> rows() {
		return Phone.rows(list);
	}

	private static List<String> saved(String key) throws Exception {
		List<String> macs = new ArrayList<String>();
		// The saved object is a list of DeviceInfo; each entry becomes "mac name".
		for (DeviceInfo device : (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key)) {
			macs.add(device.getMac() + " " + device.getName());
		}
		return macs;
	}

	/** Long-presses a row and picks an item of the edit menu; returns the dialog that follows. */
	private AlertDialog edit(int row, int item) {
		// Calls the listener directly, with row as both position and id. item is the menu index:
		// the tests use 0 to rename, 1 to lock and 2 to delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void yes(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	@Test
	public void listShowsSavedDevicesWithStateAndRegisters() throws Exception {
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + ",{\"mac\":\"b4:43:0d:00:00:0c\",\"name\":\"Away\"}]");
		startMain();
		// A device off the network shows --°C twice, a gray power icon and s_off_line. The
		// reachable one shows set 24, room 26 and s_local.
		assertEquals("[device_icon | Living room | " + A + " | 24°C | 26°C | power_on_off_gray | s_local | , "
				+ "device_icon | Away | b4:43:0d:00:00:0c | --°C | --°C | power_on_off_gray | s_off_line | ]", rows().toString());

		// A refresh while the rows are still polled: each row shows only its own device's reply.
		main.findViewById(R.id.txt_refresh).performClick();
		main.findViewById(R.id.txt_refresh).performClick();
		Phone.settle();
		assertTrue(rows().get(1).contains("Away | b4:43:0d:00:00:0c | --°C | --°C | "));
	}

	@Test
	public void refreshControlsProbeAndRedraw() throws Exception {
		startMain();
		// Each step changes the device name on the network, so the new name in row 0 shows that
		// this control ran a probe.
		Phone.network("[{\"mac\":\"" + A + "\",\"name\":\"Hall\",\"key\":\"a1\"}]");
		main.findViewById(R.id.txt_refresh).performClick();
		Phone.settle();
		assertTrue(rows().get(0).contains("Hall"));

		Phone.network("[{\"mac\":\"" + A + "\",\"name\":\"Study\",\"key\":\"a1\"}]");
		main.findViewById(R.id.iv_refresh).performClick();
		Phone.settle();
		assertTrue(rows().get(0).contains("Study"));
		// The icon refresh also shows the refresh hint.
		assertEquals(main.getString(R.string.refresh_hint), ShadowToast.getTextOfLatestToast());

		Phone.network("[{\"mac\":\"" + A + "\",\"name\":\"Office\",\"key\":\"a1\"}]");
		main.onRefresh();
		// The swipe refresh needs the main looper advanced before its result shows, and its
		// spinner is stopped at the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
		Phone.settle();
		assertTrue(rows().get(0).contains("Office"));
		assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout)).isRefreshing());

		// The network cannot be read: the probe fails and the list stays as it was.
		Phone.file("network.json").delete();
		Phone.file("network.json").mkdir();
		main.findViewById(R.id.txt_refresh).performClick();
		Phone.settle();
		assertTrue(rows().get(0).contains("Office | " + A));
	}

	@Test
	public void addPicksAProbedDeviceOnce() throws Exception {
		startMain();
		main.findViewById(R.id.ll_probe).performClick();
		Intent probe = shadowOf(main).getNextStartedActivity();
		ProbeDeviceActivity probeScreen = Phone.start(probe);
		ListView found = (ListView) probeScreen.findViewById(R.id.device_list_view);
		// The probe screen lists every device on the network, including the one already listed.
		assertEquals("[Living room | " + A + " | , Bedroom | " + B + " | ]", Phone.rows(found).toString());

		shadowOf(found).performItemClick(1);
		assertTrue(probeScreen.isFinishing());
		Phone.returnTo(main, probe, probeScreen);
		assertEquals(2, rows().size());
		// After the pick returns to main, B is listed after A with its registers and saved in that
		// order.
		assertTrue(rows().get(1).contains(B + " | 24°C | 26°C | power_on_off_gray | s_local"));
		assertEquals("[" + A + " Living room, " + B + " Bedroom]", saved("device_list").toString());

		// Picking B a second time still leaves two rows.
		main.findViewById(R.id.ll_probe).performClick();
		probe = shadowOf(main).getNextStartedActivity();
		probeScreen = Phone.start(probe);
		shadowOf((ListView) probeScreen.findViewById(R.id.device_list_view)).performItemClick(1);
		Phone.returnTo(main, probe, probeScreen);
		assertEquals(2, rows().size());
	}

	@Test
	public void renameReachesTheDeviceAndAnEmptyNameIsRefused() throws Exception {
		startMain();
		AlertDialog rename = edit(0, 0);
		((EditText) rename.findViewById(R.id.name)).setText("Kitchen");
		yes(rename);
		assertTrue(rows().get(0).contains("Kitchen | " + A));
		// The new name reaches the network and the find_device_list file, and a later refresh
		// keeps it.
		assertTrue(Phone.network().contains("\"name\":\"Kitchen\""));
		assertTrue(saved("find_device_list").contains(A + " Kitchen"));
		main.findViewById(R.id.txt_refresh).performClick();
		Phone.settle();
		assertTrue(rows().get(0).contains("Kitchen"));

		rename = edit(0, 0);
		((EditText) rename.findViewById(R.id.name)).setText("");
		yes(rename);
		assertEquals(main.getString(R.string.main_modify_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(rows().get(0).contains("Kitchen"));
	}

	@Test
	public void lockAndUnlockFlipTheIconAndSurviveTheLaterProbe() throws Exception {
		startMain();
		yes(edit(0, 1));
		// The lock icon appears only after two seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Phone.settle();
		assertTrue(rows().get(0).startsWith("device_icon2 | "));
		// Lock is sent as lock 1; a second lock action brings back the normal icon.
		assertTrue(Phone.network().contains("\"lock\":1"));

		yes(edit(0, 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Phone.settle();
		assertTrue(rows().get(0).startsWith("device_icon | "));
	}

	@Test
	public void deleteRemovesTheRowAndTheSavedDevice() throws Exception {
		startMain();
		yes(edit(0, 2));
		// Deleting the only row empties both the adapter and the saved device_list.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("[]", saved("device_list").toString());
	}

	@Test
	public void moveModeDragsARowAndTheOrderIsSaved() throws Exception {
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		startMain();
		TextView move = (TextView) main.findViewById(R.id.txt_drag_menu);
		move.performClick();
		// Move mode relabels the menu and turns swipe refresh off.
		assertEquals(main.getString(R.string.main_change_move), move.getText());
		assertFalse(main.findViewById(R.id.swipeRefreshLayout).isEnabled());

		View first = list.getChildAt(0), second = list.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		// Down on the first row's centre and up on the second's makes DragListView move row 0 to
		// position 1.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, first.getTop() + first.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, second.getTop() + second.getHeight() / 2, 0));
		assertTrue(rows().get(0).contains("Bedroom"));

		move.performClick();
		assertEquals(main.getString(R.string.main_change_edit), move.getText());
		assertTrue(main.findViewById(R.id.swipeRefreshLayout).isEnabled());
		// Leaving move mode clears the static FLAG; the new order is checked in the saved file
		// after onStop.
		assertFalse(DragListView.FLAG);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
		assertEquals("[" + B + " Bedroom, " + A + " Living room]", saved("device_list").toString());
	}

	@Test
	public void backSavesEndsWith222AndLoadingActivityEnds() throws Exception {
		LoadingActivity loading = Phone.launch();
		Intent started = shadowOf(loading).getNextStartedActivity();
		main = Phone.start(started);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// Back finishes main with result 222, and handing that result to LoadingActivity makes it
		// finish too.
		assertEquals(222, shadowOf(main).getResultCode());
		shadowOf(loading).receiveResult(started, 222, shadowOf(main).getResultIntent());
		assertTrue(loading.isFinishing());
	}

	@Test
	public void probeUpdatesOnlyListedDevicesAndKeepsTheOthersFound() throws Exception {
		// A has an old name. The probe renames it from the network, B stays out of the list, and
		// both go into find_device_list.
		Phone.saved("device_list", "[{\"mac\":\"" + A + "\",\"name\":\"Old name\",\"key\":\"a1\"}]");
		startMain();
		assertEquals(1, rows().size());
		assertTrue(rows().get(0).contains("Living room | " + A));
		assertEquals("[" + A + " Living room, " + B + " Bedroom]", saved("find_device_list").toString());
	}

	@Test
	public void saveResultFollowsTheRowsByMac() throws Exception {
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + "," + Phone.THERMOSTAT_B + "]");
		startMain();
		ArrayList<Map<String, Object>> order = new ArrayList<Map<String, Object>>();
		// The partial MAC 00:0b still finds B, while a MAC that is not listed adds nothing, so two
		// devices remain, B before A.
		for (String mac : new String[] { "00:0b", "b4:43:0d:99:99:99", A }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("device_mac", mac);
			order.add(row);
		}
		main.saveResult(order);
		assertEquals(B, main.deviceArrayList.get(0).getMac());
		assertEquals(A, main.deviceArrayList.get(1).getMac());
		assertEquals(2, main.deviceArrayList.size());
	}
}
