/*
 * Starts the app and its service, then checks the store's answers to engine calls: an item is
 * reported as unpaid, and a purchase request calls back sc_on_purchase_result with the item id and
 * false.
 */
package com.cyvotor.igo.javaclient.store;

import com.cyvotor.igo.javaclient.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IgoStoreTest {
    @Before
    public void setUp() {
        TestApp.fresh();
        TestApp.launch();
        TestApp.startService();
    }

    @Test
    public void storeAnswersUnpaid() {
        assertEquals(false, Engine.invoke("android.store.isPurchased", "map_vn"));
        Engine.invoke("android.store.purchase", "map_vn");
        assertArrayEquals(new Object[]{"map_vn", false}, Engine.calls("sc_on_purchase_result").get(0).args);
    }
}
