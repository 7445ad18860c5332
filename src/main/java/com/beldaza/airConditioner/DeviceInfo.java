package com.beldaza.airConditioner;

import java.io.Serializable;

/**
 * One thermostat as probe_list reports it. Gson fills the fields by their JSON names, and the
 * saved device lists keep it by Java serialization.
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	String mac;
	String name;
	String key;
	int type;
	int lock;
	int password;
	int id;
	int subdevice;

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getPassword() {
		return password;
	}

	public void setPassword(int password) {
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSubdevice() {
		return subdevice;
	}

	public void setSubdevice(int subdevice) {
		this.subdevice = subdevice;
	}
}
