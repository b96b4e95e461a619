/*
 * Tests the registry through which the Engine calls Java methods by name. Creating the service
 * registers its functors, covering phone number, phase sync, broadcast events and a purchase
 * answered through callUI. registerFunctor binds a name to a method of any object by its method
 * name. The engine's arguments are converted to the method's parameter types, and null is the
 * answer when no overload fits, the method throws or the name is unknown.
 */
package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.TestApp;
import com.cyvotor.igo.primo.PrimoServiceGooglePlay;
import com.cyvotor.program.ProgramPhases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.Engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidGoTest {

    @Before
    public void setUp() {
        TestApp.fresh();
    }

    /**
     * A private method, an overload that differs only in argument count, and a method that throws
     * cover the registry's cases.
     */
    private static class Target {
        String got;

        private void set(int n, boolean on, String text) {
            got = n + " " + on + " " + text;
        }

        int sum(int a) {
            return a;
        }

        int sum(int a, int b) {
            return a + b;
        }

        void fail() {
            throw new IllegalStateException("fails");
        }
    }

    @Test
    public void engineCallsTheServicesFunctorsByName() {
        TestApp.storeLogin("0912345678", "token-1");
        // Creating the service is enough to register the functors used below.
        Robolectric.buildService(PrimoServiceGooglePlay.class).create();
        assertEquals("0912345678", Engine.invoke("vietmap.getPhoneNumber"));
        Engine.invoke("android.program_phases.sync", 35);
        assertEquals(ProgramPhases.Phase.INTROSCREEN, ProgramPhases.getInstance().getPhase());
        Engine.invoke("android.igo_event", "arrived");
        List<android.content.Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("arrived", sent.get(sent.size() - 1).getStringExtra("event"));
        Engine.invoke("android.store.purchase", "maps");
        List<Engine.Call> ui = Engine.calls("sc_on_purchase_result");
        assertEquals("callUI", ui.get(0).kind);
        // The purchase result comes back as a callUI call with the product and false.
        assertEquals(Arrays.asList("maps", false), Arrays.asList(ui.get(0).args));
    }

    @Test
    public void argumentsAreConvertedAndFailedCallsAnswerNull() {
        Target t = new Target();
        AndroidGo go = AndroidGo.getInstance();
        for (String name : new String[] {"set", "sum", "fail", "none"}) {
            // "none" names no method of Target, so no functor is registered under it (checked at
            // the end).
            go.registerFunctor("t." + name, t, name);
        }
        Engine.invoke("t.set", true, 0, 7);
        // Converted per parameter: true becomes 1, 0 becomes false, and 7 becomes the text "7".
        assertEquals("1 false 7", t.got);
        assertEquals(3, Engine.invoke("t.sum", 3));
        // A long argument is narrowed to int, and the two-argument overload is picked.
        assertEquals(5, Engine.invoke("t.sum", 2L, 3));
        // No overload takes three arguments, so the answer is null.
        assertNull(Engine.invoke("t.sum", 1, 2, 3));
        assertNull(Engine.invoke("t.fail"));
        assertNull(Engine.invoke("t.unknown"));
        assertFalse(Engine.functors().contains("t.none"));
    }
}
