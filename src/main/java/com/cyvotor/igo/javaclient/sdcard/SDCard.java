/*
 * Lists the block devices under /sys/block and /sys/dev/block and reads each one's major:minor
 * number. Where a device/cid file is found, it also reads the card ID, name and type and sets a
 * card-ID score of 10. A second pass gives each entry without an ID the ID of the nearest
 * lower-minor entry on the same major that read its own.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SDCard  {

	private static final String logname = "SDCard";
	
	public static Kartonok getCids()
	{
		Kartonok kn = new Kartonok();
		Pattern filter = Pattern.compile(".*");
		String[] file = StreamUtility.getFileList("/sys/block/", filter);
		String[] file2 = StreamUtility.getFileList("/sys/dev/block/", filter);
		List<String> fileA = new ArrayList<String>();
		fileA.addAll(Arrays.asList(file));
		fileA.addAll(Arrays.asList(file2));
		String major,minor,devdir,devnumpath,tmp,devname,devtype;
		
		for(String p : fileA)
		{
			devdir  = "/sys/block/"+p+"/dev";
			devnumpath = devdir;
			// Entries listed under /sys/dev/block have no /sys/block/<name>/dev file, so the
			// second directory is tried instead.
			if(!new File(devnumpath).exists())
			{
				devdir  = "/sys/dev/block/"+p+"/dev";
				devnumpath = devdir;
			}
			try {
				tmp = StreamUtility.readFile(devnumpath).trim();
				// A dev file holding "179:65" gives major "179" and minor "65", and a failed read
				// sets both to "0".
				major = tmp.replaceAll(":.*", "");
				minor = tmp.replaceAll(".*:","");
			} catch (IOException e) {
				major = minor = "0";
				DebugLogger.D2(logname, "device/major:minor", e);
			}
			// The cid file is looked up in three places in order: by device number, then by block
			// name, then in the parent of the numbered entry.
			devdir = "/sys/dev/block/"+major+":"+minor+"/device";
			devnumpath = devdir + "/cid";

			if(!new File(devnumpath).exists())
			{
				devdir  = "/sys/block/"+p+"/device";
				devnumpath = devdir + "/cid";
			}
			if(!new File(devnumpath).exists())
			{
				devdir  = "/sys/dev/block/"+major+":"+minor+"/../device";
				devnumpath = devdir + "/cid";
			}
			Karton k = new Karton();

			// Build kartons here
			k.put("blockdir",   p);
			k.put("cid_major",  major);
			k.put("cid_minor",  minor);
		
			if(new File(devnumpath).exists())
			{	
				devname = devdir + "/name";
				devtype = devdir + "/type";

				k.put("cid_path",  devnumpath);
				try {
					k.put("cid_name",  StreamUtility.readFile(devname).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/name", e);
				}
				try {
					k.put("cid_type",  StreamUtility.readFile(devtype).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/type", e);
				}
				try {
					k.put("cid_value", StreamUtility.readFile(devnumpath).trim());
				} catch (IOException e) {
					DebugLogger.D2(logname, "device/cid", e);
				}
				// Only entries whose own cid file exists get this score; IDs copied in the next
				// loop do not add it.
				k.put("cid_sdscore",  "10");
			}
			kn.add(k);
		}
		
		// PrefixSearching
		for(Karton k : kn)
		{
			// Example: mmcblk1p1 at 179:65 with no ID takes the ID of 179:64. Entries marked
			// cid_copied are never used as a source, so IDs are not passed on second-hand.
			if(k.get("cid_value")==null)
			{
				int sub_minor = -1; // selected
				int candidate;
				Karton sub = null; // selected
				int minor_num = Integer.parseInt(k.get("cid_minor"));
				int major_num = Integer.parseInt(k.get("cid_major"));
				for(Karton k2 : kn)
				{
					candidate = Integer.parseInt(k2.get("cid_minor"));
					if(major_num == Integer.parseInt(k2.get("cid_major")) // same MajMin, has to be on the same device
							&& minor_num > candidate // certainly partition, has to be a subdevice
							&& k2.get("cid_value")!=null // we can copy
							&& k2.get("cid_copied")==null // not copied
							&& (sub==null || sub_minor <candidate) // select the nearest candidate to minor
							)
					{
						sub = k2;
						sub_minor = candidate;
					}
				}
				if(sub!=null)
				{
					k.put("cid_value", sub.get("cid_value"));
					if(k.get("cid_name")==null)
						k.put("cid_name", sub.get("cid_name"));
					if(k.get("cid_type")==null)
						k.put("cid_type", sub.get("cid_type"));
					if(k.get("cid_path")==null)
						k.put("cid_path", sub.get("cid_path"));
					k.put("cid_copied","true");
				}
			}
		}
		
		return kn;
	}
}
