/*
 * Exposes wake-up settings through a content provider backed by the shared preferences file. query
 * answers with a one-row MatrixCursor for a single key, or for all keys at once. update writes a
 * boolean or a language string and then dispatches a SettingChanged event naming the key. Insert
 * and delete change nothing.
 */
package com.samsung.android.voicewakeup.setting;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.PhLog;

public class SettingsProvider extends ContentProvider {
    private static final String TAG = "WakeupSettingsProvider";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Match codes: 0 for all, 1 wake-up enabled, 2 enrolled, 14 seamless enabled, 15 client
        // language. query and update switch on these numbers.
        sUriMatcher.addURI(SettingConstants.AUTHORITY, SettingConstants.ALL_PATH, 0);
        sUriMatcher.addURI(SettingConstants.AUTHORITY, SettingConstants.WAKEUP_ENABLED, 1);
        sUriMatcher.addURI(SettingConstants.AUTHORITY, SettingConstants.WAKEUP_ENROLLED, 2);
        sUriMatcher.addURI(SettingConstants.AUTHORITY, SettingConstants.SEAMLESS_ENABLED, 14);
        sUriMatcher.addURI(SettingConstants.AUTHORITY, SettingConstants.CLIENT_LANGUAGE, 15);
    }

    private final SharedPreferences mPref;
    /**
     * Each event's getKey returns the key just written, so listeners can tell which setting
     * changed.
     */
    private final SettingChanged WAKEUP_CHANGED = () -> SettingConstants.WAKEUP_ENABLED;
    private final SettingChanged SEAMLESS_CHANGED = () -> SettingConstants.SEAMLESS_ENABLED;
    private final SettingChanged LANGUAGE_CHANGED = () -> SettingConstants.CLIENT_LANGUAGE;

    public SettingsProvider() {
        // Reuses the preferences instance held by SettingChanged.sSetting, so this provider and
        // the event listeners see one file.
        mPref = SettingChanged.REFRESH.getPreferences();
    }

    @Override
    public boolean onCreate() {
        System.out.println("WakeupSettingsProvider onCreate()");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        MatrixCursor cursor = null;
        // Both flags are read before the switch, and a missing key counts as false.
        boolean isEnabled = mPref.getBoolean(SettingConstants.WAKEUP_ENABLED, false);
        boolean isSeamlessEnabled = mPref.getBoolean(SettingConstants.SEAMLESS_ENABLED, false);
        switch (sUriMatcher.match(uri)) {
            case 0:
                PhLog.i(TAG, "query() " + SettingConstants.WAKEUP_ENABLED + " " + isEnabled + ", " + SettingConstants.WAKEUP_ENROLLED + " true " + SettingConstants.SEAMLESS_ENABLED + " " + isSeamlessEnabled);
                cursor = new MatrixCursor(new String[]{SettingConstants.WAKEUP_ENABLED, SettingConstants.WAKEUP_ENROLLED, SettingConstants.SEAMLESS_ENABLED});
                // For example, with wake-up stored true and seamless never set, the row is {true,
                // true, false}.
                cursor.addRow(new Object[]{isEnabled, true, isSeamlessEnabled});
                break;

            case 1:
                PhLog.i(TAG, "query() " + SettingConstants.WAKEUP_ENABLED + " " + isEnabled);
                cursor = new MatrixCursor(new String[]{SettingConstants.WAKEUP_ENABLED});
                cursor.addRow(new Object[]{isEnabled});
                break;

            case 2:
                // Enrollment is not read from preferences. It is always reported as true, both
                // here and in the all-settings row.
                boolean isEnrolled = true;
                PhLog.i(TAG, "query() " + SettingConstants.WAKEUP_ENROLLED + " " + isEnrolled);
                cursor = new MatrixCursor(new String[]{SettingConstants.WAKEUP_ENROLLED});
                cursor.addRow(new Object[]{isEnrolled});
                break;

            case 14:
                PhLog.i(TAG, "query() " + SettingConstants.SEAMLESS_ENABLED + " " + isSeamlessEnabled);
                cursor = new MatrixCursor(new String[]{SettingConstants.SEAMLESS_ENABLED});
                cursor.addRow(new Object[]{isSeamlessEnabled});
                break;

            case 15:
                // An unset language comes back as an empty string rather than null.
                String clientLanguage = mPref.getString(SettingConstants.CLIENT_LANGUAGE, "");
                PhLog.i(TAG, "query() " + SettingConstants.CLIENT_LANGUAGE + " " + clientLanguage);
                cursor = new MatrixCursor(new String[]{SettingConstants.CLIENT_LANGUAGE});
                cursor.addRow(new Object[]{clientLanguage});
                break;

            // URIs outside the registered paths return null, not an empty cursor.
            case UriMatcher.NO_MATCH:
                PhLog.e(TAG, "ERR query() " + uri.getPath());
                return null;

            default:
                PhLog.i(TAG, "query() " + uri.getLastPathSegment() + " NOT SUPPORT YET ");
                break;
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        PhLog.d(TAG, "inserted()");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        PhLog.d(TAG, "update() " + uri);
        Boolean value;

        switch (sUriMatcher.match(uri)) {
            case 1:
                value = values.getAsBoolean(SettingConstants.WAKEUP_ENABLED);
                PhLog.d(TAG, "value : " + value);
                // getAsBoolean gives null when the key is absent or cannot be converted, and then
                // nothing is written or dispatched.
                if (value == null) {
                    break;
                }
                // apply changes the in-memory preferences at once and writes to disk later, so
                // listeners reacting to the event read the new value.
                mPref.edit().putBoolean(SettingConstants.WAKEUP_ENABLED, value).apply();
                EventDispatcher.getDefault().dispatchEvent(SettingChanged.class, WAKEUP_CHANGED);
                break;
            case 14:
                value = values.getAsBoolean(SettingConstants.SEAMLESS_ENABLED);
                PhLog.d(TAG, "value : " + value);
                if (value == null) {
                    break;
                }
                mPref.edit().putBoolean(SettingConstants.SEAMLESS_ENABLED, value).apply();
                EventDispatcher.getDefault().dispatchEvent(SettingChanged.class, SEAMLESS_CHANGED);
                break;
            case 15:
                String language = values.getAsString(SettingConstants.CLIENT_LANGUAGE);
                PhLog.d(TAG, "value : " + language);
                // Without a null check, a missing language is passed as null, and putString with
                // null removes the key, so later queries return the empty default.
                mPref.edit().putString(SettingConstants.CLIENT_LANGUAGE, language).apply();
                EventDispatcher.getDefault().dispatchEvent(SettingChanged.class, LANGUAGE_CHANGED);
                break;
            case 0:
            default:
                break;
        }
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        PhLog.i(TAG, "call() " + method);
        "deleteWakeupData()".equals(method);
        return super.call(method, arg, extras);
    }

}
