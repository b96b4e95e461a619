/*
 * Finds SD-card storage and its card IDs. It parses /proc/mounts and scores each mount by its
 * directory, device and filesystem type, then merges in the card-ID rows from SDCard.getCids by
 * device number or block name. getSDList runs these steps in order and returns the rows best score
 * first. getCIDs walks that order, filters the rows and collects the IDs in upper case.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.utils.StreamUtility;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class Mount {

	private static final String logname = "Mount";
	
	/**
	 * Returns null if /proc/mounts cannot be read. When find_all is false the loop stops at the
	 * first accepted row, which is the highest-scored one. The set is a TreeSet, so IDs still come
	 * back in string order.
	 */
	public static Set<String> getCIDs(boolean find_all)
	{
		Set<String> result = new TreeSet<String>();
		
		String mount_path = Config.getString("android","sd_mount_path","");
		List<String> exclude_mounts = Arrays.asList(Config.getString("android","sd_exclude_mounts","").replaceAll("\\s+", "").split(","));
		
		String mount_dir,cid_value,is_sd,fstype;
		Kartonok kn;
		try {
			kn = getSDList();
		} catch (IOException e) {
			DebugLogger.D1(logname, "getSDId():", e);
			return null;
		}
		for(Karton k: kn)
		{
			fstype = k.get("mount_fstype");
			// matches needs the whole string to match, so "ext." accepts ext2, ext3 or ext4 but
			// not a bare "ext".
			if(fstype == null || !(fstype.matches("vfat") || fstype.matches("ext.") || fstype.matches("sdfat")))
				continue;
			
			is_sd = k.get("is_sd");
			mount_dir = k.get("mount_dir");
			cid_value = k.get("cid_value");
			if(cid_value == null || cid_value.equals("") || mount_dir == null || is_sd == null)
				continue;
			
			DebugLogger.D5(logname, "found CID (is_sd="+is_sd+") on " + mount_dir + " CID=" + cid_value);
			
			// A configured mount path admits only that exact directory and overrides the exclusion
			// list, which applies only when no path is set.
			if(!mount_path.isEmpty() && !mount_dir.equals(mount_path))
				continue;
			else if(mount_path.isEmpty() && exclude_mounts.contains(mount_dir))
				continue;
			
			cid_value = cid_value.toUpperCase(Locale.ROOT);
			result.add(cid_value);
			
			DebugLogger.D5(logname, "Stored CID= "+cid_value);

			if(!find_all)
				break;
		}
		return result;
	}
	
	public static Kartonok getSDList() throws IOException 
	{
		Kartonok mounts = Mount.getMounts();

		// The earliest guess on being SD card or not.
		for(Karton k : mounts)
			Mount.guessIsSD(k);

		// Mount+CID merging
		Kartonok allCIDs = SDCard.getCids(); // all CIDS, including the mounted ones and the ones which are not mounted.
		mounts = Mount.mergeMountAndCid(mounts,allCIDs);


		int sdscore;
		for(Karton k : mounts) // mounts == the merged one.
		{
			sdscore  = 0;
			// Example: a mount score of 2 plus a CID score of 10 gives 12, which is stored as
			// 2147483660 padded with zeros.
			sdscore += Integer.parseInt(nvl(k.get("mount_sdscore"),"0"));
			sdscore += Integer.parseInt(nvl(k.get("cid_sdscore"),"0"));

			// Shifted to non-negative and zero-padded to 20 digits so the string sort puts the
			// scores, negative ones too, in numeric order.
			k.put("sdscore", String.format((Locale) null, "%020d", (long) sdscore - Integer.MIN_VALUE));
			
			// A positive CID score alone marks the row as SD, even when the total is negative:
			// mount -19 plus CID 10 gives -9 and still "yes".
			if(Integer.parseInt(nvl(k.get("cid_sdscore"),"0"))>0)
				k.put("is_sd", "yes");
			else if(sdscore<0)
				k.put("is_sd", "not");
			else
				k.put("is_sd", "yes");
		}
		// An ascending stable sort followed by a reverse puts the highest score first, and equal
		// scores end up in the opposite of their merged order.
		mounts.sort("sdscore");
		mounts.reverse();
		
		return mounts;
	}

	// Check if the given CID minor is greater than prev_cid_minor and not greater than mount_minor
	// parameters are in decimal format
	private static boolean isBetterCIDMatch(String mount_minor, String prev_cid_minor, String cid_minor)
	{
		try
		{
			int mount_minor_int = Integer.parseInt(mount_minor);
			int cid_minor_int = Integer.parseInt(cid_minor);
			int prev_cid_minor_int = Integer.parseInt(prev_cid_minor);

			return (prev_cid_minor_int < cid_minor_int && cid_minor_int <= mount_minor_int);
		}
		catch(NumberFormatException e)
		{
			DebugLogger.D2(logname, "Invalid minor number among these: mount_minor="+mount_minor+" prev_cid_minor="+prev_cid_minor+" cid_minor="+cid_minor);
			return false;
		}
	}
	
	private static Kartonok mergeMountAndCid(Kartonok mounts, Kartonok allCIDs)
	{
		// Vector.clone is shallow, so the Karton objects changed below are the same ones held in
		// mounts.
		Kartonok newmounts = (Kartonok)mounts.clone();
		allCIDs = (Kartonok)allCIDs.clone();
		String mount_dev;
		String mount_maj_min;
		String cid_maj_min;
		String cmp;
		int mountnum;

		// Pass1 = try to find by /dev/block/179:12, /dev/block/public:179,12, /dev/block/public:179:12, /dev/block/public:179-12
		// Pass2 = try to find by /dev/block/mmcblk1
		// Pass3 = try to find ANY partition that EXISTS (/dev/block/179: --> we don't know its minor number)
		for(int pass=1;pass<=3;++pass) 
		{
			// Each pass rescans every mount, so a later pass can overwrite a match made in an
			// earlier pass.
			mountnum = mounts.size();
			while(mountnum-->0)
			{
				mount_dev = mounts.get(mountnum).get("mount_dev");
				mount_maj_min = "/"+mounts.get(mountnum).get("mount_major") + ':' + mounts.get(mountnum).get("mount_minor");
				for(Karton cid : allCIDs)
				{
					cid_maj_min   = "/"+cid.get("cid_major") + ':' + cid.get("cid_minor");
					String cid_pub = "/public:" + cid.get("cid_major") + ',' + cid.get("cid_minor");
					String cid_pub2 = "/public:" + cid.get("cid_major") + ':' + cid.get("cid_minor");
					String cid_pub3 = "/public:" + cid.get("cid_major") + '-' + cid.get("cid_minor");
					// Pass 2 compares against the block name, such as "/mmcblk1", and pass 3
					// against the major number alone, such as "/179:".
					if(pass==2)
						cmp = "/"+cid.get("blockdir");
					else if(pass==3)
						cmp = "/"+cid.get("cid_major") + ':';
					else
						cmp = cid_maj_min;
					// The first CID in list order that matches wins for this mount in this pass,
					// and putAll copies every one of its fields, cid_sdscore included.
					if(mount_dev.endsWith(cmp)
							|| mount_dev.endsWith(cid_pub)
							|| mount_dev.endsWith(cid_pub2)
							|| mount_dev.endsWith(cid_pub3)
							|| mount_maj_min.equals(cmp))
					{
						newmounts.get(mountnum).putAll(cid);
						break;
					}
					// A pass-3 prefix hit updates only the ID fields, keeping the closest minor
					// that is not above the mount's own. The row needs a numeric cid_minor already
					// in place for the comparison to succeed.
					if (pass == 3 && mount_maj_min.contains(cmp) && cid.get("cid_value") != null) {
						Karton original_karton = newmounts.get(mountnum);

						if (isBetterCIDMatch(original_karton.get("mount_minor"), original_karton.get("cid_minor"), cid.get("cid_minor"))) {
							original_karton.put("cid_name",  cid.get("cid_name"));
							original_karton.put("cid_type",  cid.get("cid_type"));
							original_karton.put("cid_value", cid.get("cid_value"));
							original_karton.put("cid_path",  cid.get("cid_path"));
							original_karton.put("cid_minor",  cid.get("cid_minor"));
						}
					}
				}
			}
		}
		
		// Add all non-mount CID
		newmounts.addAll(allCIDs);
		
		// The list holds every mount row followed by every CID row, so a CID that was merged also
		// appears as a row of its own.
		return newmounts;
	}
	
	public static Kartonok getMounts() throws IOException 
	{
		// Each line gives the device, directory, filesystem type and options separated by
		// whitespace; lines with fewer than four fields are logged and dropped.
		String[] mounts = StreamUtility.readFile("/proc/mounts").split("(?s)\\n");
		Kartonok km = new Kartonok();
		String[] tmpA;

		for(String line : mounts)
		{
			tmpA = line.split("\\s+");
			Karton k = new Karton();

			if(tmpA.length<4)
				DebugLogger.D2(logname, "getMounts: unrecognised mount entry: "+line);
			else
			{
				k.put("mount_dev",    tmpA[0]); // Device stored in mount_dev
				k.put("mount_dir",    tmpA[1]); // Mount dir stored in mount_dir
				k.put("mount_fstype", tmpA[2]); // FS type
				k.put("mount_opt",    tmpA[3]); // options
				tmpA = getMajMin(tmpA[0]);
				k.put("mount_major",  tmpA[0]);
				k.put("mount_minor",  tmpA[1]);
				km.add(k);
				DebugLogger.D5(logname, " "+tmpA[0]+":"+tmpA[1]+" "+line);
			}
		}
		return km;
	}

	/**
	 * Example: /storage/sdcard1 as vfat on /dev/block/vold/179:65 scores 2, or 12 with
	 * lock_to_external_sd set, while /data as ext4 on a /dev device scores -9. A missing directory
	 * or filesystem type counts as system and costs 10 each.
	 */
	public static boolean guessIsSD(Karton k)
	{
		String data;
		// mount_dir
		boolean dir_sd = false;
		boolean dir_system = true;
		data = k.get("mount_dir");
		if (data != null)
		{
			dir_sd = data.matches(".*/(sd|xtern).*");
			dir_system = data.matches("(.*ntern.*)|/cache|/data|/system|.*usb.*");
		}

		// mount_dev
		boolean dev_dev = false;
		data = k.get("mount_dev");
		if (data != null)
			dev_dev = data.matches("/dev/.*");

		// mount_fstype
		boolean fstype_system = true;
		data = k.get("mount_fstype");
		if (data != null)
			fstype_system = data.matches("(root|tmp|dev|proc|sys|cgroup).*");

		int sdscore = 0;
		if (dir_sd)
			sdscore += Config.getBool("android", "lock_to_external_sd", false) ? 11 : 1;  // prefer SD card storage!
		if (dir_system)
			sdscore -= 10;
		if (dev_dev)
			sdscore += 1;
		if (fstype_system)
			sdscore -= 10;

		
		// 0=not certain, negative = not SDCard, positive= likely SDCard
		k.put("mount_sdscore",Integer.toString(sdscore));
		return sdscore > 0 ;
	}
	
	protected static String[] getMajMin(String dev)
	{
		String[] num = new String[2];
		num[0] = "n/a";
		num[1] = "n/a";
		// Both numbers are "n/a" when the device number cannot be resolved, which later stops any
		// number-based match.
		NNG.MajMinNumbers majMin = NNG.GetBlockDeviceMajMin(dev);
		if(majMin.valid)
		{
			num[0] = Integer.toString(majMin.major);
			num[1] = Integer.toString(majMin.minor);
		}
		return num;
	}
	
	private static String nvl(String str, String def)
	{
		return (str==null ? def : str);
	}
}
