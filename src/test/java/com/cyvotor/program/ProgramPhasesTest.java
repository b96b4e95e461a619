package com.cyvotor.program;

import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.program.ProgramPhases.Phase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProgramPhasesTest {
    /**
     * Synchronized because in the first test the tasks run on the engine thread while the test
     * thread reads the list.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    private Runnable log(String name) {
        return () -> ran.add(name);
    }

    private static void sync(int code) {
        Engine.invoke("android.program_phases.sync", code);
    }

    @Test
    public void engineSyncRunsEachPhasesTasksInOrderUntilItStops() {
        ProgramPhases p = ProgramPhases.getInstance();
        p.waitForPhase(Phase.UI_READY, false, 200, log("ui200"));
        p.waitForPhase(Phase.RUNNING, false, log("running"));
        // This is queued after ui200 yet expected to run before it, so within one phase the number
        // decides the order, not the queueing order.
        p.waitForPhase(Phase.UI_READY, false, 10, log("ui10"));
        p.waitForPhase(Phase.INTROSCREEN, false, log("intro"));
        NNG.reInit();
        ServerRunner.startServerAfterMediaScan(false);
        TestApp.idleUntil(() -> ran.contains("running"));
        assertEquals(Arrays.asList("intro", "ui10", "ui200", "running"), ran);
        ServerRunner.stopEngine();
        assertEquals(Phase.NOT_STARTED, ProgramPhases.getInstance().getPhase());
    }

    @Test
    public void reachedPhasesRepeatingTasksAndUnknownCodes() {
        ProgramPhases p = ProgramPhases.getInstance();
        p.waitForPhase(Phase.STARTUP, true, log("always"));
        p.waitForPhase(Phase.STARTUP, false, log("once"));
        sync(Phase.STARTUP.getCode());
        // A second sync of the same phase reruns the repeating task only.
        sync(Phase.STARTUP.getCode());
        assertEquals(Arrays.asList("always", "once", "always"), ran);
        p.waitForPhase(Phase.CONFIG_READY, true, log("reached"));
        sync(Phase.CONFIG_READY.getCode());
        assertEquals(Arrays.asList("always", "once", "always", "reached", "reached"), ran);
        // A code no phase has leaves the current phase unchanged.
        sync(33);
        assertEquals(Phase.CONFIG_READY, p.getPhase());
    }
}
