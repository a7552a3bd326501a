/*
 * Runs each of three one-time checks at most once per process by passing a ConvertTask to a
 * guarded run method and then clearing that check's public static pending flag. The verify methods
 * lock a class-level object, and the run methods also synchronize on the singleton and check the
 * flag again. Outside code reads the flags to skip calling in, and skipCheck makes the third check
 * clear its flag without running the task.
 */
package com.yh.zenrovo.common.guard;

import com.yh.zenrovo.common.process.ConvertTask;

public class StartupGuard {
    private static final Object firstLock = new Object();
    private static final Object secondLock = new Object();
    public static boolean firstCheckPending = true;
    public static boolean secondCheckPending = true;
    public static boolean thirdCheckPending = true;
    public static boolean skipCheck = false;

    private static StartupGuard instance;

    public static synchronized StartupGuard getInstance() {
        if (instance ==  null) {
            instance = new StartupGuard();
        }

        return instance;
    }

    private StartupGuard() {
    }

    public void verifyFirst(ConvertTask convertTask) {
        synchronized (firstLock) {
            if (firstCheckPending) {
                runFirst(convertTask);
                // Reached only when the task returns normally, so an exception leaves the flag set
                // and the next call runs the task again.
                firstCheckPending = false;
            }
        }
    }

    public void verifySecond(ConvertTask convertTask) {
        synchronized (secondLock) {
            if (secondCheckPending) {
                runSecond(convertTask);
                secondCheckPending = false;
            }
        }
    }

    public void verifyThird(ConvertTask convertTask, String name) {
        // The second and third checks share secondLock, so neither can run while the other does.
        synchronized (secondLock) {
            if (thirdCheckPending) {
                runThird(convertTask, name);
                thirdCheckPending = false;
            }
        }
    }

    private synchronized void runFirst(ConvertTask convertTask) {
        if (firstCheckPending) {
            convertTask.execute();
        }
    }

    private synchronized void runSecond(ConvertTask convertTask) {
        if (secondCheckPending) {
            convertTask.execute();
        }
    }

    private synchronized void runThird(ConvertTask convertTask, String name) {
        if (thirdCheckPending) {
            if (!skipCheck) {
                convertTask.execute();
            }
        }
    }
}
