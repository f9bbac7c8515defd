/*
 * A stack of path strings kept on disk as one serialized ArrayList in the file Storage gives for
 * slot 2. Each push or pull reads the whole list, changes it, and rewrites the file. Nothing is
 * cached in memory between calls.
 */
package ru.brasazo.radio;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ListStack {
	public static void push(Context context, String path) {
		ArrayList<String> array = read(context);
		array.add(path);
		write(context, array);
	}

	/**
	 * Returns the most recently pushed path and removes it. An empty stack returns "" and leaves
	 * the file untouched.
	 */
	public static String pull(Context context) {
		String result = "";
		ArrayList<String> array = read(context);
		if (array.size() > 0) {
			result = array.get(array.size() - 1);
			array.remove(array.size() - 1);
			write(context, array);
		}
		return result;
	}

	public static void clear(Context context) {
		ArrayList<String> array = new ArrayList<>();
		write(context, array);
	}

	private static void write(Context context, ArrayList<String> array) {
		try {
			ObjectOutputStream ostream =
					new ObjectOutputStream(
							new FileOutputStream(Storage.getPath(context, 2)));
			ostream.writeObject(array);
			ostream.flush();
			ostream.close();
		} catch (IOException e) {
		}
	}

	private static ArrayList<String> read(Context context) {
		ArrayList<String> array = new ArrayList<>();
		try (FileInputStream fstream = new FileInputStream(Storage.getPath(context, 2))) {
			ObjectInputStream istream =
					new ObjectInputStream(fstream);
			array = (ArrayList<String>) istream.readObject();
			istream.close();
		} catch (IOException | ClassNotFoundException e) {
		}
		return array;
	}
}
