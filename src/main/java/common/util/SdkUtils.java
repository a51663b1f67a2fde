package common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Settings of the marketing SDK, kept in the "com.mkto.mobile" preferences (the same file that
 * holds the app open count).
 */
public final class SdkUtils {

    private static final String PREFERENCES = "com.mkto.mobile";

    private SdkUtils() {
    }

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getString(final Context context, final String key) {
        return preferences(context).getString(key, null);
    }

    public static void putString(final Context context, final String key, final String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public static long getLong(final Context context, final String key, final long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(final Context context, final String key, final long value) {
        preferences(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(final Context context, final String key,
                                     final boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(final Context context, final String key, final boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * A secure-mode signature is usable when the access key, signature and email are all present
     * and its expiry time (seconds since the epoch) has not passed yet.
     */
    public static boolean isValidSignature(final String key, final String signature,
                                           final long timestamp, final String email) {
        return !TextUtils.isEmpty(key)
                && !TextUtils.isEmpty(signature)
                && !TextUtils.isEmpty(email)
                && timestamp > System.currentTimeMillis() / 1000L;
    }
}
