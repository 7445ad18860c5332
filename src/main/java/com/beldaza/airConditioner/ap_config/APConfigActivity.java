/*
 * Sends the router SSID and password that the user typed to the thermostat through the SDK's
 * ap_config request. The SSID field is prefilled with the phone's current Wi-Fi name. The request
 * runs on a worker thread, and only its result code is handed back to the UI thread. There, code 0
 * shows success and closes the screen; any other code shows failure and keeps the screen open for
 * another try.
 */
package com.beldaza.airConditioner.ap_config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.beldaza.airConditioner.NetworkUtil;
import com.beldaza.airConditioner.R;
import com.beldaza.airConditioner.modbus.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Configures a thermostat in AP mode: the phone is joined to the thermostat's own hotspot, and
 * the thermostat is told the router's SSID and password.
 */
public class APConfigActivity extends Activity {

	private EditText wifi_name, wifi_pas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apconfig);
		wifi_name = (EditText) findViewById(R.id.wifi_name);
		wifi_pas = (EditText) findViewById(R.id.wifi_pas);
		// Only a starting value; the user may overwrite it before pressing start.
		wifi_name.setText(new NetworkUtil(this).getWIFISSID());

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both texts are read on the UI thread and captured as finals before the worker
				// starts, so the thread never touches the EditTexts.
				final String ssid = wifi_name.getText().toString();
				final String password = wifi_pas.getText().toString();
				// The call blocks until the thermostat has joined, so it runs off the UI thread.
				new Thread() {
					@Override
					public void run() {
						JsonObject json = new JsonObject();
						json.addProperty("api_id", 10002);
						json.addProperty("command", "ap_config");
						json.addProperty("ssid", ssid);
						json.addProperty("password", password);
						JsonObject jsonResult = new JsonParser().parse(
								MyApplication.mBlNetwork.requestDispatch(json.toString())).getAsJsonObject();
						final int code = jsonResult.get("code").getAsInt();
						// Toasts and finish belong on the UI thread, so the decision on code is
						// posted back through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								if (code == 0) {
									Toast.makeText(APConfigActivity.this, R.string.config_success, Toast.LENGTH_SHORT).show();
									finish();
								} else {
									Toast.makeText(APConfigActivity.this, R.string.config_fail, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
			}
		});
	}
}
