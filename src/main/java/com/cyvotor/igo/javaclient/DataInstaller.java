/*
 * Installs and refreshes the app's data files. It recreates soft links from the server folder to
 * storage folders, copies bundled resources into the server folder, unpacks split zipped assets
 * onto storage and can check that key folders hold files. RebuildDataDir drives the sequence: an
 * optional dead-link pass, then a zero-length-file test that can turn on forcing, then the
 * server-folder step (only when forced), then the storage step, then the content checks. Asset
 * entry counts are cached in SharedPreferences, so unforced runs skip listing assets. SyncDirs
 * mirrors a tree by modification time, checkFactoryReset wipes the save folder when a marker file
 * exists, and unpackDebugger extracts an executable asset.
 */
package com.cyvotor.igo.javaclient;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.utils.ZipUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DataInstaller {
	
	private static final String logname = "DataInstaller";
	
	/**
	 * Checks whether zipped files were properly extracted to the given directory
	 * @param destDir where to look recursively
	 * @param exts extension list what to look for
	 * @throws NNG.ImproperContent if no file with any extension in the list has been found
	 */
	private static void checkFolderContent(File destDir, String[] exts) throws NNG.ImproperContent {
		// The comma-joined extension list is built only for the debug line, e.g. {"x","y"} becomes
		// "x,y".
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (String s : exts) {
			if (first)	{
				first = false;
			} else {
				b.append(",");
			}
			b.append(s);
		}
		
		DebugLogger.D5(logname, String.format("checkFolderContent(%s, [%s])", destDir, b));
		File[] files = StreamUtility.getFileList(destDir, exts);
		if (files == null || files.length == 0) {
			// The exception message is cut to start at the first occurrence of the searched
			// literal, dropping the prefix before it; with no match the full absolute path is
			// kept.
			int posIGO = destDir.getAbsolutePath().indexOf("iGO");
			String absolutePath = destDir.getAbsolutePath();
			if (posIGO >= 0) {
				absolutePath = absolutePath.substring(posIGO); 
			}
			
			throw new NNG.ImproperContent(absolutePath);
		}
	}
	
	/**
	 * Acts only when forced: it deletes the native library in the server folder. If the file is
	 * missing, delete returns false and only the log line is skipped.
	 */
	public static void RebuildLibDir(Resources res, boolean forced) {
		// remove old lib
		if (forced) {
			File lib = new File(Config.serverFolder + "libigo_jni.so");
			if (lib.delete())
				DebugLogger.D3(logname, "Deleted old version of " + "libigo_jni.so");
		}
	}
	
	/**
	 * With all=false only top-level entries whose names exactly equal a filter entry are examined;
	 * a matching directory is then scanned with all=true, so everything below it counts. E.g.
	 * filter {"sys.txt"} with an empty sys.txt gives true, while an empty other.txt is ignored. A
	 * missing dir gives false.
	 */
	public static boolean hasZeroSizeFile(File dir, final String [] filter, boolean all) {
		boolean ret_val = false;
		List<String> filterList = Arrays.asList(filter);
		if (dir.exists()) {
			File [] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (!all && !filterList.contains(f.getName()))
						continue;
					
					// A subtree's result is ORed into ret_val rather than returned, so the scan of
					// this level goes on; only an empty regular file at this level returns at
					// once.
					if (f.isDirectory())
						ret_val |= hasZeroSizeFile(f, filter, true);
					else if (f.length() == 0) {
						return true;
					}
				}
			}
		}
		return ret_val;
	}
	
	/**
	 * An IOException from the storage step is returned rather than thrown, so the caller can go
	 * on. If a content check then fails, that stored exception is rethrown in preference to the
	 * check failure.
	 */
	public static Exception RebuildDataDir(Resources res, boolean forced) throws Exception {
		DebugLogger.D5(logname, "entering RebuildDataDir()");
		
		if (Config.check_for_dead_links) {
			// With force=false only links whose target exists but whose link path no longer
			// resolves are recreated.
			recreateSoftLinks(res, false);
		}
		
		if (!forced) {
			// The setting is a whitespace-separated list of names at the server folder's top
			// level; any empty one makes the run forced.
			String filter_list = Config.getString("folders", "zero_check_filter_list", "sys.txt"); 
			forced = hasZeroSizeFile(new File(Config.serverFolder), filter_list.split("\\s+"), false);
		}
		if (forced) {
			NNG.intParams[0] = 1;
			RebuildDataDir_serverFolder(res);
		}

		String server_folder = Config.serverFolder;
		File licenseDir = new File(server_folder + "license");
		File langDir = new File(server_folder + "content/lang");
		File voiceDir = new File(server_folder + "content/voice");
		File installedPluginsFolder = new File(server_folder + Config.ux_plugin_folder);
		
		// Only IOException is captured here; any other exception from the storage step propagates
		// directly.
		Exception exp = null;
		try {
			RebuildDataDir_SDCard(res, forced, licenseDir, langDir, voiceDir, installedPluginsFolder);
		} catch (IOException e) {
			exp = e;
		}
		
		try {
			// test if necessary folders are not empty
			if (Config.check_folders_after_rebuild) {
				checkFolderContent(licenseDir, Config.extlist_license);
				checkFolderContent(langDir, Config.extlist_lang);
				checkFolderContent(voiceDir, Config.extlist_voice);
			}
		} catch (Exception e) {
			if (exp != null)
				throw exp;
			throw e;
		}
		
		DebugLogger.D4(logname, "exiting RebuildDataDir()");
		
		return exp;
	}

	/**
	 * File.exists follows links, so a dangling link counts as missing. A relative link is looked up
	 * in the server folder, where NNG.RecreateSoftlink places it.
	 */
	public static boolean checkLink(String path) {
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(Config.serverFolder, path);
		return file.exists();
	}

	/**
	 * Unless forced, it reports success without doing anything when the target is missing or the
	 * link already resolves. So only dangling links with an existing target are recreated.
	 */
	public static boolean recreateSoftlink(String lnkTarget, String lnkSource, boolean force) {
		if (!force) {
			File target = new File(lnkTarget);
			if (!target.exists() || checkLink(lnkSource))
				return true;
		}

		return NNG.RecreateSoftlink(lnkTarget, lnkSource);
	}

	/**
	 * The order is the root link, then content, license and debug (target from the folders config,
	 * defaulting to sdcardDir plus the name), then the plugin link, then each installed asset. The
	 * plugin link calls NNG directly, so force never skips it. Each failure throws an IOException
	 * carrying that link's name.
	 */
	private static void recreateSoftLinks(Resources res, boolean force) throws IOException {
		DebugLogger.D3(logname, "recreateSoftlink(" + Config.sdcardDir + ", android_linked_root, " + force + ")");
		if (!recreateSoftlink(Config.sdcardDir, "android_linked_root", force))
			throw new IOException("android_linked_root");
		
		String [] links = {"content", "license", "debug"};
		// other folders
		for (String lnk : links) {
			String fDir = Config.getString("folders", lnk, Config.sdcardDir + lnk);
			if (!recreateSoftlink(fDir, lnk, force))
				throw new IOException(lnk);
		}

		// plugins
		
		if (!NNG.RecreateSoftlink(Config.getString("folders", "ui_plugins", Config.sdcardDir + Config.ux_plugin_folder), Config.ux_plugin_folder))
			throw new IOException(Config.ux_plugin_folder);

		for (String fileName : Config.assets_to_install) {
			// The config key is the file name with dots turned into underscores, e.g. "a.dat"
			// becomes "a_dat"; the link points to that folder (default sdcardDir) plus the file
			// name.
			String path = fileName.replace('.', '_');
			String fDir = Config.getString("folders", path, Config.sdcardDir);
			if (!recreateSoftlink(new File(fDir, fileName).toString(), fileName, force))
				throw new IOException(fileName);
		}
	}

	/**
	 * Runs only on a forced rebuild. It forces every link, wipes the audio folder, overwrites
	 * sys.txt and the .dat file, deletes four font files, writes two text files and optional
	 * vfonts, then release.txt and any extra assets.
	 */
	private static void RebuildDataDir_serverFolder(Resources res) throws IOException {
		recreateSoftLinks(res, true);

		String audiodirpath = Config.serverFolder + "audio";
		DebugLogger.D5(logname, "audiodirpath: " + audiodirpath);
		StreamUtility.deleteRecursive(new File(audiodirpath));

		// copy default sys.txt from res
		StreamUtility.copyRawResource(res, R.raw.sys, Config.serverFolder + "sys.txt");
		StreamUtility.copyRawResource(res, R.raw.icudt64l, Config.serverFolder + "icudt64l.dat");

		String tahoma = Config.serverFolder + "tahoma.ttf";
		String tahomabd = Config.serverFolder + "tahomabd.ttf";
		DebugLogger.D3(logname, "deleting tahoma");
		if ((new File(tahoma)).delete())
			DebugLogger.D5(logname, "deleted " + tahoma);
		if ((new File(tahomabd)).delete())
			DebugLogger.D5(logname, "deleted " + tahomabd);

		String frutigerots = Config.serverFolder + "FrutigerOTS.ttf";
		String frutiger = Config.serverFolder + "FrutigerNextCom-Regular.ttf";
		DebugLogger.D3(logname, "deleting frutti");
		if ((new File(frutigerots)).delete())
			DebugLogger.D5(logname, "deleted " + frutigerots);
		if ((new File(frutiger)).delete())
			DebugLogger.D5(logname, "deleted " + frutiger);
		
		DebugLogger.D3(logname, "creating kuka_logger, monkey");
		StreamUtility.copyRawResource(res, R.raw.kuka_logger, Config.serverFolder + "kuka_logger.txt");
		StreamUtility.copyRawResource(res, R.raw.monkey, Config.serverFolder + "monkey.txt");

		if (Config.getBool("interface", "vfont_enabled", false)) {
			// create vfont files
			DebugLogger.D3(logname, "creating vfonts");
			StreamUtility.unsplitAsset(res, "tahoma_vfont", Config.serverFolder + "tahoma.vfont");
			StreamUtility.unsplitAsset(res, "tahomabd_vfont", Config.serverFolder + "tahomabd.vfont");
		}

		try {
			// The release resource is looked up by field name through reflection, so a build
			// without it reaches the catch and only logs; any failure of the copy is swallowed the
			// same way.
			StreamUtility.copyRawResource(res, R.raw.class.getField("release").getInt(null), Config.serverFolder + "release.txt");
			DebugLogger.D3(logname, "Extracted release.txt from package");
		} catch (Exception ex) {
			DebugLogger.D3(logname, "No release.txt found in package");
		}

		// The setting is comma-separated and entries are not trimmed, so " b.txt" keeps its
		// leading space. Each asset name uses underscores for dots and is written into the server
		// folder.
		String additionalAssets = Config.getString("android", "additional_assets", "");
		if (additionalAssets.length() > 0)
			for (String fName : additionalAssets.split(",")) {
				String fPath = Config.serverFolder + fName;
				String fName0 = fName.replace('.', '_');
				DebugLogger.D3(logname, "creating" + fPath);
				StreamUtility.unsplitAsset(res, fName0, fPath);
			}
	}
	
	/**
	 * Returns the number of entries under an asset path; callers skip an asset whose count is 0.
	 * When not forced, a cached value is used, with -1 meaning no entry, so a cached count stays
	 * until a forced call relists it and stores the new value.
	 */
	private static int getCachedAssetListLength(Resources res, String fileName, boolean forced) throws IOException {
		SharedPreferences prefs = Application.anApplication.getSharedPreferences("ASSET_LIST_LENGTH_CACHE", 0);
		if (!forced) {
			int len = prefs.getInt(fileName, -1);
			if (len > -1)
				return len;
		}
		
		SharedPreferences.Editor editor = prefs.edit();		
		String [] files = res.getAssets().list(fileName);
		int len = files.length;
		editor.putInt(fileName, len);
		editor.commit();
		
		return len;
	}

	/**
	 * Each section installs only when its asset count is nonzero and the run is forced or the
	 * target lacks files with the expected extensions. A zip is unsplit to a temp file, unzipped,
	 * and the temp file is deleted in finally even when unzip throws.
	 */
	private static void RebuildDataDir_SDCard(Resources res, boolean forced, File licenseDir, File langDir,
			File voiceDir, File installedPluginsFolder) throws IOException {
		for (String fileName : Config.assets_to_install) {
			String path = Config.sdcardDir + fileName;
			String path0 = fileName.replace('.', '_');
			// Each asset file is recreated when forced or when its storage copy is absent.
			if (forced || !(new File(path)).exists()) {
				if (getCachedAssetListLength(res, path0, forced) != 0) {
					DebugLogger.D3(logname, "creating " + path);
					StreamUtility.unsplitAsset(res, path0, path);
				}
			}
		}
		
		if (getCachedAssetListLength(res, "license_zip", forced) != 0) {
			if (forced || StreamUtility.getFileList(licenseDir, Config.extlist_license).length == 0) {
				DebugLogger.D3(logname, "creating license/");
				String cl = Config.sdcardDir + "license.zip";
				StreamUtility.unsplitAsset(res, "license_zip", cl);
				try {
					// A non-empty license folder setting sends the unzip into the server folder's
					// license/; otherwise it goes into sdcardDir's license/.
					String dst = Config.getString("folders", "license", "");
					if (!dst.isEmpty()) {
						ZipUtility.unzip(cl, "", Config.serverFolder + "license/");
					} else
						ZipUtility.unzip(cl, "", Config.sdcardDir + "license/");
				}
				finally {					
					(new File(cl)).delete();
				}
			}
		}
		
		// Content is reinstalled when either the lang folder or the voice folder has no matching
		// files.
		if (getCachedAssetListLength(res, "content_zip", forced) != 0 && ( forced ||
			StreamUtility.getFileList(langDir, Config.extlist_lang).length == 0 ||
			StreamUtility.getFileList(voiceDir, Config.extlist_voice).length == 0)) {
			DebugLogger.D3(logname, "creating content/");
			
			String destinationDir;
			if (Config.getBool("android", "copy_content_to_data_dir", false))
				destinationDir = Config.dataDir;
			else
				destinationDir = Config.sdcardDir;
			
			// A separator is appended if missing so that the "content.zip" and "content/"
			// concatenations form valid paths.
			if (!destinationDir.endsWith(File.separator)) {
				destinationDir += File.separator;
			}
			
			String cc = destinationDir + "content.zip";
			
			StreamUtility.unsplitAsset(res, "content_zip", cc);
			try {
				ZipUtility.unzip(cc, "", destinationDir + "content/");
			} finally {
				(new File(cc)).delete();
			}
		}

		String uxPdir = Config.sdcardDir + Config.ux_plugin_folder + "/";
		if (getCachedAssetListLength(res, "ui_plugins_zip", forced) != 0 && (forced || (
			(StreamUtility.getFileList(installedPluginsFolder, Config.extlist_plugins)).length == 0))) {
			boolean wipeDirBeforeCopy = Config.getBool("android", "clear_ux_folder_before_install", true);
			
			DebugLogger.D3(logname, "creating ui plugins");
			boolean put_to_server_folder = Config.getBool("android", "temp_files_in_server_folder", false);
			String uzip = (put_to_server_folder ? Config.serverFolder : Config.sdcardDir) + "ui_plugins.zip";
			
			StreamUtility.unsplitAsset(res, "ui_plugins_zip", uzip);
			// If unsplitting wrote no file, the plugin step is skipped without error.
			if ((new File(uzip)).exists()) {
				try {
					File uxPdirF = new File(uxPdir);
					// A non-directory in the way, or a failed mkdirs, is only logged; the unzip is
					// still attempted.
					if (!uxPdirF.isDirectory()) {
						if (uxPdirF.exists()) {
							DebugLogger.D2(logname, "Non-directory: " + uxPdir);
						} else if (uxPdirF.mkdirs()) {
							DebugLogger.D3(logname, "Directory created: " + uxPdir);
						} else {
							DebugLogger.D2(logname, "Directory creation failed: " + uxPdir);
						}						
					}
					
					// On by default. Only direct entries are removed, and File.delete fails on
					// non-empty subdirectories, so nested plugin folders survive the wipe.
					if (wipeDirBeforeCopy) {
						deleteFolderContent(uxPdir);
					}
					
					ZipUtility.unzip(uzip, "", uxPdir);
				} finally {
					(new File(uzip)).delete();
				}
			}
		}

		// The tts folder is tested with a null extension filter rather than a configured list.
		if (getCachedAssetListLength(res, "tts_zip", forced) != 0 &&
				(forced || StreamUtility.getFileList(new File(Config.sdcardDir + "tts_nua_ve1/"), null).length == 0)) {
			DebugLogger.D3(logname, "creating tts_nua_ve1/");
			String uzip = Config.sdcardDir + "tts.zip";
			StreamUtility.unsplitAsset(res, "tts_zip", uzip);
			try {
				ZipUtility.unzip(uzip, "", Config.sdcardDir + "tts_nua_ve1/");
			} finally {
				(new File(uzip)).delete();
			}
		}
	}

	/**
	 * mkdirs reports most failures by returning false, which is ignored; the catch only covers
	 * thrown exceptions.
	 */
	private static void createFolder(String path) {
		File folder = new File(path);

		try {
		    folder.mkdirs();
		} catch (Exception e) {
			DebugLogger.D2(logname, "Unable to create folder: " + path, e);
		}
	}

	/**
	 * Removes only the direct entries of the folder; a missing folder or a file is ignored.
	 */
	private static void deleteFolderContent(String path) {
		File folder = new File(path);
		if (!folder.isDirectory())
			return;

		File [] files = folder.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Recursive mirror: a missing source deletes the destination; a missing destination gets a
	 * copy (for files) or a new directory; two directories are merged by name; otherwise a file is
	 * recopied when the timestamps differ in either direction. Copying the source timestamp onto
	 * the destination lets the next run treat the pair as equal.
	 */
	public static void SyncDirs(File srcDir, File dest) throws IOException {
		if (!srcDir.exists()) {
			StreamUtility.deleteRecursive(dest);
			DebugLogger.D3(logname, "SyncDirs: " + dest.getAbsolutePath() + " removed");
			return;
		}
		
		if (!dest.exists()) {
			if (!srcDir.isDirectory()) {
				StreamUtility.copyFile(srcDir.getAbsolutePath(), dest.getAbsolutePath());
				dest.setLastModified(srcDir.lastModified());
				DebugLogger.D3(logname, "SyncDirs: " + dest.getAbsolutePath() + " added");
				return;
			}
			else
				dest.mkdir();
		}
		
		if (srcDir.isDirectory() && dest.isDirectory()) {
			// collect unique names from both directories
			HashSet<String> fileNames = new HashSet<String>();
			// Taking the union means entries found only in dest are visited too, and the
			// missing-source branch removes them.
			fileNames.addAll(Arrays.asList(srcDir.list()));
			fileNames.addAll(Arrays.asList(dest.list()));
			
			for (String fileName : fileNames)
				SyncDirs(new File(srcDir, fileName), new File(dest, fileName));
		} else {
			if (srcDir.lastModified() != dest.lastModified()) {
				dest.delete();
				StreamUtility.copyFile(srcDir.getAbsolutePath(), dest.getAbsolutePath());
				dest.setLastModified(srcDir.lastModified());
				DebugLogger.D3(logname, "SyncDirs: " + dest.getAbsolutePath() + " rewritten");
			}
		}
	}

	/**
	 * The marker path comes from config through translatePath. The marker is deleted before the
	 * save folder is wiped, so one marker triggers one reset. A null activity only skips the
	 * toast.
	 */
	public static void checkFactoryReset(final IgoActivity activity) {
		String fileName = Config.getString("android", "factory_reset", Config.def_factory_reset);
		if (fileName != null) {
			File factoryResetFile = new File(Config.translatePath(fileName));
			// delete save folder
			if (factoryResetFile.exists()) {
				// show message
				if (activity != null) {
					// The toast is posted to the UI thread, so this method can run on a worker
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.factory_reset, Toast.LENGTH_LONG).show();
						}
					});
				}
				
				DebugLogger.D3(logname, "iGO factory reset by " + fileName);
				// delete reset file
				factoryResetFile.delete();
				StreamUtility.deleteRecursive(new File(Config.serverFolder + "save"));
			}
		}
	}

	/**
	 * The asset is always relisted (forced). When present, it is extracted and made executable
	 * with chmod 755, waiting for chmod to finish; otherwise a leftover copy is deleted. Every
	 * exception is logged, never thrown.
	 */
	public static void unpackDebugger(Resources res) {
		String gdbserverPath = Config.serverFolder + "gdbserver";
		File tmpFile = new File(gdbserverPath);
		try {
			if (DataInstaller.getCachedAssetListLength(res, "gdbserver", true) != 0) {
				DebugLogger.D3(logname, "creating " + "gdbserver");
				StreamUtility.unsplitAsset(res, "gdbserver", gdbserverPath);
				Process process = Runtime.getRuntime().exec(new String[]{"chmod", "755", gdbserverPath});
				process.waitFor();
			} else if (tmpFile.exists()) {
				DebugLogger.D3(logname, "deleting " + "gdbserver");
				tmpFile.delete();
			}
		} catch (Exception e) {
			DebugLogger.D2(logname, "unpackDebugger", e);
		}
	}
}
