package com.beldaza.airConditioner.data;

import com.beldaza.airConditioner.modbus.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one Java-serialized object per key, each in its own file in the app's files folder.
 */
public class FileManager {

	private static File getFile(String key) {
		return new File(MyApplication.getContext().getFilesDir(), key);
	}

	/**
	 * Returns the object saved under key, or null when nothing is saved there.
	 */
	public static synchronized Object readObjectFromFile(String key) throws IOException {
		File file = getFile(key);
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public static synchronized void writeObjectToFile(String key, Object object) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(key)));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
