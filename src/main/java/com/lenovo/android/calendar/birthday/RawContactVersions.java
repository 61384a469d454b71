package com.lenovo.android.calendar.birthday;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;

/**
 * Reads raw contact versions and keeps values in a preference file.
 */
public class RawContactVersions {
  /**
   * All values share one private preference file.
   */
  public static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences("raw_contact_version_preferences",
        Context.MODE_PRIVATE);
  }

  /**
   * Gets a long preference.
   *
   * @param context The context used to retrieve the SharedPreferences.
   * @param key The preference key.
   * @param defaultValue Value to return if not stored in the preferences.
   */
  public static long getLongPreference(Context context, String key, long defaultValue) {
      SharedPreferences prefs = getPreferences(context);
      return prefs.getLong(key, defaultValue);
  }
  
  /**
   * Sets a long preference.
   */
  public static void putLongPreference(Context context, String key, long value) {
      SharedPreferences prefs = getPreferences(context);
      // apply saves to disk in the background. A read made right after the call already sees the
      // new value.
      prefs.edit().putLong(key, value).apply();
  }
  
  public static long getRawContactVersion(Context context, long rawContactId) {
    // Stays 0 when the query returns null or no rows.
    long version = 0;  

    // The entity directory returns one row per data item of the raw contact. Every row carries the
    // same raw contact version, so only the first row is read.
    Uri entityUri = Uri.withAppendedPath(
    ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), Entity.CONTENT_DIRECTORY);

    Cursor cEntity = context.getContentResolver().query(entityUri,
        new String[] { RawContacts.VERSION }, null, null, null);

    try {
      if (cEntity != null && cEntity.moveToFirst()) {
        version = cEntity.getLong(0);
      }
    } finally {
      if (cEntity != null) {
        cEntity.close();
      }
    }
    
    return version;
  }
}
