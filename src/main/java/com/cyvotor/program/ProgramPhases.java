package com.cyvotor.program;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the program phase reported through the android.program_phases.sync functor. It runs the
 * tasks queued for each phase.
 */
public class ProgramPhases {

    private static class Task implements Comparable<Task> {

        public Runnable task;

        public int order;

        /**
         * Kept after its phase fires, so the task runs again each time that phase is synced.
         */
        public final boolean callAlways;

        public Task(Runnable task, int order, boolean callAlways) {
            this.task = task;
            this.order = order;
            this.callAlways = callAlways;
        }

        @Override
        public int compareTo(final Task other) {
            // Ascending order, so lower values run first; for example, 10 runs before 100.
            return this.order - other.order;
        }

    }

    private class NNGInterface {

        public NNGInterface() {
            AndroidGo.getInstance().registerFunctor("android.program_phases.sync", this, "syncPhase");
        }

        public void syncPhase(int phaseCode) {
            try {
                ProgramPhases.this.syncPhase(Phase.fromCode(phaseCode));
            } catch (RuntimeException e) {
                DebugLogger.D1("ProgramPhases", "Exception while synchronizing phase.", e);
            }
        }

    }

    /**
     * Codes rise as the program progresses. waitForPhase compares codes, so a later phase counts
     * as having passed every earlier one.
     */
    public enum Phase {
        NOT_STARTED(0),
        PREINIT(10),
        FILESYSINIT(20),
        CONFIG_READY(30),
        INTROSCREEN(35),
        STARTUP(40),
        LANGUAGE_READY(50),
        CONTENT_READY(60),
        PREPARE_FOR_UI(70),
        UI_READY(80),
        RUNNING(90),
        CLOSE_SIGNAL(100),
        NO_MORE_INPUT(110);

        private final int mCode;

        private Phase(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        public static Phase fromCode(final int code) {
            for(final Phase phase : Phase.values()) {
                if (phase.mCode == code) {
                    return phase;
                }
            }
            throw new RuntimeException(String.format("No phase exists for code: %d", code));
        }
    }

    public static synchronized ProgramPhases getInstance() {
        if (sInstance == null) {
            sInstance = new ProgramPhases();

            ServerRunner.addEngineStoppedCallback(new Runnable() {
                @Override
                public void run() {
                    // After the engine stops, the next getInstance builds a fresh instance at
                    // NOT_STARTED with no tasks.
                    sInstance = null;
                }
            });
        }
        return sInstance;
    }

    public synchronized Phase getPhase() {
        return mPhase;
    }

    /**
     * Wait for the given phase and call, unless phase already reached. If so, call
     * now. Order does not matter in this case.
     *
     * @param phase
     *      The next phase.
     * @param callAlways
     *      If the task should be called every{@code phase} phase reached.
     * @param task
     *      The task to run.
     */
    public void waitForPhase(final Phase phase, final boolean callAlways, final Runnable task) {
        // Default order is 100.
        waitForPhase(phase, callAlways, 100, task);
    }

    /**
     * Wait for the phase and then run given task. If current phase is higher order
     * phase, call immediately (ignore order).
     *
     * @param phase
     *      The phase to wait for.
     * @param callAlways
     *      If the task should be called every{@code phase} phase reached.
     * @param order
     *      The order.
     * @param task
     *      The task.
     */
    public void waitForPhase(
        final Phase phase,
        final boolean callAlways,
        final int order,
        final Runnable task)
    {
        boolean runNow = false;
        synchronized (this) {
            // A task whose phase has already been reached runs at once on the caller's thread,
            // outside the lock, ignoring order.
            if (mPhase.getCode() >= phase.getCode()) {
                runNow = true;
            } else {
                // Queued under the same lock as the check, so a sync of this phase cannot slip in
                // between and leave the task waiting for a phase already passed.
                addTask(phase, task, order, callAlways);
            }
        }

        if (runNow) {
            // A repeating task is also stored so it runs again if this phase is synced later.
            if (callAlways) {
                addTask(phase, task, order, callAlways);
            }
            task.run();
        }
    }


    public void removeTask(final Runnable task) {
        removeTask(null, task);
    }


    public void removeTask(final Phase phase, final Runnable task) {
        synchronized(mTasks) {
            List<Task> tasks;
            if (phase != null) {
                tasks = mTasks.get(phase);
                // Only the first matching entry is removed. The break also stops iteration over
                // the list that was just modified.
                for (final Task task_ : tasks) {
                    if (task_.task.equals(task)) {
                        tasks.remove(task_);
                        break;
                    }
                }
            } else {
                // With no phase given, the first match in every phase list is removed.
                for (final Phase p : mTasks.keySet()) {
                    tasks = mTasks.get(p);
                    for (final Task task_ : tasks) {
                        if (task_.task.equals(task)) {
                            tasks.remove(task_);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Store the wish to be notified when reaching {@code phase}.
     *
     * @param phase
     *      The {@code Phase} under which to store the task.
     * @param task
     *      The code to run.
     * @param order
     *      the order of the execution, when triggered.
     */
    private void addTask(
            final Phase phase,
            final Runnable task,
            final int order,
            final boolean callAlways)
    {
        synchronized (mTasks) {
            // The constructor creates a list for every phase, so get never returns null here.
            mTasks.get(phase).add(new Task(task, order, callAlways));
        }
    }

    /**
     * Sets the current phase and runs the tasks waiting for it, in order.
     *
     * @param nextPhase
     *      The phase to sync to.
     */
    private void syncPhase(final Phase nextPhase) {
        DebugLogger.D4("ProgramPhases", "Program phase reached: " + nextPhase.toString());

        synchronized (this) {
            // The phase is set before tasks run, so a task calling waitForPhase for this phase
            // runs immediately instead of being queued.
            mPhase = nextPhase;
        }

        List<Task> tasks = null;

        synchronized (this.mTasks) {
            tasks = this.mTasks.get(nextPhase);
            if (tasks != null) {
                // The copy is taken before one-shot tasks are removed, so every task runs this
                // time and only repeating ones stay.
                final List<Task> copy = new ArrayList<Task>(tasks);
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    if ( tasks.get(i).callAlways == false ) {
                        tasks.remove(i);
                    }
                }
                tasks = copy;
            }
        }

        if (tasks != null) {
            // Sorted and run after the lock is released, so tasks may add or remove tasks without
            // changing this copy.
            Collections.sort(tasks);
            runTasks(tasks);
        }
    }

    private void runTasks(final List<Task> tasks) {
        for (final Task task : tasks) {
            task.task.run();
        }
    }

    private static ProgramPhases sInstance;

    private Phase mPhase = Phase.NOT_STARTED;

    private NNGInterface mInterface = new NNGInterface();

    private Map<Phase, List<Task>> mTasks = new HashMap<Phase, List<Task>>() ;

    private ProgramPhases() {
        // One list per phase, so later lookups need no null check.
        for (final Phase p : Phase.values()) {
            mTasks.put(p, new ArrayList<Task>());
        }
    }

}
