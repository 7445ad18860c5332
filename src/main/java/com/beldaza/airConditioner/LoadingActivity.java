/*
 * Shows a splash screen with a one-shot frame animation and the app version, then starts the
 * BroadLink SDKs and reloads the saved device list into MyApplication. A Timer polls each saved
 * device's state once per second on its own thread and posts a message to a Handler on the main
 * thread. That Handler cancels the Timer and opens MainActivity for a result. When MainActivity
 * answers with result code 222, the whole process is ended.
 */
package com.beldaza.airConditioner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.beldaza.airConditioner.data.FileManager;
import com.beldaza.airConditioner.modbus.MyApplication;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {

	private ImageView imageView;
	private AnimationDrawable animation; // 逐帧动画

	/**
	 * Sent as the "license" field of the JSON passed to sdkInit in init().
	 */
	public static String licenseValue = "YOUR_SDK_LICENSE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		
		TextView verNo = (TextView)findViewById(R.id.versionNmae);
		verNo.setText("Version:"+getVersionName(this));

		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setImageResource(R.drawable.beok_animation);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		animation = (AnimationDrawable) imageView.getDrawable();
		// Plays the frames once and stops on the last frame instead of looping.
		animation.setOneShot(true);
		if (animation.isRunning()) {
			animation.stop();
		}
		animation.start();
		imageView.clearAnimation();
		deviceArrayList = new ArrayList<DeviceInfo>();
		deviceArrayList.clear();
		init();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 111 is the request code used when MainActivity is started from myHandler, so leaving
		// MainActivity with 222 closes the app rather than returning to this splash screen.
		if (requestCode == 111 && resultCode == 222) {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onDestroy() {
		// A splash screen left before its check ends starts no main screen.
		main_timer.cancel();
		super.onDestroy();
	}

	private void init() {
		
		// mBlNetwork must be set here because ProbeDeviceActivity copies it from MyApplication and
		// sends its requests through it.
		MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(getApplicationContext().getFilesDir().toString(), null);
		MyApplication.NetworkInit(this);
		MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(this);
		JsonObject jsonObject  = new JsonObject();
		jsonObject.addProperty("loglevel", 0);
		jsonObject.addProperty("license", licenseValue);
		jsonObject.addProperty("packageName", "com.beldaza.airConditioner");
		String initData = jsonObject.toString();
		
		
		MyApplication.ConfigNetwork.sdkInit(initData);

		try {
			// Reads the list saved under "device_list"; a failed read leaves the empty list made
			// in onCreate, and a null result is replaced just below.
			deviceArrayList = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (deviceArrayList == null) {
			deviceArrayList = new ArrayList<DeviceInfo>();
		}
		if (deviceArrayList.size() != 0) {
			if (deviceArrayList.size() > 0) {
				for (int i = 0; i < deviceArrayList.size(); i++) {
					// Each device is registered before polling starts, since the timer task asks
					// MyApplication.stateDevice for each of these devices.
					MyApplication.addDevice(deviceArrayList.get(i));
				}
			}
		}
		// 知道哪个设备还没初始化
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				int openMain = b.getInt("open_main");
				// 123 is the only value the timer task puts under "open_main".
				if (openMain == 123) {
					main_timer.cancel();
					Intent it = new Intent();
					it.setClass(LoadingActivity.this, MainActivity.class);
					LoadingActivity.this.startActivityForResult(it, 111);
				}
			}
		};
		inputcheck_timertask = new InputCheck_TimerTask();
		if (main_timer == null) {
			main_timer = new Timer();
		}
		// The counter limits the wait: the first run comes after 3200 ms and runs repeat every
		// 1000 ms, so the sixth run (state_no 6, about 8.2 s) opens the main screen even if a
		// device still reports NOT_INIT.
		state_no = 0;
		main_timer.schedule(inputcheck_timertask, 3200, 1000);

	}

	Timer main_timer = null;
	Handler myHandler;
	int state_no;

	private class InputCheck_TimerTask extends TimerTask {
		public void run() {
			int i;
			System.out.println("test查询设备状态...");
			state_no += 1;
			if (deviceArrayList.size() > 0) {
				for (i = 0; i < deviceArrayList.size(); i++) {
					String state = MyApplication.stateDevice(deviceArrayList
							.get(i));
					System.out.println(state);
					// Stopping at the first uninitialised device leaves i below size, so the check
					// below waits for the next run.
					if (state.equals("NOT_INIT")) {
						break;
					}
				}
				// With two devices both past NOT_INIT, the loop ends with i == 2 and the main
				// screen opens on the first run at 3.2 s.
				if (i == deviceArrayList.size() || state_no > 5) {
					Message message = myHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("open_main", 123);
					message.setData(bundle);
					message.sendToTarget();
				}
			} else {
				// With no saved devices there is nothing to wait for, so the first run opens the
				// main screen.
				Message message = myHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("open_main", 123);
				message.setData(bundle);
				message.sendToTarget();
			}

		}

	}

	ArrayList<DeviceInfo> deviceArrayList;
	InputCheck_TimerTask inputcheck_timertask;
	private static String HISTORY_DEV_LIST_KEY = "device_list";
	
	public static synchronized String getVersionName(Context context) {
		try{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String versionName = packInfo.versionName;
			return  versionName;
		}catch (Exception e) {
			e.printStackTrace();
			// A failed lookup makes the label read "Version:null".
			return null;
		}
	}
}
