package com.talranix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 将对象序列化保存到文件 / 从文件读取对象
 */
public class SaveListObject {
	private static SaveListObject instance;

	private SaveListObject() {
	}

	public static synchronized SaveListObject getInstance() {
		if (instance == null) {
			instance = new SaveListObject();
		}
		return instance;
	}

	/**
	 * Java-serialises o into f, creating its folder; false when f is null or writing fails.
	 */
	public synchronized boolean saveObject(File f, Object o) {
		if (f == null) {
			return false;
		}
		if (f.getParentFile() != null && !f.getParentFile().exists()) {
			// The result of mkdirs is not checked; if the folder cannot be made, opening the file
			// fails and false is returned.
			f.getParentFile().mkdirs();
		}
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(f));
			// o and everything it refers to must be Serializable, else false.
			out.writeObject(o);
			out.flush();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The object saved in f; null when f is null, missing or unreadable.
	 */
	public synchronized Object openObject(File f) {
		if (f == null || !f.isFile()) {
			return null;
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(f));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
