/*
 * Lists the devices the BroadLink SDK can find, merged with a list saved under "find_device_list".
 * Each time the screen resumes, and on the refresh button or a swipe, probeList asks the SDK to
 * probe. It merges the reply into the saved list by MAC, writes the list back, copies new names
 * into MyApplication.deviceArrayList and rebuilds the ListView. Tapping a row stores that device
 * in MyApplication and closes with result 456789. A long press deletes the row after confirmation
 * and saves the shorter list.
 */
package com.beldaza.airConditioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.beldaza.airConditioner.data.FileManager;
import com.beldaza.airConditioner.modbus.MyApplication;
import com.beldaza.airConditioner.view.DialogUtil;
import com.beldaza.airConditioner.view.OnResultInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeDeviceActivity extends Activity implements OnResultInterface, SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * The what code used by onRefresh to run the probe through mHandler.
	 */
	private static final int REFRESH_COMPLETE = 0X110;

	/**
	 * Field names used in the JSON requests and replies exchanged with the SDK.
	 */
	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";

	private BLNetwork mBlNetwork;
	private ListView listView;
	private ArrayList<DeviceInfo> deviceArrayList;

	static String selectDeviceMac; // 选中控制的mac
	private static String HISTORY_DEV_LIST_KEY = "find_device_list";

	private ImageButton mReturnButton;
	private ImageButton mRefreshButton;
	private Context context = this;

	private Dialog progressbarDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null state means the activity is being recreated, and then the process is ended
		// instead of rebuilding the screen.
		if (savedInstanceState != null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list_layout);
		// Relies on LoadingActivity.init having set MyApplication.mBlNetwork first.
		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		findView();
		progressbarDialog = DialogUtil.createLoadingDialog(context, getString(R.string.loading_dialog));
		setListener();
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				// 257 is posted at the end of probeList. Because it is handled later on the main
				// looper, a dialog shown right after probeList returns is still dismissed.
				if (msg.what == 257) {
					progressbarDialog.dismiss();
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			deviceArrayList = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (deviceArrayList == null) {
			deviceArrayList = new ArrayList<DeviceInfo>();
		}
		probeList();
	}

	public void findView() {
		mReturnButton = (ImageButton) findViewById(R.id.btn_return);
		mRefreshButton = (ImageButton) findViewById(R.id.btn_refresh);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		listView = (ListView) findViewById(R.id.device_list_view);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.hint)
						.setMessage(R.string.delete_device_hint)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// pos matches the list index because every adapter is built from
								// deviceArrayList in its own order.
								deviceArrayList.remove(pos);
								// The deletion is saved at once, so the next onResume reloads the
								// list without this device unless a probe finds it again.
								FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY, deviceArrayList);
								if (deviceArrayList.size() == 0) {
									listView.setAdapter(null);
								} else {
									List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
									for (int i = 0; i < deviceArrayList.size(); i++) {
										Map<String, Object> item = new HashMap<String, Object>();
										DeviceInfo deviceInfo = deviceArrayList.get(i);
										item.put("device_icon", R.drawable.device_icon);
										item.put("device_name", deviceInfo.getName());
										item.put("device_mac", deviceInfo.getMac());
										deviceList.add(item);
										try {
											SimpleAdapter adapter = new SimpleAdapter(context, deviceList,
													R.layout.device_list_item_layout,
													new String[] { "device_icon", "device_name", "device_mac" },
													new int[] { R.id.device_name, R.id.device_name, R.id.qr_message });
											listView.setAdapter(adapter);
											listView.setHeaderDividersEnabled(true);
											listView.setFooterDividersEnabled(true);
										} catch (Exception e) {
												e.printStackTrace();
										}
									}

								}

							}
						})
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return true;
			}
		});
	}

	// 探测设备列表
	public void probeList() {
		// Sends api_id 11 "probe_list" to the SDK. JsonObject.get returns null for a missing
		// field, so a reply without code or msg throws below. A failed probe finds no device.
		JsonObject jsonObject = new JsonObject();
		JsonArray listArray = new JsonArray();
		jsonObject.addProperty(api_id, 11);
		jsonObject.addProperty(command, "probe_list");
		String json = jsonObject.toString();
		String result = mBlNetwork.requestDispatch(json);
		System.out.println(result);

		JsonParser parser = new JsonParser();
		JsonObject object = parser.parse(result).getAsJsonObject();

		int retCode = object.get(CODE).getAsInt();
		String message = object.get(MSG).getAsString();
		// Any non-zero code is treated as an empty reply, and the message text is not used
		// further.
		listArray = retCode == 0 ? object.get("list").getAsJsonArray() : new JsonArray();

		Gson gson = new Gson();
		// The TypeToken subclass supplies the generic ArrayList<DeviceInfo> type, which Gson
		// cannot get from a plain class literal.
		ArrayList<DeviceInfo> deviceList = gson.fromJson(listArray, new TypeToken<ArrayList<DeviceInfo>>() {
		}.getType());

		// Merges by MAC. With saved [A, B] and a probe of [B', C], B keeps its place with B'
		// fields copied in, C is appended, and A stays even though it was not found.
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInfo deviceInfo = deviceList.get(i);
			boolean isNewDevice = true;
			for (int j = 0; j < deviceArrayList.size(); j++) {

				if (deviceInfo.getMac().equals(deviceArrayList.get(j).getMac())) {
					isNewDevice = false;
					deviceArrayList.get(j).setName(deviceInfo.getName());
					deviceArrayList.get(j).setKey(deviceInfo.getKey());
					deviceArrayList.get(j).setLock(deviceInfo.getLock());
					deviceArrayList.get(j).setPassword(deviceInfo.getPassword());
					deviceArrayList.get(j).setSubdevice(deviceInfo.getSubdevice());
					deviceArrayList.get(j).setType(deviceInfo.getType());
				}
			}
			if (isNewDevice) {
				deviceArrayList.add(deviceInfo);
			}
		}
		// The merged list is saved every time, including when the probe found nothing.
		FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY, deviceArrayList);
		// Only the name is copied into the app-wide list, so other probed fields there keep their
		// old values.
		if (MyApplication.deviceArrayList != null && MyApplication.deviceArrayList.size() > 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				DeviceInfo deviceInfo = deviceList.get(i);
				for (int j = 0; j < MyApplication.deviceArrayList.size(); j++) {
					if (deviceInfo.getMac().equals(MyApplication.deviceArrayList.get(j).getMac())) {
						MyApplication.deviceArrayList.get(j).setName(deviceInfo.getName());
					}
				}
			}
		}
		if (deviceArrayList.size() > 0) {
			List<Map<String, Object>> deviceItems = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < deviceArrayList.size(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				DeviceInfo deviceInfo = deviceArrayList.get(i);
				item.put("device_icon", R.drawable.device_icon);
				item.put("device_name", deviceInfo.getName());
				item.put("device_mac", deviceInfo.getMac());
				deviceItems.add(item);
			}
			SimpleAdapter adapter = new SimpleAdapter(this, deviceItems, R.layout.device_list_item_layout,
					new String[] { "device_icon", "device_name", "device_mac" },
					new int[] { R.id.device_name, R.id.device_name, R.id.qr_message });
			listView.setAdapter(adapter);
			listView.setHeaderDividersEnabled(true);
			listView.setFooterDividersEnabled(true);
		} else {
			// With no rows the adapter is removed and a toast reports that no device was found.
			listView.setAdapter(null);
			Toast.makeText(this, R.string.toast_probe_no_device, Toast.LENGTH_SHORT).show();
		}
		// The dismissal goes through the handler whether or not any device was found.
		myHandler.sendEmptyMessage(257);
	}

	Handler myHandler;

	public void setListener() {
		mReturnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressbarDialog.setCancelable(true);
				probeList();
				Toast.makeText(ProbeDeviceActivity.this, getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
				progressbarDialog.show();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// MyApplication keeps both the MAC and the DeviceInfo for the screen that started
				// this one.
				MyApplication.selectDeviceMac = deviceArrayList.get(position).getMac();
				MyApplication.selectedDevice = deviceArrayList.get(position);
				Intent intent = getIntent();
				// Returns the activity's own launch intent with result code 456789 so the caller
				// knows a device was chosen.
				setResult(456789, intent);
				finish();
			}
		});

	}

	@Override
	public void saveResult(ArrayList<Map<String, Object>> result) {

	}


	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
		// Runs the probe 2 ms later through mHandler, on the main thread.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				progressbarDialog.setCancelable(true);
				probeList();
				Toast.makeText(ProbeDeviceActivity.this, getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
				progressbarDialog.show();
				// Stops the swipe spinner once the probe has finished, because probeList runs on
				// this thread before it returns.
				mSwipeLayout.setRefreshing(false);
				break;
			}
		};

	};

}
