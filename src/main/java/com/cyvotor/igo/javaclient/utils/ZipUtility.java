/*
 * Reads a zip file once and writes out the entries under a name prefix into a folder, with the
 * prefix removed from their paths; for example, prefix "data/" puts "data/maps/a.bin" at
 * destDir/maps/a.bin.
 */
package com.cyvotor.igo.javaclient.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {

	/**
	 * Extracts the entries of zip whose names start with prefix into destDir, the prefix cut off
	 * their names.
	 */
	public static void unzip(String zip, String prefix, String destDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				if (!e.getName().startsWith(prefix))
					continue;
				File f = new File(destDir, e.getName().substring(prefix.length()));
				if (e.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					// copy stops at the end of the current entry, because ZipInputStream reads -1
					// there, and the next getNextEntry moves on.
					StreamUtility.copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
