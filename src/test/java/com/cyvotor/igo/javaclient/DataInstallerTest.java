/*
 * Exercises the data installer and the config reader against real files under the configured
 * server folder and sd card directory. The first two tests drive the whole install through
 * onPermissionsGranted and check what it leaves behind: old fonts removed, saves wiped when a
 * factory-reset marker exists, packaged files unpacked, symbolic links created and content copied.
 * The other tests call the helpers directly. Config.reload merges the packaged settings with the
 * server-folder sys.txt on top, so a test that writes sys.txt reloads before reading Config.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DataInstallerTest {
    private Application app;
    private Resources res;
    private String server;

    @Before
    public void setUp() {
        app = TestApp.fresh();
        res = app.getResources();
        // Paths below are built by plain concatenation, such as server + "sys.txt", so
        // serverFolder already ends with a separator.
        server = Config.serverFolder;
    }

    private static File write(String path, String text) throws IOException {
        File f = new File(path);
        // Missing parent folders are created so that nested paths like save/route.sav can be
        // written in one call.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    private static String read(File f) throws IOException {
        // The bytes are decoded with the platform default charset, which is enough for the ASCII
        // text these tests write.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void firstInstallLinksCopiesAndUnpacksTheDataAndResetsTheSaves() throws Exception {
        TestApp.licensedDevice();
        PrimoActivityGooglePlay activity = Robolectric.buildActivity(PrimoActivityGooglePlay.class).create().get();
        write(server + "tahoma.ttf", "old");
        write(server + "tahomabd.ttf", "old");
        write(server + "save/route.sav", "saved");
        // An empty factory_reset marker on the sd card is enough to trigger a reset. The test
        // expects the marker itself to be deleted and a toast to be shown.
        write(Config.sdcardDir + "factory_reset", "");

        // Granting permissions is what starts the install. The activity is created first so the
        // reset toast has somewhere to appear and its finishing state can be checked.
        app.onPermissionsGranted();

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.factory_reset), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(server + "save").exists());
        assertFalse(new File(Config.sdcardDir + "factory_reset").exists());
        assertFalse(new File(server + "tahoma.ttf").exists());
        assertFalse(new File(server + "tahomabd.ttf").exists());
        assertTrue(read(new File(server + "sys.txt")).contains("[folders]"));
        for (String raw : new String[] {"icudt64l.dat", "kuka_logger.txt", "monkey.txt"}) {
            assertTrue(raw, new File(server + raw).isFile());
        }
        // Each pair holds a link name under the server folder and its target under the sd card
        // directory. An empty target means the link points at the sd card directory itself.
        String[][] links = {{"android_linked_root", ""}, {"content", "content"}, {"license", "license"},
                {"debug", "debug"}, {"ux", "ux"}};
        for (String[] l : links) {
            assertEquals(Paths.get(Config.sdcardDir + l[1]), Files.readSymbolicLink(Paths.get(server + l[0])));
        }
        assertTrue(new File(server + "content/lang/English.lang").length() > 0);
        assertTrue(new File(server + "content/voice/English.voice").length() > 0);
    }

    @Test
    public void onlyANewVersionOrAnEmptyFilteredFileForcesTheRebuild() throws Exception {
        TestApp.licensedDevice();
        app.onPermissionsGranted();
        File bold = write(server + "tahomabd.ttf", "stale");
        // A second grant with no version change keeps the stale bold font, which shows that no
        // rebuild ran.
        app.onPermissionsGranted();
        assertTrue(bold.exists());

        // An empty sys.txt counts as a zero-size filtered file and forces the rebuild, which
        // deletes the font again and writes sys.txt anew.
        write(server + "sys.txt", "");
        app.onPermissionsGranted();
        assertFalse(bold.exists());
        assertTrue(new File(server + "sys.txt").length() > 0);

        File voice = new File(Config.sdcardDir + "content/voice/English.voice");
        voice.delete();
        // Even with false, a direct RebuildDataDir call restores the deleted voice file on the sd
        // card.
        DataInstaller.RebuildDataDir(res, false);
        assertTrue(voice.exists());

        // With extlist_voice=.none the rebuild rejects the voice folder, and the ImproperContent
        // message is that folder's full path. The reload is needed so Config sees the new file.
        write(server + "sys.txt", "[folders]\nextlist_voice=.none\n");
        Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
        try {
            DataInstaller.RebuildDataDir(res, false);
            fail();
        } catch (NNG.ImproperContent e) {
            assertEquals(server + "content/voice", e.getMessage());
        }
    }

    @Test
    public void configReadsSectionsQuotesCommentsBoolsAndNumbersWithTheServerCopyOnTop() throws Exception {
        // The first two lines are commented out by ; and #, so show_background_notification keeps
        // the value from the packaged file. The spaces inside [ android ] are trimmed, the quoted
        // factory_reset value keeps its inner spaces, and both on and YES read as true.
        write(server + "sys.txt", "; [android]\n# show_background_notification=0\n[ android ]\nfullscreen = on\n"
                + "factory_reset=\" %SDCARD%reset \"\n[gps]\naccuracy_workaround=YES\nlocation_nmea=maybe\n"
                + "[sound]\nnavigation_audio_stream=x5\naudio_mode=0x2\n");
        Config.reload(Config.SOURCE_PACKAGED | Config.SOURCE_SERVER_FOLDER);
        assertTrue(Config.fullscreen);
        assertEquals(" %SDCARD%reset ", Config.getString("android", "factory_reset", null));
        assertTrue(Config.getBool("android", "show_background_notification", false));
        assertTrue(Config.accuracy_workaround);
        // With location_nmea=maybe the typed field stays true, while getBool with a false default
        // returns false.
        assertTrue(Config.location_nmea);
        assertFalse(Config.getBool("gps", "location_nmea", false));
        // Because x5 is not a number, navigation_audio_stream keeps 3. The value 0x2 is read as
        // hex 2, and android_muting_device, which this file does not set, also reads 2.
        assertEquals(3, Config.navigation_audio_stream);
        assertEquals(2, Config.getInt("sound", "audio_mode", 0));
        assertEquals(2, Config.getInt("sound", "android_muting_device", 0));
        assertEquals(Config.sdcardDir + "x" + Config.serverFolder, Config.translatePath("%SDCARD%x%SERVER%"));

        // Reloading from the packaged source alone drops the server copy, so fullscreen goes back
        // to false.
        Config.reload(Config.SOURCE_PACKAGED);
        assertFalse(Config.fullscreen);
    }

    @Test
    public void syncDirsAddsRewritesChangedAndRemovesMissing() throws Exception {
        File src = new File(server + "src"), dest = new File(server + "dest");
        File a = write(src + "/a.txt", "A");
        File b = write(src + "/sub/b.txt", "B");
        // The destination copy is set 5000 ms older than its source, so the sync must rewrite it.
        // old.txt and gone/ have no source and must be removed.
        write(dest + "/a.txt", "stale").setLastModified(a.lastModified() - 5000);
        write(dest + "/old.txt", "x");
        write(dest + "/gone/c.txt", "x");

        DataInstaller.SyncDirs(src, dest);
        assertEquals("A", read(new File(dest, "a.txt")));
        assertEquals("B", read(new File(dest, "sub/b.txt")));
        // The copy carries the source file's modification time.
        assertEquals(b.lastModified(), new File(dest, "sub/b.txt").lastModified());
        assertFalse(new File(dest, "old.txt").exists());
        assertFalse(new File(dest, "gone").exists());

        // Making the source 5000 ms newer makes the second sync copy A2 over the earlier copy.
        write(a.getPath(), "A2").setLastModified(a.lastModified() + 5000);
        DataInstaller.SyncDirs(src, dest);
        assertEquals("A2", read(new File(dest, "a.txt")));
    }

    @Test
    public void hasZeroSizeFileLooksAtFilteredNamesAndEverythingBelowThem() throws Exception {
        File dir = new File(server + "z");
        // Only names in the filter are examined, so the empty other.txt is ignored. An empty file
        // anywhere below the filtered data folder counts, and a folder that does not exist gives
        // false.
        String[] filter = {"sys.txt", "data"};
        write(dir + "/sys.txt", "x");
        write(dir + "/other.txt", "");
        assertFalse(DataInstaller.hasZeroSizeFile(dir, filter, false));
        write(dir + "/data/deep/e.bin", "");
        assertTrue(DataInstaller.hasZeroSizeFile(dir, filter, false));
        assertFalse(DataInstaller.hasZeroSizeFile(new File(server + "missing"), filter, false));
    }

    @Test
    public void softlinksAreRealAndSkippedForAMissingTargetUnlessForced() throws Exception {
        File target = new File(server + "t");
        // With a missing target and force false, the call still returns true but creates no link.
        // NOFOLLOW_LINKS tests the link itself rather than its target.
        assertTrue(DataInstaller.recreateSoftlink(target.getPath(), "lnk", false));
        assertFalse(Files.exists(Paths.get(server + "lnk"), java.nio.file.LinkOption.NOFOLLOW_LINKS));

        target.mkdirs();
        assertTrue(DataInstaller.recreateSoftlink(target.getPath(), "lnk", true));
        assertEquals(target.toPath(), Files.readSymbolicLink(Paths.get(server + "lnk")));
        assertTrue(DataInstaller.checkLink("lnk"));
        // Without force, the existing link stays pointed at t even though a different target is
        // passed.
        assertTrue(DataInstaller.recreateSoftlink(server, "lnk", false));
        assertEquals(target.toPath(), Files.readSymbolicLink(Paths.get(server + "lnk")));
        target.delete();
        // checkLink returns false once the link's target directory has been deleted.
        assertFalse(DataInstaller.checkLink("lnk"));
    }

    @Test
    public void libDirAndFactoryResetActOnlyWhenAsked() throws Exception {
        File lib = write(server + "libigo_jni.so", "old");
        // RebuildLibDir deletes the old library only when its second argument is true.
        DataInstaller.RebuildLibDir(res, false);
        assertTrue(lib.exists());
        DataInstaller.RebuildLibDir(res, true);
        assertFalse(lib.exists());

        File save = write(server + "save/route.sav", "saved");
        // With no marker file the reset leaves the saves alone. With null passed, no toast is
        // shown, as the zero toast count confirms.
        DataInstaller.checkFactoryReset(null);
        assertTrue(save.exists());
        write(Config.sdcardDir + "factory_reset", "");
        DataInstaller.checkFactoryReset(null);
        assertFalse(save.exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
