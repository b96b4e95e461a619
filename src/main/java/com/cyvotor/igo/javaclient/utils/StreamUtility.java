package com.cyvotor.igo.javaclient.utils;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * File helpers of the data install.
 */
public class StreamUtility {

	/**
	 * The files under dir, recursively, whose names end with one of exts (any case); null exts
	 * takes every file. A missing folder gives an empty array.
	 */
	public static File[] getFileList(File dir, String[] exts) {
		List<File> found = new ArrayList<File>();
		collect(dir, exts, found);
		return found.toArray(new File[0]);
	}

	private static void collect(File dir, String[] exts, List<File> found) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, exts, found);
				continue;
			}
			String name = f.getName().toLowerCase();
			boolean match = exts == null;
			for (int i = 0; !match && i < exts.length; i++)
				match = name.endsWith(exts[i].toLowerCase());
			if (match)
				found.add(f);
		}
	}

	/** The names in dir that filter matches whole; a missing folder gives an empty array. */
	public static String[] getFileList(String dir, Pattern filter) {
		String[] names = new File(dir).list();
		List<String> found = new ArrayList<String>();
		if (names != null)
			for (String name : names)
				if (filter.matcher(name).matches())
					found.add(name);
		return found.toArray(new String[0]);
	}

	/** Deletes f and, unless it is a symbolic link, everything below it. */
	public static void deleteRecursive(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] files = f.listFiles();
			if (files != null)
				for (File child : files)
					deleteRecursive(child);
		}
		f.delete();
	}

	public static void copyRawResource(Resources res, int id, String dest) throws IOException {
		InputStream in = res.openRawResource(id);
		try {
			write(in, dest, false);
		} finally {
			in.close();
		}
	}

	/**
	 * Joins the parts in the asset folder of that name, in name order, into dest. Nothing is written
	 * when the folder is missing or empty.
	 */
	public static void unsplitAsset(Resources res, String assetFolder, String dest) throws IOException {
		String[] parts = res.getAssets().list(assetFolder);
		if (parts == null || parts.length == 0)
			return;
		Arrays.sort(parts);
		new File(dest).delete();
		for (String part : parts) {
			InputStream in = res.getAssets().open(assetFolder + "/" + part);
			try {
				write(in, dest, true);
			} finally {
				in.close();
			}
		}
	}

	public static void copyFile(String src, String dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			write(in, dest, false);
		} finally {
			in.close();
		}
	}

	public static String readFile(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(path);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	private static void write(InputStream in, String dest, boolean append) throws IOException {
		File parent = new File(dest).getParentFile();
		if (parent != null)
			parent.mkdirs();
		OutputStream out = new FileOutputStream(dest, append);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[65536];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}
}
