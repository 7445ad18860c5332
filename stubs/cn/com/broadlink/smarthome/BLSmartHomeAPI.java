/*
 * Stand-in for the vendor's smart-home SDK, which cannot be had here. It holds no licence key and
 * accepts none: sdkInit always refuses.
 */
package cn.com.broadlink.smarthome;

import android.content.Context;

public class BLSmartHomeAPI {

	public static BLSmartHomeAPI getInstanceBLNetwork(Context context) {
		return new BLSmartHomeAPI();
	}

	public String sdkInit(String json) {
		return "{\"code\":-1,\"msg\":\"licence refused\"}";
	}
}
