package com.beldaza.airConditioner.modbus;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.beldaza.airConditioner.DeviceInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Holds what the screens share: the network SDK, the device list, the selected device and the
 * buffer that Modbus replies are decoded into.
 */
public class MyApplication extends Application {

	public static BLNetwork mBlNetwork;
	public static BLSmartHomeAPI ConfigNetwork;
	public static ArrayList<DeviceInfo> deviceArrayList;
	public static String selectDeviceMac;
	public static String selectDeviceName;
	public static DeviceInfo selectedDevice;
	/**
	 * A read of 22 registers answers 49 bytes.
	 */
	public static byte[] ret = new byte[64];

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public static void NetworkInit(Context context) {
		JsonObject json = new JsonObject();
		json.addProperty("api_id", 1);
		json.addProperty("command", "network_init");
		mBlNetwork.requestDispatch(json.toString());
	}

	public static void addDevice(DeviceInfo addDevice) {
		JsonObject json = new JsonObject();
		json.addProperty("api_id", 12);
		json.addProperty("command", "device_add");
		json.addProperty("mac", addDevice.getMac());
		json.addProperty("type", addDevice.getType());
		json.addProperty("name", addDevice.getName());
		json.addProperty("lock", addDevice.getLock());
		json.addProperty("password", addDevice.getPassword());
		json.addProperty("id", addDevice.getId());
		json.addProperty("subdevice", addDevice.getSubdevice());
		json.addProperty("key", addDevice.getKey());
		mBlNetwork.requestDispatch(json.toString());
	}

	/**
	 * Returns NOT_INIT for a null device or an empty MAC, and when the reply has no status.
	 */
	public static String stateDevice(DeviceInfo stateDevice) {
		String devicestate = "NOT_INIT";
		if (stateDevice != null && !TextUtils.isEmpty(stateDevice.getMac())) {
			JsonObject json = new JsonObject();
			json.addProperty("api_id", 16);
			json.addProperty("command", "device_state");
			json.addProperty("mac", stateDevice.getMac());
			JsonObject jsonResult = new JsonParser().parse(
					mBlNetwork.requestDispatch(json.toString())).getAsJsonObject();
			if (jsonResult.get("status") != null) {
				devicestate = jsonResult.get("status").getAsString();
			}
		}
		return devicestate;
	}

	/**
	 * CRC-16/MODBUS of the first len bytes: initial value 0xFFFF, reflected polynomial 0xA001.
	 * A frame carries it low byte first.
	 */
	public static int Modbus_CRC16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= data[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		return crc;
	}
}
