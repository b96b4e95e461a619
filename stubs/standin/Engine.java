/*
 * STAND-IN for the native navigation engine (libigo_jni, BuildConfig.libName), which cannot be had
 * here. It renders nothing. It records every call the Java side makes into the engine, answers the
 * few questions the Java side asks, and once started it runs on an NNGThread as the engine does:
 * it checks the app's revision through vietmap.getRevision / vietmap.setMatchValue and syncs the
 * program phases in order through android.program_phases.sync. invoke() calls any registered
 * functor by name, the way the engine does. ShadowNNG and ShadowAndroidGo hand it the natives.
 */
package standin;

import com.cyvotor.igo.javaclient.NNGThread;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.program.ProgramPhases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Engine {
    /** The revision of the app this engine build belongs to. */
    public static final String REVISION = "281488";
    private static final long MAIN_LOOP = 1;

    /** One call that reached the engine: its kind (callIgo, callUI, invoke or engine) and name. */
    public static final class Call {
        public final String kind;
        public final String name;
        public final Object[] args;

        Call(String kind, String name, Object[] args) {
            this.kind = kind;
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            return kind + " " + name + " " + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Set<String> functors = new LinkedHashSet<>();
    private static boolean loaded;
    private static boolean running;
    private static boolean introEnded;
    private static NNGThread thread;

    /** Forgets everything, as a fresh process would. */
    public static synchronized void reset() {
        calls.clear();
        functors.clear();
        loaded = running = introEnded = false;
        thread = null;
        // Ends an engine thread left waiting by an earlier run.
        Engine.class.notifyAll();
    }

    static synchronized void record(String kind, String name, Object... args) {
        calls.add(new Call(kind, name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of that name, oldest first. */
    public static synchronized List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.name.equals(name)) {
                found.add(c);
            }
        }
        return found;
    }

    public static synchronized Set<String> functors() {
        return new LinkedHashSet<>(functors);
    }

    static synchronized void registered(String name) {
        functors.add(name);
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    /** Calls the functor registered under name with args, as the engine does. */
    public static Object invoke(String name, Object... args) {
        record("invoke", name, args);
        return AndroidGo.callFunctor(name, args);
    }

    static synchronized boolean init(String serverFolder, int[] intParams) {
        record("engine", "Init", serverFolder, intParams.clone());
        loaded = true;
        return true;
    }

    static synchronized boolean start() {
        record("engine", "StartEngine");
        if (!loaded) {
            return false;
        }
        running = true;
        thread = new NNGThread(0);
        thread.setName("iGO engine");
        thread.start(MAIN_LOOP);
        return true;
    }

    static void stop() {
        NNGThread t;
        synchronized (Engine.class) {
            record("engine", "StopEngine");
            running = false;
            t = thread;
            Engine.class.notifyAll();
        }
        if (t != null && !"iGO engine".equals(Thread.currentThread().getName())) {
            t.join(2000);
        }
    }

    static synchronized boolean isIntroEnded() {
        return introEnded;
    }

    /** The engine's callbacks that NNGThread runs; MAIN_LOOP is the engine's own thread. */
    static void callFunctor(long callback) {
        record("engine", "callFunctor", callback);
        if (callback != MAIN_LOOP) {
            return;
        }
        for (ProgramPhases.Phase phase : ProgramPhases.Phase.values()) {
            if (phase == ProgramPhases.Phase.NOT_STARTED || phase.getCode() > ProgramPhases.Phase.RUNNING.getCode()) {
                continue;
            }
            synchronized (Engine.class) {
                if (!running) {
                    return;
                }
                if (phase == ProgramPhases.Phase.INTROSCREEN) {
                    // Nothing is drawn, so the intro is over as soon as it starts.
                    introEnded = true;
                }
            }
            if (phase == ProgramPhases.Phase.UI_READY && functors().contains("vietmap.getRevision")) {
                invoke("vietmap.setMatchValue", REVISION.equals(invoke("vietmap.getRevision")));
            }
            invoke("android.program_phases.sync", phase.getCode());
        }
        synchronized (Engine.class) {
            while (running) {
                try {
                    Engine.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
