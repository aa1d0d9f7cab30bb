/*
 * Keeps the login cookie and the username across runs in the app-private preferences file named by
 * STORE. remember writes both keys in one edit and forget removes both in one edit, so the pair
 * always changes together. apply updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.branevik.r94;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login cookie and the username between runs, in private preferences.
 */
public class Session {

    /** Name of the login cookie. */
    public static final String COOKIE = ".R94SECURITY";

    private static final String STORE = "r94";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_NAME = "username";

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static void remember(Context context, String cookie, String username) {
        store(context).edit()
                .putString(KEY_COOKIE, cookie)
                .putString(KEY_NAME, username)
                .apply();
    }

    public static void forget(Context context) {
        store(context).edit()
                .remove(KEY_COOKIE)
                .remove(KEY_NAME)
                .apply();
    }

    public static String cookie(Context context) {
        return store(context).getString(KEY_COOKIE, null);
    }

    public static String username(Context context) {
        return store(context).getString(KEY_NAME, null);
    }

    /**
     * A null or empty cookie counts as signed out, and the username is never checked here.
     */
    public static boolean signedIn(Context context) {
        String cookie = cookie(context);
        return cookie != null && !cookie.isEmpty();
    }
}
