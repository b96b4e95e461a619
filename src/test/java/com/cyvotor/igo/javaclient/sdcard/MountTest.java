/*
 * Checks how Mount joins the mount table with block-device rows, scores each entry and picks card
 * ids; the rows are held as Kartonok lists of Karton maps. One test reads the real /sys and /proc
 * of the machine it runs on. Another swaps in fixed mount and cid tables through Robolectric
 * shadows and rewrites the [android] settings in sys.txt between calls. rows builds those tables
 * from space-separated text.
 */
package com.cyvotor.igo.javaclient.sdcard;

import com.cyvotor.igo.javaclient.TestApp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MountTest {
    @Implements(Mount.class)
    public static class BuiltMounts {
        @Implementation
        protected static Kartonok getMounts() {
            return rows("mount_dev mount_dir mount_fstype mount_major mount_minor",
                    "/dev/block/vold/public:179,65 /mnt/m vfat n/a n/a", "/dev/block/mmcblk0p12 /data ext4 n/a n/a",
                    "rootfs /system rootfs 253 0", "/dev/block/vold/179:129 /storage/sdcard1 sdfat n/a n/a", "/dev/block/sda1 /mnt/usb ntfs n/a n/a");
        }
    }

    @Implements(SDCard.class)
    public static class BuiltCids {
        @Implementation
        protected static Kartonok getCids() {
            return rows("blockdir cid_major cid_minor cid_value cid_sdscore", "mmcblk1p1 179 65 sd1 10", "mmcblk0p12 179 12 emmc 0",
                    "dm-0 253 0 dm 10", "mmcblk2p1 179 129 sd2 10", "sda1 8 1 usb 10", "mmcblk3 179 192 lone 10");
        }
    }

    /**
     * The first string names the keys, and each later string gives one row's values in the same
     * order; a row needs at least as many fields as there are keys.
     */
    private static Kartonok rows(String keys, String... rows) {
        Kartonok kn = new Kartonok();
        for (String row : rows) {
            String[] k = keys.split(" "), v = row.split(" ");
            kn.add(new Karton());
            for (int i = 0; i < k.length; i++) kn.lastElement().put(k[i], v[i]);
        }
        return kn;
    }

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * Returns the file's trimmed contents, or null when the file can't be read.
     */
    private static String read(String path) {
        try {
            return Files.readString(Path.of(path)).trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static String majMin(String dev) {
        return String.join(":", Mount.getMajMin(dev));
    }

    private static List<Integer> scores() throws Exception {
        List<Integer> s = new ArrayList<>();
        // A missing score counts as 0, so rows that have only mount data or only cid data still
        // get a total.
        for (Karton k : Mount.getSDList()) s.add(Integer.parseInt(k.getOrDefault("mount_sdscore", "0")) + Integer.parseInt(k.getOrDefault("cid_sdscore", "0")));
        return s;
    }

    @Test
    public void cidsAndMountsOfThisMachine() throws Exception {
        Set<String> cidFiles = new HashSet<>();
        for (String dir : new String[]{"/sys/block/", "/sys/dev/block/"}) {
            for (String name : new File(dir).list()) {
                // Any block device that also has a /dev node must give the same major:minor that
                // sysfs lists for it.
                if (new File("/dev/" + name).exists()) assertEquals(read(dir + name + "/dev"), majMin("/dev/" + name));
                // Both places where a cid file may sit are tried; a missing file adds the text
                // NULL to the set.
                for (String cid : new String[]{"/device/cid", "/../device/cid"}) cidFiles.add(String.valueOf(read(dir + name + cid)).toUpperCase());
            }
        }
        Set<String> all = Mount.getCIDs(true), one = Mount.getCIDs(false);
        // Every cid returned comes from a cid file, and the single-card answer is taken from the
        // full set. That answer holds one id exactly when there are any ids at all.
        assertTrue(cidFiles.containsAll(all) && all.containsAll(one) && one.size() == Math.min(1, all.size()));
        List<Karton> mounts = new ArrayList<>(Mount.getSDList());
        // Rows without a mount_dir are cid rows that matched no mount; the remaining rows match
        // the lines of /proc/mounts one for one.
        mounts.removeIf(k -> k.get("mount_dir") == null);
        assertEquals(read("/proc/mounts").lines().count(), mounts.size());
        for (Karton k : mounts) {
            String numbers = k.get("mount_major") + ":" + k.get("mount_minor");
            if (new File("/sys/dev/block/" + numbers).exists()) assertEquals(numbers, k.get("cid_major") + ":" + k.get("cid_minor"));
        }
        List<Integer> sorted = scores();
        sorted.sort(Collections.reverseOrder());
        // The list comes back sorted by total score, highest first.
        assertEquals(sorted, scores());
        // /dev/null gives 1:3, while a file that is not a device and a missing path both give
        // n/a:n/a.
        assertEquals("1:3 n/a:n/a n/a:n/a", majMin("/dev/null") + " " + majMin("/proc/mounts") + " " + majMin("/dev/none"));
    }

    /**
     * Writes the given lines under an [android] section of sys.txt, reloads the config and asks
     * Mount for card ids.
     */
    private static Set<String> cids(String settings, boolean all) throws Exception {
        String folder = com.cyvotor.igo.javaclient.Config.serverFolder;
        Files.createDirectories(Path.of(folder));
        Files.writeString(Path.of(folder, "sys.txt"), "[android]\n" + settings);
        com.cyvotor.igo.javaclient.Config.reload(3);
        return Mount.getCIDs(all);
    }

    @Test
    @Config(shadows = {BuiltMounts.class, BuiltCids.class})
    public void builtMountsMergeScoreAndFilter() throws Exception {
        // Eleven rows come back in all, sorted by total score, highest first.
        assertEquals(Arrays.asList(12, 11, 10, 10, 10, 10, 10, 1, 0, -9, -10), scores());
        Map<String, String> found = new HashMap<>();
        for (Karton k : Mount.getSDList()) found.put(k.get("mount_dir"), k.get("cid_value") + " " + k.get("is_sd"));
        found.remove(null);
        // The vold names carry the device numbers: public:179,65 picks up sd1's 179 65 and 179:129
        // picks up sd2's. /data and /mnt/usb get the rows named after their device nodes, rootfs
        // gets the row for its listed 253 0, and only /data is marked as not an SD card.
        assertEquals(Map.of("/mnt/m", "sd1 yes", "/data", "emmc not", "/system", "dm yes", "/storage/sdcard1", "sd2 yes", "/mnt/usb", "usb yes"), found);
        // With no settings, the all-ids answer is SD1, EMMC and SD2 in upper case, and the
        // single-card answer is SD2.
        assertEquals(Set.of("SD1", "EMMC", "SD2"), cids("", true));
        assertEquals(Set.of("SD2"), cids("", false));
        // Naming /data as the SD mount path leaves EMMC as the only id, even though /data is also
        // excluded.
        assertEquals(Set.of("EMMC"), cids("sd_mount_path=/data\nsd_exclude_mounts=/data\n", true));
        // Spaces around the comma-separated exclusions are ignored; excluding the sdcard1 mount
        // and /data leaves only SD1.
        assertEquals(Set.of("SD1"), cids("sd_exclude_mounts= /storage/sdcard1 , /data\n", true));
    }

    @Test
    public void kartonokSortReverseAndPivot() {
        // Sorting by n and then reversing gives c, b, a; after c is removed and the list is
        // reversed again, the table holds a 1 and then b 2.
        Kartonok kn = rows("n v", "b 2", "c 3", "a 1");
        kn.sort("n");
        kn.reverse();
        assertEquals(rows("n v", "c 3", "b 2", "a 1"), kn);
        kn.remove(0);
        kn.reverse();
        // pivot turns each named column into a row under the new keys: column n gives x=a, y=b,
        // and column v gives x=1, y=2.
        assertEquals(rows("x y", "a b", "1 2"), kn.pivot(new String[]{"n", "v"}, new String[]{"x", "y"}));
    }
}
