/*
 * Stand-in for the vendor's network SDK, which cannot be had here. It simulates the Wi-Fi network
 * and the thermostats on it. The thermostats are kept in network.json in the folder given to
 * getInstanceBLNetwork (a JSON array of objects with mac, name, key, type, lock, password, id,
 * subdevice and registers, the 22 holding registers; a device put there by hand may leave out all
 * but mac), so they survive a restart. Devices registered with device_add are kept in memory.
 */
package cn.com.broadlink.blnetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class BLNetwork {

	private static final int REGISTERS = 22;
	private static final long CONFIG_MILLIS = 1000;

	private final File file;
	private final Set<String> added = new HashSet<String>();
	private final Random random = new Random();
	private final Object configLock = new Object();
	private boolean cancelled;

	private BLNetwork(File folder) {
		file = new File(folder, "network.json");
	}

	public static BLNetwork getInstanceBLNetwork(String folder, Object listener) {
		return new BLNetwork(new File(folder));
	}

	public String requestDispatch(String json) {
		JsonObject request = JsonParser.parseString(json).getAsJsonObject();
		String command = request.has("command") ? request.get("command").getAsString() : "";
		try {
			if (command.equals("easyconfig") || command.equals("ap_config")) {
				return join(request).toString();
			}
			if (command.equals("cancel_easyconfig")) {
				synchronized (configLock) {
					cancelled = true;
					configLock.notifyAll();
				}
				return answer(0, "success").toString();
			}
			synchronized (this) {
				return dispatch(command, request).toString();
			}
		} catch (IOException e) {
			return answer(-1, e.toString()).toString();
		}
	}

	private JsonObject dispatch(String command, JsonObject request) throws IOException {
		JsonArray network = load();
		String mac = request.has("mac") ? request.get("mac").getAsString() : "";
		JsonObject device = find(network, mac);
		if (command.equals("network_init")) {
			return answer(0, "success");
		} else if (command.equals("probe_list")) {
			JsonArray list = new JsonArray();
			for (JsonElement element : network) {
				JsonObject info = element.getAsJsonObject().deepCopy();
				info.remove("registers");
				list.add(info);
			}
			JsonObject answer = answer(0, "success");
			answer.add("list", list);
			return answer;
		} else if (command.equals("device_add")) {
			if (mac.isEmpty()) {
				return answer(-1, "no mac");
			}
			added.add(mac);
			return answer(0, "success");
		} else if (command.equals("device_state")) {
			JsonObject answer = answer(0, "success");
			answer.addProperty("status", !added.contains(mac) ? "NOT_INIT" : device != null ? "LOCAL" : "OFFLINE");
			return answer;
		} else if (command.equals("device_update")) {
			if (device == null) {
				return answer(-1, "unknown device");
			}
			if (request.has("name")) {
				if (request.get("name").getAsString().isEmpty()) {
					return answer(-1, "empty name");
				}
				device.add("name", request.get("name"));
			}
			if (request.has("lock")) {
				device.add("lock", request.get("lock"));
			}
			save(network);
			return answer(0, "success");
		} else if (command.equals("passthrough")) {
			if (device == null) {
				return answer(-7, "device is not on the network");
			}
			JsonObject answer = passthrough(device, hexToBytes(request.get("data").getAsString()));
			save(network);
			return answer;
		}
		return answer(-1, "unknown command " + command);
	}

	/**
	 * The thermostat answers one Modbus RTU frame: 03 reads holding registers, 06 writes one and
	 * echoes the request.
	 */
	private JsonObject passthrough(JsonObject device, byte[] frame) {
		int length = frame.length;
		if (length < 8 || crc(frame, length - 2) != ((frame[length - 2] & 0xff) | (frame[length - 1] & 0xff) << 8)) {
			return answer(-1, "bad crc");
		}
		JsonArray registers = device.getAsJsonArray("registers");
		int function = frame[1] & 0xff;
		int address = word(frame, 2);
		int value = word(frame, 4);
		byte[] reply;
		if (function == 3) {
			if (address + value > REGISTERS) {
				reply = new byte[] { frame[0], (byte) (function | 0x80), 2, 0, 0 };
			} else {
				reply = new byte[3 + value * 2 + 2];
				reply[0] = frame[0];
				reply[1] = 3;
				reply[2] = (byte) (value * 2);
				for (int i = 0; i < value; i++) {
					int register = registers.get(address + i).getAsInt();
					reply[3 + i * 2] = (byte) (register >> 8);
					reply[4 + i * 2] = (byte) register;
				}
			}
		} else if (function == 6) {
			if (address >= REGISTERS) {
				reply = new byte[] { frame[0], (byte) (function | 0x80), 2, 0, 0 };
			} else if (address == 2 && ((value >> 8) < 5 || (value >> 8) > 35)) {
				reply = new byte[] { frame[0], (byte) (function | 0x80), 3, 0, 0 };
			} else {
				if (address == 2) {
					// The low byte is the room temperature, which the thermostat measures itself.
					value = (value & 0xff00) | (registers.get(2).getAsInt() & 0xff);
				}
				registers.set(address, new JsonPrimitive(value));
				reply = frame.clone();
			}
		} else {
			return answer(-1, "unknown function " + function);
		}
		int crc = crc(reply, reply.length - 2);
		reply[reply.length - 2] = (byte) crc;
		reply[reply.length - 1] = (byte) (crc >> 8);
		StringBuilder data = new StringBuilder();
		for (byte b : reply) {
			data.append(String.format("%02x", b & 0xff));
		}
		JsonObject answer = answer(0, "success");
		answer.addProperty("data", data.toString());
		return answer;
	}

	/**
	 * easyconfig and ap_config: after about a second, a thermostat in pairing mode joins the Wi-Fi
	 * named by ssid. cancel_easyconfig ends the wait with a failure.
	 */
	private JsonObject join(JsonObject request) throws IOException {
		if (!request.has("ssid") || request.get("ssid").getAsString().isEmpty()) {
			return answer(-1, "no ssid");
		}
		synchronized (configLock) {
			cancelled = false;
			long end = System.currentTimeMillis() + CONFIG_MILLIS;
			long left;
			while (!cancelled && (left = end - System.currentTimeMillis()) > 0) {
				try {
					configLock.wait(left);
				} catch (InterruptedException e) {
					cancelled = true;
				}
			}
			if (cancelled) {
				return answer(-4, "cancelled");
			}
		}
		synchronized (this) {
			JsonArray network = load();
			String mac;
			do {
				mac = String.format("b4:43:0d:%02x:%02x:%02x", random.nextInt(256), random.nextInt(256), random.nextInt(256));
			} while (find(network, mac) != null);
			JsonObject device = new JsonObject();
			device.addProperty("mac", mac);
			network.add(withDefaults(device));
			save(network);
		}
		return answer(0, "success");
	}

	private JsonObject withDefaults(JsonObject device) {
		if (!device.has("name")) {
			device.addProperty("name", "Thermostat");
		}
		if (!device.has("key")) {
			device.addProperty("key", String.format("%032x", new java.math.BigInteger(128, random)));
		}
		for (String field : new String[] { "type", "lock", "password", "id", "subdevice" }) {
			if (!device.has(field)) {
				device.addProperty(field, 0);
			}
		}
		if (!device.has("registers")) {
			// Off, set to 24 °C, room at 26 °C.
			JsonArray registers = new JsonArray();
			for (int i = 0; i < REGISTERS; i++) {
				registers.add(i == 2 ? 24 << 8 | 26 : 0);
			}
			device.add("registers", registers);
		}
		return device;
	}

	private JsonArray load() throws IOException {
		String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "[]";
		JsonArray network = JsonParser.parseString(text).getAsJsonArray();
		for (JsonElement element : network) {
			withDefaults(element.getAsJsonObject());
		}
		if (!network.toString().equals(text)) {
			// A device put there by hand keeps the key and registers it was given here.
			save(network);
		}
		return network;
	}

	private void save(JsonArray network) throws IOException {
		Files.write(file.toPath(), network.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JsonObject find(JsonArray network, String mac) {
		for (JsonElement element : network) {
			if (element.getAsJsonObject().get("mac").getAsString().equalsIgnoreCase(mac)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject answer(int code, String msg) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		answer.addProperty("msg", msg);
		return answer;
	}

	private static int word(byte[] frame, int at) {
		return (frame[at] & 0xff) << 8 | (frame[at + 1] & 0xff);
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * CRC-16/MODBUS, which the thermostat computes over each frame.
	 */
	private static int crc(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return crc;
	}
}
