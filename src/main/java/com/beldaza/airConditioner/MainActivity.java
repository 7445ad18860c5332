/*
 * Shows the saved devices as a draggable list and keeps them in step with the BLNetwork library,
 * which every request reaches as a JSON string through requestDispatch. Saved and history devices
 * are read through FileManager at start, merged with each probe_list result and written back, and
 * the rows are maps rebuilt from deviceArrayList, whose order they must match. Query and
 * QueryPower run on worker threads and report through myHandler, whose numbered messages update
 * rows, open ControlDeviceActivity or show errors on the main thread. A power poll walks the
 * devices one at a time, each handled reply starting the next query, while long-press dialogs
 * rename, lock or delete a device.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.beldaza.airConditioner.data.FileManager;
import com.beldaza.airConditioner.modbus.MyApplication;
import com.beldaza.airConditioner.view.DialogUtil;
import com.beldaza.airConditioner.view.DragListAdapter;
import com.beldaza.airConditioner.view.DragListView;
import com.beldaza.airConditioner.view.OnResultInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * OnResultInterface supplies saveResult, which takes a row list and reorders the devices to match;
 * the activity is passed to every DragListAdapter it builds, and OnRefreshListener ties it to the
 * swipe gesture.
 */
public class MainActivity extends Activity implements OnResultInterface,
		SwipeRefreshLayout.OnRefreshListener {

	private ImageView ivRefresh;
	private Dialog progressbarDialog;
	private TextView txt_refresh, txt_change;
	private LinearLayout ll_probe, ll_config;
	private Context context;
	private DragListView listView;
	/**
	 * Saved devices in display order; the row at index i in devicelistItems is built from the
	 * device at index i, so taps and deletes index this list with the row position.
	 * MyApplication.deviceArrayList is given this same object.
	 */
	ArrayList<DeviceInfo> deviceArrayList;
	/**
	 * Every device a probe has reported, with attributes refreshed on each probe and stored under
	 * HISTORY_DEV_LIST_KEY.
	 */
	ArrayList<DeviceInfo> deviceArrayListHis;
	/**
	 * Result of the latest probe_list call, empty when that call returned a non-zero code.
	 */
	ArrayList<DeviceInfo> probedDeviceList;
	private DragListAdapter adapter = null;
	/**
	 * Device last tapped or added from the probe screen; static, so it is shared by every
	 * instance, and copied into MyApplication before ControlDeviceActivity opens.
	 */
	private static DeviceInfo selectedDevice;
	private static String selectDeviceMac;
	private static String selectDeviceName;
	/**
	 * One map per row with the keys device_icon, device_name, device_mac, set_temp, room_temp,
	 * power_on and device_state, read by DragListAdapter.
	 */
	ArrayList<Map<String, Object>> devicelistItems;
	/**
	 * JSON property names used in every request to the library.
	 */
	private String api_id = "api_id";
	private String command = "command";
	/**
	 * FileManager keys for the saved list and the history list.
	 */
	private static String DEVICE_LIST_KEY = "device_list";
	private static String HISTORY_DEV_LIST_KEY = "find_device_list";
	private String CODE = "code";
	private String MSG = "msg";
	/**
	 * Index of the long-pressed row, read later by the rename, lock and delete dialog callbacks.
	 */
	int delete_position;
	/**
	 * Code of the last Query reply, read by message 260 to choose its text.
	 */
	private int errorCode = 0;
	private BLNetwork mBlNetwork;
	Handler myHandler;

	/**
	 * Posted by swipe refresh and after a lock change to run a probe and rebuild on the main
	 * thread.
	 */
	private static final int REFRESH_COMPLETE = 0X110;

	/**
	 * Created during construction on the main thread, so its message runs there; it serves only
	 * REFRESH_COMPLETE.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				// The probe comes first so Refresh builds rows from merged attributes; the spinner
				// stops only after both return, since both run on this thread.
				probe_and_update_List();
				Refresh();
				// 刷新
				mSwipeLayout.setRefreshing(false);
				break;

			}
		};
	};
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Index of the next device to poll.
	 */
	private int position;
	/**
	 * True while a power-poll chain runs, so that Refresh sends it back to index 0 instead of
	 * starting a second one.
	 */
	private boolean polling;
	/**
	 * The device the chain polls, its reply and its code, kept apart from the device the user taps.
	 */
	private String powerDeviceMac;
	/**
	 * Sized like MyApplication.ret, so QueryPower accepts the same longest reply as Query.
	 */
	private byte[] powerRet = new byte[MyApplication.ret.length];
	private int powerErrorCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation from saved state the process is ended at once, so the rest of onCreate
		// runs on a fresh start.
		if (savedInstanceState != null) {

			android.os.Process.killProcess(android.os.Process.myPid());

		}
		System.out.println("MainActivity onCreate");
		setContentView(R.layout.activity_main2);
		context = this;
		// Every request in this activity goes through this one library instance held by
		// MyApplication.
		mBlNetwork = MyApplication.mBlNetwork;

		findView();
		progressbarDialog = DialogUtil.createLoadingDialog(context,
				getString(R.string.loading_dialog));
		// The adapter starts on an empty row list and is replaced as rows are added below.
		devicelistItems = new ArrayList<Map<String, Object>>();

		adapter = new DragListAdapter(this, devicelistItems, this);
		listView.setAdapter(adapter);
		listView.setHeaderDividersEnabled(true);
		listView.setFooterDividersEnabled(true);

		setListener();
		// An IOException leaves the field null; a null read is treated the same way below.
		try {
			deviceArrayList = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(DEVICE_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			deviceArrayListHis = (ArrayList<DeviceInfo>) FileManager
					.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing or unreadable file starts an empty list, so later code can index both lists
		// without null checks.
		if (deviceArrayList == null) {
			deviceArrayList = new ArrayList<DeviceInfo>();
		}
		if (deviceArrayListHis == null) {
			deviceArrayListHis = new ArrayList<DeviceInfo>();
		}
		// MyApplication gets this same list object, so changes made to it in place are visible
		// there.
		MyApplication.deviceArrayList = deviceArrayList;
		// The probe runs before the first rows are built, so probed names and lock values show at
		// once.
		probe_and_update_List();
		if (deviceArrayList.size() > 0) {
			for (int i = 0; i < deviceArrayList.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				DeviceInfo info = deviceArrayList.get(i);
				// lock 0 picks device_icon and any other value device_icon2; temperatures start as
				// --°C and the power icon as gray until a poll fills them in.
				if (info.lock == 0) {
					map.put("device_icon", R.drawable.device_icon);
				} else {
					map.put("device_icon", R.drawable.device_icon2);
				}
				map.put("device_name", info.getName());
				map.put("device_mac", info.getMac());
				map.put("set_temp", "--°C");
				map.put("room_temp", "--°C");
				map.put("power_on", R.drawable.power_on_off_gray);
				String state = stateDevice(info);
				System.out.println(state);

				// NOT_INIT, LOCAL and REMOTE each have their own icon; any other status text,
				// including an unknown one, shows the off-line icon.
				if (state.equals("NOT_INIT")) {
					map.put("device_state", R.drawable.s_init);
				} else {
					if (state.equals("LOCAL")) {
						map.put("device_state", R.drawable.s_local);
					} else {
						if (state.equals("REMOTE")) {
							map.put("device_state", R.drawable.s_remote);
						} else {
							map.put("device_state", R.drawable.s_off_line);
						}
					}
				}
				devicelistItems.add(map);

				// A new adapter is bound after every added row, so the list shows the rows added
				// so far.
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
			}
		}
		// Created in onCreate on the main thread, so Query and QueryPower, which run on worker
		// threads, post their outcomes here and the row and dialog updates happen on the main
		// thread.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 显示进度条
				case 257:
					progressbarDialog.show();
					break;
				// 258 follows a good Query reply: it hides the dialog, publishes the list and
				// selection through MyApplication and opens ControlDeviceActivity with a powerOff
				// extra.
				case 258:
					progressbarDialog.dismiss();
					MyApplication.deviceArrayList = deviceArrayList;
					MyApplication.selectDeviceMac = selectDeviceMac;
					MyApplication.selectDeviceName = selectDeviceName;
					// The fifth reply byte picks the extra: 0x02 is even, so powerOff is true;
					// 0x03 is odd, so it is false.
					if ((MyApplication.ret[4] & 0xff) % 2 == 0) {
						Intent intent = new Intent(MainActivity.this,
								ControlDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("powerOff", true);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Intent intent = new Intent(MainActivity.this,
								ControlDeviceActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("powerOff", false);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					break;
				// 259 follows a Query reply that is too short, too long or fails the checksum.
				case 259:

					progressbarDialog.dismiss();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(
							context).setTitle(R.string.hint).setMessage(
							R.string.control_device_query_fail);

					builder2.setPositiveButton(getString(R.string.yes), null);

					// 显示提示信息
					builder2.create().show();
					break;
				// 260 follows a non-zero Query code kept in errorCode; codes -1 to -7 each have
				// their own text, and any other code falls back to the general query failure text.
				case 260:
					progressbarDialog.dismiss();
					String message;
					if (errorCode == -1) {
						message = getString(R.string.probe_list_code_error_1);
					} else if (errorCode == -2) {
						message = getString(R.string.probe_list_code_error_2);
					} else if (errorCode == -3) {
						message = getString(R.string.probe_list_code_error_3);
					} else if (errorCode == -4) {
						message = getString(R.string.probe_list_code_error_4);
					} else if (errorCode == -5) {
						message = getString(R.string.probe_list_code_error_5);
					} else if (errorCode == -6) {
						message = getString(R.string.probe_list_code_error_6);
					} else if (errorCode == -7) {
						message = getString(R.string.probe_list_code_error_7);
					} else {
						message = getString(R.string.control_device_query_fail);
					}
					AlertDialog.Builder builder3 = new AlertDialog.Builder(
							context).setTitle(R.string.hint).setMessage(
							message);

					builder3.setPositiveButton(getString(R.string.yes), null);

					// 显示提示信息
					builder3.create().show();
					break;
				// 262 follows a poll that was skipped or whose reply failed the length or checksum
				// test; the row is left as it is and the next device is polled.
				case 262:
					setPowerStatus(position);
					break;
				// 513 follows a non-zero passthrough code in QueryPower; only code -7 changes the
				// matching row, to the s_remote2 icon, before the chain moves on.
				case 513:
					for (Map map : devicelistItems) {
						if (map.get("device_mac").equals(powerDeviceMac)) {
							if (powerErrorCode == -7) {
								map.put("device_state", R.drawable.s_remote2);
							}
						}
					}

					adapter.notifyDataSetChanged();
					setPowerStatus(position);
					break;
				// 261 follows a good QueryPower reply: it publishes the list and selection, gives
				// the row whose MAC equals powerDeviceMac a fresh state icon, both temperatures
				// and the power icon, then polls the next device.
				case 261:
					MyApplication.deviceArrayList = deviceArrayList;
					MyApplication.selectDeviceMac = selectDeviceMac;
					MyApplication.selectDeviceName = selectDeviceName;
					for (Map map : devicelistItems) {
						if (map.get("device_mac").equals(powerDeviceMac)) {
							// powerRet[8] is shown as room_temp and powerRet[7] as set_temp, both
							// read unsigned. The power icon follows the same even/odd rule on
							// powerRet[4].
							int roomTemp = powerRet[8] & 0xff;

							map.put("device_state", R.drawable.s_local);
							// getStateDeviceByMac gives an empty string when the reply has no
							// status, which lands on the off-line icon here, while stateDevice
							// would give NOT_INIT and the init icon.
							String state = getStateDeviceByMac(map.get(
									"device_mac").toString());
							System.out.println("onActivityResult=" + state);

							if (state.equals("NOT_INIT")) {
								map.put("device_state", R.drawable.s_init);
							} else {
								if (state.equals("LOCAL")) {
									map.put("device_state", R.drawable.s_local);
								} else {
									if (state.equals("REMOTE")) {
										map.put("device_state",
												R.drawable.s_remote);
									} else {
										map.put("device_state",
												R.drawable.s_off_line);
									}
								}

							}
							map.put("room_temp", "--°C");
							map.put("set_temp", "--°C");
							// The mask reads the byte unsigned: 0x1A shows as 26°C, and 0xFF as
							// 255°C rather than -1.
							map.put("room_temp", roomTemp + "°C");
							int setTemp = powerRet[7] & 0xff;
							// powerRet[4] of 0x01 is odd and shows power_on_off; 0x00 is even and
							// shows the gray icon.
							if ((powerRet[4] & 0xff) % 2 == 0) {
								map.put("power_on", R.drawable.power_on_off_gray);
							} else {
								map.put("power_on", R.drawable.power_on_off);
							}
							map.put("set_temp", setTemp + "°C");
						}
					}
					adapter.notifyDataSetChanged();
					setPowerStatus(position);

					break;
				}

			}
		};
	}

	/**
	 * Starts one QueryPower on a new thread for the device at pos and advances position; each
	 * reply handler calls back here, so devices are polled one after another rather than at once.
	 */
	private void setPowerStatus(int pos) {
		// With three devices, calls with pos 0, 1 and 2 start queries and leave position at 1, 2
		// and 3; the call with 3 sets polling false, and the chain stays stopped until Refresh
		// starts it again.
		polling = deviceArrayList.size() > pos;
		if (polling) {
			// The MAC is fixed before the thread starts, and QueryPower reads only this field, so
			// a later change of selection does not redirect the poll.
			powerDeviceMac = deviceArrayList.get(pos).getMac();

			new Thread() {
				@Override
				public void run() {
					QueryPower();
				}
			}.start();

			position++;
		}

	}

	@Override
	protected void onResume() {
		System.out.println("MainActivity onResume");
		// Probes and rebuilds each time the activity comes to the foreground; on a fresh start
		// this repeats the probe onCreate already made, and Refresh also starts the power poll.
		probe_and_update_List();
		Refresh();
		super.onResume();
	}

	@Override
	protected void onStop() {
		System.out.println("MainActivity onStop");
		// Saves the device list whenever the activity leaves the screen, which keeps renames, lock
		// changes and reorders made here.
		FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed while the loading dialog shows.
			if (progressbarDialog != null && progressbarDialog.isShowing()) {
				return true;
			} else {
				// 保存结果值
				FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);

				// Otherwise the list is saved, result code 222 is set with the starting intent,
				// and the activity finishes before the key goes on to the default handling.
				setResult(222, getIntent());
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return from the screen started with request 123456 reloads the history file; an
		// IOException keeps the earlier list.
		if (requestCode == 123456) {
			try {
				deviceArrayListHis = (ArrayList<DeviceInfo>) FileManager
						.readObjectFromFile(HISTORY_DEV_LIST_KEY);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only result 456789 adds a device: the selection is read back from MyApplication and
		// added only when no saved device has the same MAC.
		if (requestCode == 123456 && resultCode == 456789) {
			probe_and_update_List();
			System.out.println(MyApplication.selectDeviceMac);
			selectDeviceMac = MyApplication.selectDeviceMac;
			selectedDevice = MyApplication.selectedDevice;
			boolean find = false;
			DeviceInfo info = null;
			for (int i = 0; i < deviceArrayList.size(); i++) {
				info = deviceArrayList.get(i);
				if (selectDeviceMac.equals(info.mac)) {
					find = true;
					break;
				}
			}
			if (!find) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("device_icon", R.drawable.device_icon);
				map.put("device_name", selectedDevice.getName());
				map.put("device_mac", selectedDevice.getMac());
				map.put("device_state", R.drawable.s_local);
				if (selectedDevice != null) {
					String state = stateDevice(selectedDevice);
					System.out.println("onActivityResult=" + state);

					if (state.equals("NOT_INIT")) {
						map.put("device_state", R.drawable.s_init);
					} else {
						if (state.equals("LOCAL")) {
							map.put("device_state", R.drawable.s_local);
						} else {
							if (state.equals("REMOTE")) {
								map.put("device_state", R.drawable.s_remote);
							} else {
								map.put("device_state", R.drawable.s_off_line);
							}
						}

					}
				}
				map.put("set_temp", "--" + "°C");
				map.put("room_temp", "--" + "°C");
				// A newly added row starts with the colored power icon, unlike the gray one rows
				// get in Refresh.
				map.put("power_on", R.drawable.power_on_off);
				devicelistItems.add(map);
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
				// The device is registered with device_add and then appended, so the new row and
				// the new device both sit at the end, at matching indexes.
				addDevice(selectedDevice);
				deviceArrayList.add(selectedDevice);

			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Binds the views and makes this activity the swipe listener; the four colors cycle in the
	 * refresh spinner.
	 */
	private void findView() {
		txt_refresh = (TextView) findViewById(R.id.txt_refresh);
		ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
		listView = (DragListView) findViewById(R.id.device_list_view);
		ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
		ll_config = (LinearLayout) findViewById(R.id.ll_config);
		txt_change = (TextView) findViewById(R.id.txt_drag_menu);
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	/**
	 * Same device_add request as the overload below, built from the static selectedDevice, which
	 * must not be null.
	 */
	private void addDevice() {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		json.addProperty(api_id, 12);
		json.addProperty(command, "device_add");
		json.addProperty("mac", selectedDevice.getMac());
		json.addProperty("type", selectedDevice.getType());
		json.addProperty("name", selectedDevice.getName());
		json.addProperty("lock", selectedDevice.getLock());
		json.addProperty("password", selectedDevice.getPassword());
		json.addProperty("id", selectedDevice.getId());
		json.addProperty("subdevice", selectedDevice.getSubdevice());
		json.addProperty("key", selectedDevice.getKey());
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();
	}

	/**
	 * Sends device_add (api_id 12) with every stored field of the device so the library knows it;
	 * the parsed reply is kept only in jsonResult.
	 */
	private void addDevice(DeviceInfo addDevice) {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		json.addProperty(api_id, 12);
		json.addProperty(command, "device_add");
		json.addProperty("mac", addDevice.getMac());
		json.addProperty("type", addDevice.getType());
		json.addProperty("name", addDevice.getName());
		json.addProperty("lock", addDevice.getLock());
		json.addProperty("password", addDevice.getPassword());
		json.addProperty("id", addDevice.getId());
		json.addProperty("subdevice", addDevice.getSubdevice());
		json.addProperty("key", addDevice.getKey());
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();

	}

	/**
	 * Asks the library for one device's state with device_state; returns NOT_INIT when the device
	 * is null, its MAC is empty or the reply has no status field, and the status text otherwise.
	 */
	private String stateDevice(DeviceInfo stateDevice) {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		String devicestate = "NOT_INIT";
		if (stateDevice != null && !TextUtils.isEmpty(stateDevice.getMac())) {
			json.addProperty(api_id, 16);
			json.addProperty(command, "device_state");
			json.addProperty("mac", stateDevice.getMac());
			String request = json.toString();
			String response = mBlNetwork.requestDispatch(request);
			JsonElement jelement = new JsonParser().parse(response);
			jsonResult = jelement.getAsJsonObject();

			if (jsonResult.get("status") != null) {
				devicestate = jsonResult.get("status").getAsString();
			}
		}

		return devicestate;
	}

	/**
	 * Same device_state request, by MAC alone, but an empty string stands for a missing status.
	 */
	private String getStateDeviceByMac(String devicemac) {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		json.addProperty(api_id, 16);
		json.addProperty(command, "device_state");
		json.addProperty("mac", devicemac);
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();
		return jsonResult.get("status") != null ? jsonResult.get("status")
				.getAsString() : "";
	}

	/**
	 * Asks the library which devices it sees with probe_list, refreshes saved and history devices
	 * that share a MAC and appends unseen ones to the history; saved devices that were not
	 * reported keep their attributes, and none are removed here.
	 */
	public void probe_and_update_List() {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		JsonArray resultArray = new JsonArray();
		json.addProperty(api_id, 11);
		json.addProperty(command, "probe_list");
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		System.out.println(response);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();
		int code = jsonResult.get(CODE).getAsInt();
		String msg = jsonResult.get(MSG).getAsString();
		// A non-zero code yields an empty array, so nothing is merged but the saved list is still
		// written below.
		resultArray = code == 0 ? jsonResult.get("list").getAsJsonArray() : new JsonArray();

		probedDeviceList = new Gson().fromJson(resultArray,
				new TypeToken<ArrayList<DeviceInfo>>() {
				}.getType());
		// For a probed device whose MAC matches a saved one, name, key, lock, password, subdevice
		// and type are copied over; the saved MAC and id stay as they were.
		for (int i = 0; i < probedDeviceList.size(); i++) {
			DeviceInfo info = probedDeviceList.get(i);
			for (int j = 0; j < deviceArrayList.size(); j++) {
				if (info.getMac().equals(deviceArrayList.get(j).getMac())) {
					deviceArrayList.get(j).setName(info.getName());
					deviceArrayList.get(j).setKey(info.getKey());
					deviceArrayList.get(j).setLock(info.getLock());
					deviceArrayList.get(j).setPassword(info.getPassword());
					deviceArrayList.get(j).setSubdevice(info.getSubdevice());
					deviceArrayList.get(j).setType(info.getType());
				}
			}

			// find marks a history match; a device with none is appended as probed, so the history
			// grows with every new MAC.
			boolean find = false;
			for (int j = 0; j < deviceArrayListHis.size(); j++) {
				if (info.getMac().equals(deviceArrayListHis.get(j).getMac())) {
					deviceArrayListHis.get(j).setName(info.getName());
					deviceArrayListHis.get(j).setKey(info.getKey());
					deviceArrayListHis.get(j).setLock(info.getLock());
					deviceArrayListHis.get(j).setPassword(info.getPassword());
					deviceArrayListHis.get(j)
							.setSubdevice(info.getSubdevice());
					deviceArrayListHis.get(j).setType(info.getType());
					find = true;
				}
			}
			// The history file is rewritten once per probed device, inside the loop, so an empty
			// probe leaves the file untouched.
			if (!find) {
				deviceArrayListHis.add(info);

			}
			// 保存发现的设备
			FileManager.writeObjectToFile(HISTORY_DEV_LIST_KEY,
					deviceArrayListHis);
		}

		// The saved list is written after every probe, including one that returned a non-zero
		// code.
		FileManager.writeObjectToFile(DEVICE_LIST_KEY, deviceArrayList);

	}

	/**
	 * Runs on a worker thread after a tap: sends a passthrough request with a fixed hex payload to
	 * the selected MAC, decodes the hex reply into MyApplication.ret and posts 258 for a reply
	 * that passes the length and checksum tests, 259 when it fails them, or 260 for a non-zero
	 * code.
	 */
	public void Query() {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		json.addProperty(api_id, 9000);
		json.addProperty(command, "passthrough");
		json.addProperty("mac", selectDeviceMac);
		json.addProperty("format", "string");
		json.addProperty("data", "010300000016c404");
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();
		System.out.println(jsonResult.toString());
		int code = jsonResult.get("code").getAsInt();
		String msg = jsonResult.get("msg").getAsString();
		// errorCode is written before the branch, so message 260 reads the code of this call.
		errorCode = code;
		System.out.println(code);
		System.out.println(msg);
		if (code == 0) {
			System.out.println("设备查询成功");
			String data = jsonResult.get("data").getAsString();
			// A reply of 10 hex characters gives 5 bytes and passes; 2 characters give 1 byte and
			// go to 259, as does any reply longer than MyApplication.ret. An odd trailing
			// character is dropped by the integer division.
			if (data.length() / 2 < 2
					|| data.length() / 2 > MyApplication.ret.length) {
				System.out.println("设备查询失败");
				myHandler.sendEmptyMessage(259);
				return;
			}
			System.out.println(data);
			System.out.println(data.length());
			// Each pair of hex characters becomes one byte: "1A" parses to 26, and "FF" to 255,
			// which is stored as the byte -1.
			for (int i = 0; i < (data.length()) / 2; i++) {
				MyApplication.ret[i] = (byte) Integer.parseInt(
						data.substring(2 * i, 2 * i + 2), 16);
			}

			System.out.println(MyApplication.ret.length);

			// Modbus_CRC16 is given the reply length less the two trailing bytes, which are read
			// back low byte first: for a 5-byte reply, bytes 0x34 then 0x12 at indexes 3 and 4
			// read as 0x1234.
			int crc = MyApplication.Modbus_CRC16(MyApplication.ret,
					data.length() / 2 - 2);
			int crcHigh = MyApplication.ret[data.length() / 2 - 1] & 0XFF;
			int replyCrc = (MyApplication.ret[data.length() / 2 - 2] & 0XFF)
					| crcHigh << 8;
			if (crc == replyCrc) {
				System.out.println("校验正确");
				myHandler.sendEmptyMessage(258);
			} else {
				System.out.println("设备查询失败");
				myHandler.sendEmptyMessage(259);
			}
		} else {
			System.out.println("设备查询失败");
			myHandler.sendEmptyMessage(260);
		}

	}

	/**
	 * Runs on a worker thread for powerDeviceMac: first asks for the device's state, then only for
	 * a reachable device sends a passthrough with a fixed hex payload, decodes the reply into
	 * powerRet and posts 261, 262 or 513, each of which moves the chain on.
	 */
	public void QueryPower() {
		JsonObject json = new JsonObject();
		JsonObject jsonResult = new JsonObject();
		json.addProperty(api_id, 16);
		json.addProperty(command, "device_state");
		json.addProperty("mac", powerDeviceMac);
		String request = json.toString();
		String response = mBlNetwork.requestDispatch(request);
		JsonElement jelement = new JsonParser().parse(response);
		jsonResult = jelement.getAsJsonObject();
		String devicestate = "NOT_INIT";
		if (jsonResult.get("status") != null) {
			devicestate = jsonResult.get("status").getAsString();
		}
		// Devices in any other state are skipped with 262, without sending the passthrough.
		if (devicestate.equals("LOCAL") || devicestate.equals("REMOTE")) {

			// Adding a property under a name already present replaces its value, so the reused
			// object now carries api_id 9000 and command passthrough in place of the state
			// request's values.
			json.addProperty(api_id, 9000);
			json.addProperty(command, "passthrough");
			json.addProperty("mac", powerDeviceMac);
			json.addProperty("format", "string");
			json.addProperty("data", "010300000008440c");
			request = json.toString();
			response = mBlNetwork.requestDispatch(request);
			jelement = new JsonParser().parse(response);
			jsonResult = jelement.getAsJsonObject();
			System.out.println(jsonResult.toString());
			int code = jsonResult.get("code").getAsInt();
			String msg = jsonResult.get("msg").getAsString();

			System.out.println("mac:" + powerDeviceMac + ",code:" + code);
			System.out.println(msg);
			// Kept for message 513, which checks it against -7.
			powerErrorCode = code;
			if (code == 0) {
				System.out.println("设备查询成功");
				String data = jsonResult.get("data").getAsString();
				// Same bounds as in Query, taken against powerRet, which has the length of
				// MyApplication.ret.
				if (data.length() / 2 < 2
						|| data.length() / 2 > powerRet.length) {
					System.out.println("设备查询失败");
					myHandler.sendEmptyMessage(262);
					return;
				}
				System.out.println(data);
				System.out.println(data.length());
				// Only the first data.length()/2 bytes of powerRet are overwritten; higher indexes
				// keep what an earlier reply left there.
				for (int i = 0; i < (data.length()) / 2; i++) {
					powerRet[i] = (byte) Integer.parseInt(
							data.substring(2 * i, 2 * i + 2), 16);
				}

				System.out.println(powerRet.length);

				// Same checksum test as in Query, applied to powerRet.
				int crc = MyApplication.Modbus_CRC16(powerRet,
						data.length() / 2 - 2);
				int crcHigh = powerRet[data.length() / 2 - 1] & 0XFF;
				int replyCrc = (powerRet[data.length() / 2 - 2] & 0XFF)
						| crcHigh << 8;
				if (crc == replyCrc) {
					System.out.println("校验正确");
					myHandler.sendEmptyMessage(261);
				} else {
					System.out.println("设备查询失败");
					myHandler.sendEmptyMessage(262);
				}
			} else {
				System.out.println("设备查询失败");
				// A non-zero code sends 513 rather than 262 so the handler can mark the row by
				// powerErrorCode.
				myHandler.sendEmptyMessage(513);
			}
		} else {
			System.out.println("设备查询失败");
			myHandler.sendEmptyMessage(262);
		}
	}

	/**
	 * Reads the history file afresh rather than using deviceArrayListHis, renames each entry whose
	 * MAC matches when isRemove is false, and writes the file back after each match; with isRemove
	 * true a match is written back as read. Read failures reach the caller as an IOException.
	 */
	private void updateProbeDeviceList(String mac, String name,
			boolean isRemove) throws IOException {
		ArrayList<DeviceInfo> historyList = (ArrayList<DeviceInfo>) FileManager
				.readObjectFromFile(HISTORY_DEV_LIST_KEY);
		if (historyList != null && historyList.size() > 0) {
			for (int i = 0; i < historyList.size(); i++) {
				if (historyList.get(i).getMac().equals(mac)) {
					if (!isRemove) {
						historyList.get(i).setName(name);
					}
					// 保存发现的设备
					FileManager
							.writeObjectToFile(HISTORY_DEV_LIST_KEY, historyList);
				}
			}
		}
	}

	/**
	 * Rebuilds every row from deviceArrayList with placeholder temperatures, asking the library
	 * for each device's state one after another on the calling thread.
	 */
	public void Refresh() {
		// Rows are rebuilt only when there is at least one device. The power chain restarts from
		// index 0 either way: a chain still running goes on from there at its next step.
		if (deviceArrayList.size() > 0) {
			devicelistItems.clear();
			for (int i = 0; i < deviceArrayList.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				DeviceInfo info = deviceArrayList.get(i);
				if (info.lock == 0) {
					map.put("device_icon", R.drawable.device_icon);
				} else {
					map.put("device_icon", R.drawable.device_icon2);
				}
				map.put("device_name", info.getName());
				map.put("device_mac", info.getMac());
				map.put("set_temp", "--°C");
				map.put("room_temp", "--°C");
				map.put("power_on", R.drawable.power_on_off_gray);
				String state = stateDevice(info);
				System.out.println("查询设备状态:" + state);

				if (state.equals("NOT_INIT")) {
					map.put("device_state", R.drawable.s_init);
				} else {
					if (state.equals("LOCAL")) {
						map.put("device_state", R.drawable.s_local);
					} else {
						if (state.equals("REMOTE")) {
							map.put("device_state", R.drawable.s_remote);
						} else {
							map.put("device_state", R.drawable.s_off_line);
						}
					}

				}
				devicelistItems.add(map);
				adapter = new DragListAdapter(this, devicelistItems, this);
				listView.setAdapter(adapter);
			}
		}
		position = 0;
		// Only an idle chain is started here; a second chain would run QueryPower threads that
		// share powerRet and powerDeviceMac.
		if (!polling) {
			setPowerStatus(position);
		}

	}

	/**
	 * Wires the refresh buttons, the edit toggle, row tap and long press, and the probe and config
	 * entries.
	 */
	private void setListener() {
		txt_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 刷新数据
				probe_and_update_List();
				Refresh();
			}
		});

		// Same probe and rebuild as the text button, followed by a long toast.
		ivRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 刷新数据
				probe_and_update_List();
				Refresh();
				Toast.makeText(MainActivity.this, getString(R.string.refresh_hint),
						Toast.LENGTH_LONG).show();

			}
		});

		txt_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// DragListView.FLAG is static, so the mode is shared by every DragListView; while
				// it is true the swipe refresh is off and the button shows the main_change_move
				// text.
				if (DragListView.FLAG) {
					DragListView.FLAG = false;
					txt_change.setText(R.string.main_change_edit);
					// 下拉刷新可用
					mSwipeLayout.setEnabled(true);
				} else {
					DragListView.FLAG = true;
					txt_change.setText(R.string.main_change_move);
					// 下拉刷新不可用
					mSwipeLayout.setEnabled(false);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("短按");
				// A tap while the loading dialog shows is dropped.
				if (progressbarDialog != null && progressbarDialog.isShowing()) {
					return;
				}
				selectedDevice = deviceArrayList.get(position);
				selectDeviceMac = selectedDevice.getMac();
				selectDeviceName = selectedDevice.getName();

				// requestDispatch returns the reply itself, so Query waits for the device and runs
				// off the main thread; 257 then shows the dialog.
				new Thread() {
					@Override
					public void run() {
						Query();
					}
				}.start();

				myHandler.sendEmptyMessage(257);
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("长按");
				// Holds the pressed row for all three actions and their confirm dialogs.
				delete_position = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(getString(R.string.main_edit)
								+ deviceArrayList.get(delete_position).mac);
				String texttx;
				// The second item reads unlock when lock is not 0 and lock otherwise; the same
				// label titles its confirm dialog and the failure toast.
				if (deviceArrayList.get(delete_position).lock == 0) {
					texttx = getString(R.string.main_lock);
				} else {
					texttx = getString(R.string.main_unlock);
				}
				final String lock = texttx;
				final String[] items = new String[] {
						getString(R.string.main_modify), lock,
						getString(R.string.main_delete) };
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// which is the picked item: 0 rename, 1 lock toggle, 2 delete.
						switch (which) {
						case 0:
							final LinearLayout linear = (LinearLayout) getLayoutInflater()
									.inflate(R.layout.modify_device_name, null);
							final TextView tv_name = (TextView) linear
									.findViewById(R.id.name);
							tv_name.setText(deviceArrayList.get(delete_position).name);
							AlertDialog.Builder builder3 = new AlertDialog.Builder(
									context)
									.setTitle(
											getString(R.string.main_modify)
													+ "\n"
													+ deviceArrayList
															.get(delete_position).mac)
									.setView(linear)
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													System.out
															.println(tv_name
																	.getText());
													JsonObject json = new JsonObject();
													JsonObject jsonResult = new JsonObject();
													// Rename sends device_update (api_id 13) with the
													// MAC and new name; only on code 0 is the name
													// changed in the list and the history file, and the
													// rows rebuilt.
													json.addProperty(api_id, 13);
													json.addProperty(command,
															"device_update");
													json.addProperty(
															"mac",
															deviceArrayList
																	.get(delete_position).mac);
													json.addProperty("name",
															tv_name.getText()
																	.toString());
													String request = json
															.toString();
													String response = mBlNetwork
															.requestDispatch(request);
													JsonElement jelement = new JsonParser()
															.parse(response);
													jsonResult = jelement
															.getAsJsonObject();
													System.out
															.println(jsonResult
																	.toString());
													int code = jsonResult.get(
															"code").getAsInt();
													if (code == 0) {
														System.out
																.println("修改名字成功");
														deviceArrayList
																.get(delete_position)
																.setName(
																		tv_name.getText()
																				.toString());
														try {
															updateProbeDeviceList(
																	deviceArrayList
																			.get(delete_position).mac,
																	tv_name.getText()
																			.toString(),
																	false);
														} catch (IOException e) {
															e.printStackTrace();
														}
														Refresh();
													} else {
														Toast.makeText(context,
																R.string.main_modify_fail,
																Toast.LENGTH_SHORT)
																.show();
													}

												}
											})
									.setNegativeButton(
											getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											});

							builder3.create().show();
							break;

						case 1:

							AlertDialog.Builder builder2 = new AlertDialog.Builder(
									context)
									.setTitle(
											lock
													+ "\n"
													+ deviceArrayList
															.get(delete_position).mac)
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													JsonObject json = new JsonObject();
													JsonObject jsonResult = new JsonObject();
													json.addProperty(api_id, 13);
													json.addProperty(command,
															"device_update");
													json.addProperty(
															"mac",
															deviceArrayList
																	.get(delete_position).mac);
													// The request carries the opposite of the current
													// lock value: 0 becomes 1 and any other value
													// becomes 0; the local value is flipped by the same
													// test only after code 0.
													if (deviceArrayList
															.get(delete_position).lock == 0) {
														json.addProperty("lock",
																1);
													} else {
														json.addProperty("lock",
																0);
													}

													String request = json
															.toString();
													String response = mBlNetwork
															.requestDispatch(request);
													JsonElement jelement = new JsonParser()
															.parse(response);
													jsonResult = jelement
															.getAsJsonObject();
													System.out
															.println(jsonResult
																	.toString());
													int code = jsonResult.get(
															"code").getAsInt();
													if (code == 0) {
														System.out
																.println("锁定/解锁温控器成功");

														if (deviceArrayList
																.get(delete_position).lock == 0) {
															deviceArrayList
																	.get(delete_position)
																	.setLock(1);

														} else {
															deviceArrayList
																	.get(delete_position)
																	.setLock(0);

														}
														Refresh();
														// Two seconds later REFRESH_COMPLETE probes and
														// rebuilds again and clears the swipe spinner.
														mHandler.sendEmptyMessageDelayed(
																REFRESH_COMPLETE,
																2000);
													} else {
														Toast.makeText(
																context,
																lock
																		+ "失败",
																Toast.LENGTH_SHORT)
																.show();
													}

												}
											})
									.setNegativeButton(
											getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											});

							builder2.create().show();

							break;
						// Delete only asks for confirmation; the two helpers below attach the
						// buttons that act.
						case 2:

							AlertDialog.Builder builder1 = new AlertDialog.Builder(
									context)
									.setTitle(
											getString(R.string.main_delete)
													+ "\n"
													+ deviceArrayList
															.get(delete_position).mac);
							setPositiveButton(builder1);
							setNegativeButton(builder1);

							builder1.create().show();
							break;
						}
					}
				});

				builder.create().show();
				return true;
			}

		});

		ll_probe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ProbeDeviceActivity.class);
				startActivityForResult(intent, 123456);
			}
		});

		ll_config.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ConfigDeviceActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * The confirm button removes the long-pressed device from the rows and the saved list and
	 * writes the saved file.
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.out.println("单击了【确定】按钮！");
						// The row goes first and the adapter is rebound; the history call must
						// come before deviceArrayList.remove because it reads the MAC at
						// delete_position.
						devicelistItems.remove(delete_position);
						listView.setAdapter(adapter);
						try {
							updateProbeDeviceList(
									deviceArrayList.get(delete_position).mac,
									"", true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						deviceArrayList.remove(delete_position);
						FileManager.writeObjectToFile(DEVICE_LIST_KEY,
								deviceArrayList);
					}
				});
	}

	/**
	 * The cancel button only logs.
	 */
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.out.println("单击了【取消】按钮！");
					}
				});
	}

	// 重新排序自定义拖曳列表
	@Override
	public void saveResult(ArrayList<Map<String, Object>> list) {
		// Rebuilds deviceArrayList in the order of the given rows: for each row in turn the first
		// device whose MAC ends with the row's device_mac is taken.
		ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
		int i = 0;
		while (true) {
			if (i >= list.size()) {
				// Contents are replaced in place, so MyApplication.deviceArrayList, given this
				// same object, sees the new order; the file gets it at the next onStop or back
				// press.
				deviceArrayList.clear();
				for (DeviceInfo item : deviceList) {
					deviceArrayList.add(item);
				}
				return;
			}
			System.out.println("result device_name="
					+ list.get(i).get("device_name"));
			System.out.println("result device_mac="
					+ list.get(i).get("device_mac"));
			for (int j = 0; j < deviceArrayList.size(); j++) {
				// With devices [A, B] and rows [B, A] the list becomes [B, A]; a device that no
				// row matches is left out.
				if (deviceArrayList
						.get(j)
						.getMac()
						.endsWith(list.get(i).get("device_mac").toString())) {
					deviceList.add(deviceArrayList.get(j));
					break;
				}
			}
			i++;
		}
	}

	// 自定义拖曳刷新
	@Override
	public void onRefresh() {
		// Posts REFRESH_COMPLETE after 2 ms so the probe and rebuild run from mHandler, which
		// stops the spinner once they return.
		mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 2);

	}
}
