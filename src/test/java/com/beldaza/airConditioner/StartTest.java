/*
 * Checks that starting from the launcher, with one thermostat both on the network and saved under
 * device_list, reaches the main screen with that device's row.
 */
package com.beldaza.airConditioner;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherReachesTheDeviceListWithTheSavedDevice() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "]");
		Phone.saved("device_list", "[" + Phone.THERMOSTAT_A + "]");

		MainActivity main = Phone.main();

		// 24°C and 26°C are BLNetwork's default register 2, 24 << 8 | 26, given to a device that
		// has no registers.
		assertEquals("[device_icon | Living room | b4:43:0d:00:00:0a | 24°C | 26°C | power_on_off_gray | s_local | ]",
				Phone.rows((ListView) main.findViewById(R.id.device_list_view)).toString());
	}
}
