/*
 * Checks that view intents carrying a contact postal address or a geo query reach the launcher
 * activity and become engine address searches. Addresses is a fake content provider that setUp
 * registers under the authority contacts.test. It answers each query with one row whose only cell
 * joins the first requested column name to the last path segment, so the expected strings show
 * which column was asked for. searched hands intents to the running activity and reads back every
 * search the engine has recorded since setup, so its result grows from one call to the next.
 */
package com.cyvotor.igo.javaclient.intentprocessers;

import android.content.*;
import android.database.*;
import android.net.Uri;

import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

import standin.Engine;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactAddressTest {
    private ActivityController<PrimoActivityGooglePlay> c;

    public static class Addresses extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // A URI whose path is /none gives an empty cursor, which is how a contact without an
            // address is modelled; any other path gives one row, such as data1:<address>.
            if (!uri.getPath().equals("/none")) cursor.addRow(new Object[]{columns[0] + ":" + uri.getLastPathSegment()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        TestApp.fresh();
        c = TestApp.startToMap();
        Robolectric.buildContentProvider(Addresses.class).create("contacts.test");
    }

    private static Intent view(String uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type);
    }

    private static Intent contact(String address, String kind) {
        // The address is encoded into a single path segment, and getLastPathSegment in the
        // provider decodes it, so spaces and commas survive the round trip.
        return view("content://contacts.test/" + Uri.encode(address), "vnd.android.cursor.item/" + kind);
    }

    private List<Object> searched(Intent... intents) {
        for (Intent i : intents) c.newIntent(i);
        return Engine.calls("android.search_address").stream().map(call -> call.args[0]).toList();
    }

    @Test
    public void eachKindOfContactIntentSearchesItsAddress() {
        Intent[] intents = {contact("12 Hang Bai", "postal-address_v2"), contact("5 Le Loi", "postal-address"),
                view("geo:0,0?q=1+Main+St%2C+Hue&z=10", null)};
        // Other apps reach the launcher through its manifest filters.
        for (Intent i : intents) assertEquals(PrimoActivityGooglePlay.class.getName(),
                c.get().getPackageManager().resolveActivity(i, 0).activityInfo.name);
        // The _v2 postal kind is read from column data1 and the older kind from data; in the geo
        // query, + decodes to a space and %2C to a comma, and the z parameter is dropped.
        assertEquals(Arrays.asList("data1:12 Hang Bai", "data:5 Le Loi", "1 Main St, Hue"), searched(intents));
    }

    @Test
    public void firstProcesserThatHandlesEndsTheSearch() {
        List<Intent> asked = new ArrayList<>();
        c.get().addIntentProcesser(new IIntentProcesser() {
            public boolean matchesIntent(Intent intent) { return true; }
            public boolean processIntent(Intent intent) { return asked.add(intent); }
        });
        List<Intent> unhandled = Arrays.asList(contact("none", "postal-address_v2"), view("geo:0,0?q=+", null),
                contact("x", "phone_v2"), new Intent(Intent.ACTION_EDIT, Uri.parse("geo:0,0?q=Vinh")));
        // The catch-all processor was added last, so an intent that a built-in processor handles
        // never reaches it; this search puts Hue in the recorded list.
        searched(view("geo:0,0?q=Hue", null));
        // None of the four starts a search: a contact with no row, a blank query, a phone kind and
        // a non-view action all fall through to the catch-all processor, which records each one in
        // order.
        assertEquals(Arrays.asList("Hue"), searched(unhandled.toArray(new Intent[0])));
        assertEquals(unhandled, asked);
    }
}
