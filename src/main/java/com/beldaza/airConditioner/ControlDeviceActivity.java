/*
 * Shows one thermostat's room temperature, set temperature and power state, and lets the user
 * change the last two. The power state comes from the intent's powerOff extra and both
 * temperatures from bytes 7 and 8 of MyApplication.ret, so that buffer must hold the selected
 * device's read before the screen opens. Each button press builds a write frame in writeRegister
 * and sends it on a worker thread. The main-thread handler changes the fields and redraws through
 * showState only after the device has echoed that write.
 */
package com.beldaza.airConditioner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldaza.airConditioner.modbus.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Controls the selected thermostat: power and set temperature, each one Modbus write of a single
 * register sent through passthrough. The first values come from the Query in MyApplication.ret.
 */
public class ControlDeviceActivity extends Activity {

	private static final int POWER_REGISTER = 0;
	private static final int TEMP_REGISTER = 2;

	private TextView txt_title, txt_pv, txt_set_temp;
	private ImageView img_power;
	private boolean powerOff;
	/**
	 * setTemp and roomTemp are the high and low byte of register 2. A temperature write sends
	 * both, so roomTemp goes back to the device unchanged.
	 */
	private int setTemp, roomTemp;

	/**
	 * 261 carries a write that the device echoed (arg1 register, arg2 value); 259 a failed one,
	 * with the text to show in arg1.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 261:
				if (msg.arg1 == POWER_REGISTER) {
					// An echoed 0 means off; any other echoed value counts as on.
					powerOff = msg.arg2 == 0;
				} else {
					// Only the high byte is the set temperature. For example, an echoed 6426
					// (0x191A) gives 25, and its low byte 26 is the room temperature written back.
					setTemp = msg.arg2 >> 8;
				}
				showState();
				break;
			case 259:
				// arg1 is a string resource id, so this int overload of makeText looks up the
				// text.
				Toast.makeText(ControlDeviceActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_device_layout5_lrf);
		powerOff = getIntent().getBooleanExtra("powerOff", true);
		// A read reply holds address, function and byte count in bytes 0 to 2, then two bytes per
		// register, high byte first, so bytes 7 and 8 are register 2. Masking with 0xff turns the
		// signed bytes into 0 to 255.
		roomTemp = MyApplication.ret[8] & 0xff;
		setTemp = MyApplication.ret[7] & 0xff;
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_pv = (TextView) findViewById(R.id.txt_pv);
		txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);
		img_power = (ImageView) findViewById(R.id.img_power);
		txt_title.setText(MyApplication.selectDeviceName);
		showState();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		img_power.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the opposite of the shown state: 1 when off, 0 when on. The icon changes
				// only once the echo arrives.
				writeRegister(POWER_REGISTER, powerOff ? 1 : 0, R.string.control_device_poweron_fail);
			}
		});
		findViewById(R.id.img_temp_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// setTemp changes only on an echo, so taps made before the echo arrives all send
				// the same value. No bounds are checked here; with set 24 and room 26, a tap sends
				// 25 << 8 | 26 = 6426.
				writeRegister(TEMP_REGISTER, (setTemp + 1) << 8 | roomTemp, R.string.control_device_sv_fail);
			}
		});
		findViewById(R.id.img_temp_sub).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writeRegister(TEMP_REGISTER, (setTemp - 1) << 8 | roomTemp, R.string.control_device_sv_fail);
			}
		});
	}

	private void showState() {
		txt_pv.setText(roomTemp + "°C");
		txt_set_temp.setText(setTemp + "°C");
		img_power.setImageResource(powerOff ? R.drawable.power_on_off_gray : R.drawable.power_on_off);
	}

	/**
	 * Sends the Modbus frame 01 06 (register) (value) with its CRC, low byte first, on a worker
	 * thread. The device answers a write by echoing the frame.
	 */
	private void writeRegister(final int register, final int value, final int failText) {
		// The register number fits in one byte, so the address high byte stays 0. The value is
		// split into its high byte, then its low byte.
		byte[] frame = { 1, 6, 0, (byte) register, (byte) (value >> 8), (byte) value, 0, 0 };
		int crc = MyApplication.Modbus_CRC16(frame, 6);
		frame[6] = (byte) crc;
		frame[7] = (byte) (crc >> 8);
		StringBuilder data = new StringBuilder();
		for (byte b : frame) {
			// Masking keeps negative bytes to two hex digits, so the 8 bytes become a 16-character
			// lowercase string.
			data.append(String.format("%02x", b & 0xff));
		}
		final String request = data.toString();
		new Thread() {
			@Override
			public void run() {
				JsonObject json = new JsonObject();
				json.addProperty("api_id", 9000);
				json.addProperty("command", "passthrough");
				json.addProperty("mac", MyApplication.selectDeviceMac);
				json.addProperty("format", "string");
				json.addProperty("data", request);
				JsonObject jsonResult = new JsonParser().parse(
						MyApplication.mBlNetwork.requestDispatch(json.toString())).getAsJsonObject();
				boolean echoed = jsonResult.get("code").getAsInt() == 0
						&& request.equalsIgnoreCase(jsonResult.get("data").getAsString());
				if (echoed) {
					// register and value travel in arg1 and arg2 to the main thread, where the
					// handler applies them.
					myHandler.obtainMessage(261, register, value).sendToTarget();
				} else {
					myHandler.obtainMessage(259, failText, 0).sendToTarget();
				}
			}
		}.start();
	}
}
