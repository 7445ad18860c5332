/*
 * Robolectric tests of the add-device screen opened from MainActivity. They cover easyconfig with
 * its dialog, the cancel paths and result toasts, the password toggle, the help and GDPR notes,
 * the location permission prompt, the hidden AP entry and the AP configuration screen. onTheWifi
 * runs before each test: it gives Phone.network one thermostat, fakes a Wi-Fi connection to
 * HomeWifi, and starts main. endProbing then runs the main looper on, so background work started
 * by a test finishes before the next test. open sets the config field, so it must run before any
 * helper that reads it.
 */
package com.beldaza.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.beldaza.airConditioner.ap_config.APConfigActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigDeviceActivityTest {

	/**
	 * The permission test expects a request for exactly these two entries.
	 */
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private MainActivity main;
	private ConfigDeviceActivity config;

	/** The phone is on the Wi-Fi HomeWifi, with the Living room thermostat on it. */
	@Before
	public void onTheWifi() throws Exception {
		Phone.network("[" + Phone.THERMOSTAT_A + "]");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is set with quotes, as WifiInfo reports it; the screen is expected to show
		// HomeWifi without them.
		shadowOf(info).setSSID("\"HomeWifi\"");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007F;
		shadowOf(wifi).setDhcpInfo(dhcp);
		main = Phone.main();
	}

	/** Lets the screen's probe loops reach their ends. */
	@After
	public void endProbing() throws Exception {
		// Sixteen seconds is more than the 15 seconds of looper time that the tests below wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Phone.settle();
	}

	private void open(boolean permitted) throws Exception {
		// Without the grant, the screen asks for location and the SSID field stays empty, as
		// locationPermissionIsAskedFor checks.
		if (permitted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		}
		main.findViewById(R.id.ll_config).performClick();
		// The click only records an intent; Phone.start turns that intent into the running screen.
		config = Phone.start(shadowOf(main).getNextStartedActivity());
		Phone.settle();
	}

	private String text(int id) {
		return ((EditText) config.findViewById(id)).getText().toString();
	}

	private void start(String ssid) throws Exception {
		((EditText) config.findViewById(R.id.ssid)).setText(ssid);
		((EditText) config.findViewById(R.id.password)).setText("secret");
		config.findViewById(R.id.btn_start).performClick();
		Phone.settle();
	}

	private int devicesOnTheWifi() throws Exception {
		// Splitting on the quoted key mac gives one more piece than there are keys. A network list
		// of one device gives two pieces, so the count is 1.
		return Phone.network().split("\"mac\"").length - 1;
	}

	private int devicesFound() throws Exception {
		main.findViewById(R.id.ll_probe).performClick();
		ProbeDeviceActivity probe = Phone.start(shadowOf(main).getNextStartedActivity());
		// The probe screen's row count is the number of devices it found on the network.
		return ((ListView) probe.findViewById(R.id.device_list_view)).getAdapter().getCount();
	}

	@Test
	public void easyconfigAddsTheThermostatThatJoins() throws Exception {
		open(true);
		// The field starts with the connected SSID, quotes removed.
		assertEquals("HomeWifi", text(R.id.ssid));
		start("HomeWifi");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// While a config runs, the start button reads as cancel and the loading dialog is up.
		assertEquals(config.getString(R.string.start_cancel), ((Button) config.findViewById(R.id.btn_start)).getText());

		// The config runs on another thread, so real time must pass before settle brings its
		// result to the screen.
		Thread.sleep(1200);
		Phone.settle();
		assertEquals(config.getString(R.string.toast_probe_to_show_new_device), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The first thermostat plus the one that joined.
		assertEquals(2, devicesFound());
	}

	@Test
	public void aFailedConfigShowsAddFailAfterTheProbePhase() throws Exception {
		open(true);
		// With an empty SSID no device joins, so after the 15 s probe phase the add-fail toast
		// shows and the network still holds one device.
		start("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(config.getString(R.string.config_device_add_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(1, devicesOnTheWifi());
	}

	@Test
	public void aDeviceIsNewWhenItsKeyIsMissingFromTheBaseline() throws Exception {
		open(true);
		start("");
		// The same MAC with a different key counts as new, because the key is missing from the
		// baseline taken at start.
		Phone.network("[{\"mac\":\"b4:43:0d:00:00:0a\",\"name\":\"Living room\",\"key\":\"new\"}]");
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(config.getString(R.string.toast_probe_to_show_new_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelLinkBackKeyAndFinishCancelTheConfig() throws Exception {
		open(true);
		start("HomeWifi");
		// cancle is the dialog's cancel view; using it stops the config with the unconfigure
		// toast.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
		Thread.sleep(100);
		Phone.settle();
		assertEquals(config.getString(R.string.unconfigure), ShadowToast.getTextOfLatestToast());

		start("HomeWifi");
		// The back key during a config closes the dialog.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Lets the cancelled run's probe phase end before the next start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		start("HomeWifi");
		config.findViewById(R.id.finish).performClick();
		// Finishing the screen mid-config also ends it: more than a second later, the network
		// still holds one device.
		assertTrue(config.isFinishing());
		Thread.sleep(1200);
		assertEquals(1, devicesOnTheWifi());
	}

	@Test
	public void showPasswordTogglesTheInputType() throws Exception {
		open(true);
		CheckBox show = (CheckBox) config.findViewById(R.id.pass_show);
		EditText password = (EditText) config.findViewById(R.id.password);
		// Checked shows the text as a visible password; unchecked goes back to a text field with
		// the password variation.
		show.setChecked(true);
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		show.setChecked(false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void helpAlwaysAndGdprOnlyInTheEu() throws Exception {
		open(true);
		config.findViewById(R.id.tv_help).performClick();
		assertEquals(config.getString(R.string.config_device_help_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Under the default locale the GDPR entry is hidden while help stays visible.
		assertEquals(View.GONE, config.findViewById(R.id.tv_help2).getVisibility());

		// A German locale makes the GDPR entry show, and the screen is opened again so it reads
		// the new qualifiers.
		RuntimeEnvironment.setQualifiers("de-rDE");
		open(true);
		config.findViewById(R.id.tv_help2).performClick();
		assertEquals(config.getString(R.string.config_device_gdpr_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void locationPermissionIsAskedFor() throws Exception {
		open(false);
		assertEquals("", text(R.id.ssid));
		// Accepting the explanation dialog sends the system permission request with code 9528 and
		// both permissions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		Phone.settle();
		assertEquals(9528, shadowOf(config).getLastRequestedPermission().requestCode);
		assertEquals(2, shadowOf(config).getLastRequestedPermission().requestedPermissions.length);

		// Both denied gives the not_authorized toast; both granted fills in the SSID.
		config.onRequestPermissionsResult(9528, LOCATION, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(config.getString(R.string.not_authorized), ShadowToast.getTextOfLatestToast());
		config.onRequestPermissionsResult(9528, LOCATION, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("HomeWifi", text(R.id.ssid));
	}

	@Test
	public void hiddenApEntryShowsStaysAndOpensApConfig() throws Exception {
		open(true);
		View apEntry = config.findViewById(R.id.ap_cofig);
		assertEquals(View.GONE, apEntry.getVisibility());
		// A long press on the title reveals the AP entry.
		config.findViewById(R.id.title).performLongClick();
		assertEquals(View.VISIBLE, apEntry.getVisibility());

		// A fresh screen still shows the entry, so the choice outlasts the screen; a long press on
		// the entry hides it again.
		open(true);
		apEntry = config.findViewById(R.id.ap_cofig);
		assertEquals(View.VISIBLE, apEntry.getVisibility());
		apEntry.performLongClick();
		assertEquals(View.GONE, apEntry.getVisibility());

		// A tap opens APConfigActivity and closes this screen.
		apEntry.performClick();
		assertEquals(APConfigActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
		assertTrue(config.isFinishing());
	}

	@Test
	public void apConfigJoinsTheThermostatOrFails() throws Exception {
		open(true);
		config.findViewById(R.id.ap_cofig).performClick();
		APConfigActivity ap = Phone.start(shadowOf(config).getNextStartedActivity());
		EditText ssid = (EditText) ap.findViewById(R.id.wifi_name);
		assertEquals("HomeWifi", ssid.getText().toString());

		// An empty SSID gets a non-zero code, so config_fail shows and the screen stays open.
		ssid.setText("");
		ap.findViewById(R.id.btn_start).performClick();
		Phone.settle();
		assertEquals(ap.getString(R.string.config_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(ap.isFinishing());

		ssid.setText("HomeWifi");
		((EditText) ap.findViewById(R.id.wifi_pas)).setText("secret");
		ap.findViewById(R.id.btn_start).performClick();
		// The ap_config call blocks on its thread, so real time passes before settle shows its
		// toast.
		Thread.sleep(1200);
		Phone.settle();
		assertEquals(ap.getString(R.string.config_success), ShadowToast.getTextOfLatestToast());
		assertTrue(ap.isFinishing());
		// The thermostat that joined through the AP is now found beside the first one.
		assertEquals(2, devicesFound());
	}
}
