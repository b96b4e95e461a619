package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.primo.PrimoActivityGooglePlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    @Test
    public void returningUserReachesTheMapWithTheEngineStarted() throws Exception {
        ActivityController<PrimoActivityGooglePlay> c = TestApp.startToMap();
        assertTrue(ServerRunner.isEngineRunning());
        assertEquals(1, Engine.calls("StartEngine").size());
        assertTrue(Engine.functors().contains("vietmap.getRevision"));
    }
}
