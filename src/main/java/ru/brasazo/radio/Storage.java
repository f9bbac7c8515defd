package ru.brasazo.radio;

import android.content.Context;

import java.io.File;

public class Storage {

	// 0 - плейлист по умолчанию (избранное), 1 - каталог кэша (с "/" в конце), 2 - файл стека списков
	public static String getPath(Context context, int type) {
		switch (type) {
			case 1:
				return context.getCacheDir().getAbsolutePath() + "/";
			case 2:
				return context.getFilesDir().getAbsolutePath() + "/list_stack";
			default:
				return context.getFilesDir().getAbsolutePath() + "/favorites.m3u";
		}
	}

	// Очистка каталога кэша
	public static void clearCache(Context context) {
		File[] files = new File(getPath(context, 1)).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}
}
