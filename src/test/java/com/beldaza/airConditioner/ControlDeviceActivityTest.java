/*
 * Robolectric tests of the control screen reached by tapping a row in MainActivity. They cover the
 * state shown on opening, power and set-temperature writes and their echoes, and the error for a
 * device that is off the network. tap saves one device, puts it on the network only when onTheWifi
 * is true, and taps row 0. control stays null when no screen was started. shown lists the window's
 * texts and images through Phone.describe, joined by " | ", so a whole screen compares as one
 * string.
 */
package com.beldaza.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ControlDeviceActivityTest {

	private MainActivity main;
	private ControlDeviceActivity control;

	/** Starts the app with one saved device and taps its row. */
	private void tap(String device, boolean onTheWifi) throws Exception {
		Phone.network(onTheWifi ? "[" + device + "]" : "[]");
		Phone.saved("device_list", "[" + device + "]");
		main = Phone.main();
		shadowOf((ListView) main.findViewById(R.id.device_list_view)).performItemClick(0);
		Phone.settle();
		// A device off the network leads to an error dialog and no started activity.
		if (shadowOf(main).peekNextStartedActivity() != null) {
			control = Phone.start(shadowOf(main).getNextStartedActivity());
		}
	}

	private String shown() {
		return Phone.describe(control.getWindow().getDecorView());
	}

	private void click(int id) throws Exception {
		control.findViewById(id).performClick();
		Phone.settle();
	}

	@Test
	public void tapOpensTheControlScreenWithTheDeviceState() throws Exception {
		tap(Phone.THERMOSTAT_A, true);
		assertTrue(control.getIntent().getBooleanExtra("powerOff", false));
		// Living room opens powered off, showing room 26 before set 24.
		assertEquals("coper_return | Living room | 26°C | btn_tem_red | 24°C | btn_tem_add | power_on_off_gray | ", shown());
	}

	@Test
	public void tapWhileTheListIsPolledOpensTheTappedDevice() throws Exception {
		// Register 0 is 1 (power on). Register 2 packs set 30 in its high byte and room 28 in its
		// low byte: 30 << 8 | 28 = 7708.
		String on = "{\"mac\":\"b4:43:0d:00:00:0b\",\"name\":\"Bedroom\",\"registers\":[1,0," + (30 << 8 | 28) + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}";
		Phone.network("[" + Phone.THERMOSTAT_A + "," + on + "]");
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + "," + on + "]");
		main = Phone.main();
		main.findViewById(R.id.txt_refresh).performClick();
		// The first row's poll has its answer waiting when the row is tapped.
		Thread.sleep(300);
		shadowOf((ListView) main.findViewById(R.id.device_list_view)).performItemClick(0);
		Phone.settle();
		control = Phone.start(shadowOf(main).getNextStartedActivity());
		// The screen shows the tapped first device, not the second device whose state the poll
		// also fetched.
		assertEquals("coper_return | Living room | 26°C | btn_tem_red | 24°C | btn_tem_add | power_on_off_gray | ", shown());
	}

	@Test
	public void powerOnThenOffReachesTheDeviceAndTheList() throws Exception {
		tap(Phone.THERMOSTAT_A, true);
		click(R.id.img_power);
		// The icon turns coloured once the write of 1 is echoed.
		assertEquals("power_on_off", Phone.image(((ImageView) control.findViewById(R.id.img_power)).getDrawable()));
		control.findViewById(R.id.back).performClick();
		assertTrue(control.isFinishing());
		// After main resumes, its row for the device shows power on too.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Phone.settle();
		assertTrue(Phone.rows((ListView) main.findViewById(R.id.device_list_view)).get(0).contains("24°C | 26°C | power_on_off | "));

		// A second tap writes 0, and the network's register 0 becomes 0.
		click(R.id.img_power);
		assertEquals("power_on_off_gray", Phone.image(((ImageView) control.findViewById(R.id.img_power)).getDrawable()));
		assertTrue(Phone.network().contains("\"registers\":[0,"));
	}

	@Test
	public void setTemperatureUpAndDownAndRefusedAbove35() throws Exception {
		// Set 34 and room 30 are packed into register 2 as 34 << 8 | 30 = 8734.
		tap("{\"mac\":\"b4:43:0d:00:00:0a\",\"name\":\"Hot\",\"registers\":[0,0," + (34 << 8 | 30) + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]}", true);
		TextView set = (TextView) control.findViewById(R.id.txt_set_temp);
		click(R.id.img_temp_sub);
		assertEquals("33°C", set.getText().toString());
		click(R.id.img_temp_add);
		click(R.id.img_temp_add);
		assertEquals("35°C", set.getText().toString());
		// The written register keeps room 30 in its low byte: 35 << 8 | 30 = 8990.
		assertTrue(Phone.network().contains("," + (35 << 8 | 30) + ","));

		// A write of 36 is not echoed, so 35 stays on screen and the sv_fail toast shows.
		click(R.id.img_temp_add);
		assertEquals("35°C", set.getText().toString());
		assertEquals(control.getString(R.string.control_device_sv_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDeviceOffTheNetworkShowsError7AndNoControlScreen() throws Exception {
		tap(Phone.THERMOSTAT_A, false);
		assertNull(control);
		assertEquals(main.getString(R.string.probe_list_code_error_7),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
