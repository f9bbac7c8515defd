/*
 * Loads a station playlist from a file into three parallel lists (names, urls, index), and saves
 * it back. readFile picks the format from the first non-empty line it recognizes: an M3U header, a
 * PLS header, or a bare URI that starts a plain list. It decodes the file with the charset
 * CodePage names. If loading fails, the constructor fills the lists from resource defaults
 * instead. writeFile serializes the same lists as PLS or M3U in UTF-8, chosen by file extension.
 * errorMessage holds the text of the last failure, or "" after a clean read or write.
 */
package ru.brasazo.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

public class Data {
	public ArrayList<String> names;
	public ArrayList<String> urls;
	public ArrayList<String> index;
	public String errorMessage = "";
	private final CodePage codePage;
	private Context context;
	private String path = "";
	private String parentPath = "";
	
	// Constructors
	public Data(Context context, String dir) {
		this.context = context;
		codePage = new CodePage(context);
		names = new ArrayList<String>();
		urls = new ArrayList<String>();
		index = new ArrayList<String>();
		// When the read fails, the path field becomes the Storage path for slot 0, not dir. The
		// defaults are written to disk only when dir matches that path ignoring case.
		if (!readFile(context, dir)) {
			getDefaultList(context);
			path = Storage.getPath(context, 0);
			if (dir.equalsIgnoreCase(path)) {
				writeList();
			}
		} else {
			path = dir;
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public String getParentPath() {
		return parentPath;
	}
	
	public boolean writeList(String fullPath) {
		return writeFile(fullPath);
	}
	
	/**
	 * Writes to the path the list was loaded from. A null path falls back to the Storage path for
	 * slot 0.
	 */
	public boolean writeList() {
		if (path == null) {
			path = Storage.getPath(context, 0);
		}
		return writeFile(path);
	}
	
	public int size() {
		return names.size();
	}
	
	private void getDefaultList(Context context) {
		names.clear();
		urls.clear();
		index.clear();
		// Both arrays are read by the same index, so default_urls must hold at least as many items
		// as default_names.
		String[] sn = context.getResources().getStringArray(R.array.default_names);
		String[] su = context.getResources().getStringArray(R.array.default_urls);
		for (int i = 0; i < sn.length; i++) {
			names.add(sn[i]);
			urls.add(su[i]);
			index.add(sn[i] + su[i] + i);
		}
	}
		
	private boolean parseUri(String input) {
		boolean check = false;
		try {
			Uri uri = Uri.parse(input);
			String scheme = uri.getScheme();
			String path = uri.getPath();
			check = (uri != null && scheme != null && path != null);
		} catch (Exception e) {
			check = false;
		}
		return check;
	}
	
	private boolean readFile(Context context, String dir) {
		File file;
		try {
			file = new File(dir);
		} catch (Exception e) {
			errorMessage = context.getResources().getString(R.string.invalid_file_path) + ": " + dir;
			return false;
		}
		// parentPath is set before the readability check, so it is kept even when the read fails.
		parentPath = file.getParent();
		
		if (!file.canRead()) {
			errorMessage = context.getResources().getString(R.string.invalid_file_path) + ": " + dir;
			return false;
		}
		
		// The lists are cleared only after the file proved readable; an unreadable path leaves the
		// previous contents intact.
		names.clear();
		urls.clear();
		index.clear();
		try (FileInputStream fstream = new FileInputStream(dir)) {
			InputStreamReader isreader;
			isreader = new InputStreamReader(fstream, codePage.getName());			
			BufferedReader reader = new BufferedReader(isreader);
			String line;
			String name = "";
			// Parser state: 0 means the format is not yet known, 1 is M3U, 2 is PLS and 3 is a
			// plain list of URIs.
			int format = 0;
			while ((line = reader.readLine()) != null)
			{	
				switch (format) {
				    case 0:
				    	if (!line.equalsIgnoreCase("")) {
							if (line.startsWith("#EXTM3U")) {
								format = 1;
							} else if (line.startsWith("[playlist]")) {
								format = 2;
							} else if (parseUri(line)) {
					    		// The first URI also becomes its own name, because plain lists
					    		// carry no titles.
					    		format = 3;
								names.add(line);
								urls.add(line);
							}
						}
				    break;
				    case 1:
				    	if (!line.equalsIgnoreCase("")) {
							if (line.startsWith("#EXTINF:")) {
								// The title is the text after the first comma. Without a comma,
								// indexOf gives -1, so the whole line is used. The name stays in
								// force for every following URL until the next #EXTINF line.
								name = line.substring(line.indexOf(",") + 1);
							} else {
								if (parseUri(line)) {
									names.add(name);
									urls.add(line);
								} else {
									names.add(name);
									urls.add("file://" + parentPath + "/" + line);
								}
							}
						}
				    break;
				    case 2:
				    	if (!line.equalsIgnoreCase("")) {
							// Entries are paired by their order in the file, not by the number in
							// FileN or TitleN. Keys such as numberofentries or Length1 are
							// skipped, because they fail parseUri.
							if (line.startsWith("File")) {
								urls.add(line.substring(line.indexOf("=") + 1));
							} else if (line.startsWith("Title")) {
								names.add(line.substring(line.indexOf("=") + 1));
							} else if (parseUri(line)) {
								names.add(line);
								urls.add(line);
							}
						}
				    break;
				    case 3:
				    	if (!line.equalsIgnoreCase("")) {
							if (parseUri(line)) {
								names.add(line);
								urls.add(line);
							}
						}
				    break;
				    default:
				}
			}
			reader.close();
			// Unequal counts, such as two File lines with one Title, make each URL double as its
			// name. The call still returns true, with a format error message set.
			if (names.size() != urls.size()) {
				names = new ArrayList<String>(urls);
				for (int i = 0; i < names.size(); i++) {
					index.add(i + "");
				}
				errorMessage = context.getResources().getString(R.string.invalid_list_format);
				return true;
			} else {
				// An empty playlist still yields one blank entry, so the lists always have size 1
				// or more after a successful read.
				if (names.size() == 0) {
					names.add("");
					urls.add("");
					index.add("");
				} else {
					for (int i = 0; i < names.size(); i++) {
						index.add(i + "");
					}
					errorMessage = "";
				}
				return true;
			}
		} catch (UnsupportedCharsetException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (IllegalCharsetNameException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	@SuppressLint("DefaultLocale") private boolean writeFile(String path) {		
		String ext = path.toLowerCase();
		FileOutputStream fstream = null;
		try
		{
			// The extension test runs on a lowercased copy, so ".PLS" also selects PLS output. The
			// whole file is built in memory as one string and written in a single call.
			if (ext.endsWith(".pls")) {
				fstream = new FileOutputStream(path);
				OutputStreamWriter osWriter =  new OutputStreamWriter(fstream, "UTF-8");
				BufferedWriter writer = new BufferedWriter(osWriter);
				// PLS entries are numbered from 1. Each entry writes FileN, TitleN and LengthN=-1,
				// and the file ends with Version=2.
				String out = "[playlist]\n" + "numberofentries=" + String.valueOf(names.size()) + "\n";
				for (int i = 0; i < names.size(); i++)
				{
					out += "File" + String.valueOf(i + 1) + "=" + urls.get(i) + "\n";
					out += "Title" + String.valueOf(i + 1) + "=" + names.get(i) + "\n";
					out += "Length" + String.valueOf(i + 1) + "=-1\n";
				}
				out += "Version=2\n";
				writer.write(out);
				writer.close();
			} else if (ext.endsWith(".m3u") || ext.endsWith(".txt")) {
				fstream = new FileOutputStream(path);
				OutputStreamWriter osWriter =  new OutputStreamWriter(fstream, "UTF-8");
				BufferedWriter writer = new BufferedWriter(osWriter);
				// ".txt" also gets the M3U layout, so readFile detects it as M3U on the next load.
				String out = "#EXTM3U\n";
				for (int i = 0; i < names.size(); i++)
				{
					out += "#EXTINF:" + "0" + "," + names.get(i) + "\n";
					out += urls.get(i) + "\n";
				}
				writer.write(out);
				writer.close();
			} else {
				// Any other name gets ".m3u" appended, so "list" is saved as "list.m3u". The path
				// field is not updated to match.
				String	dir = path + ".m3u";
				fstream = new FileOutputStream(dir);
				OutputStreamWriter osWriter =  new OutputStreamWriter(fstream, "UTF-8");
				BufferedWriter writer = new BufferedWriter(osWriter);
				String out = "#EXTM3U\n";
				for (int i = 0; i < names.size(); i++)
				{
					out += "#EXTINF:" + "0" + "," + names.get(i) + "\n";
					out += urls.get(i) + "\n";
				}	        
				writer.write(out);
				writer.close();
			}
			errorMessage = "";
			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			// Closes the raw stream on every exit, including when a write threw before
			// writer.close ran.
			if (fstream != null) try { fstream.close(); } catch (IOException ignored) {}
		}
	}
}
