/*
 * An enum singleton holding a process-wide flag for whether the activity is visible. The flag is
 * static, so it can be read and set without INSTANCE.
 */
package com.cyvotor.igo.javaclient;

public enum Visibility {
    INSTANCE;

    private static boolean activityVisible;


    public static boolean visible() {
        return activityVisible;
    }

    public static void setVisibility(boolean currentvisible) {
        activityVisible = currentvisible;
    }

}
