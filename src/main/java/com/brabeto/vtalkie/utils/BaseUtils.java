/*
 * Static helpers around Android services: network state, task-clearing intents, hiding the
 * keyboard, expiry checks on date strings, and content-provider lookups for a contact's phone
 * number and an image's file path. Both lookups go through queryFirst, which reads one column from
 * the first row and closes the cursor in a finally block.
 */
package com.brabeto.vtalkie.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseUtils {

    private static final String TAG = BaseUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no default network, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * Intent that starts the given activity as the root of a new task, clearing the current one.
     */
    public static Intent createNewTaskIntent(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        // CLEAR_TASK only takes effect together with NEW_TASK, so both are set; the new task holds
        // just the started activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Hides the soft keyboard from the focused view of the activity, if any.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A missing or unparsable date counts as expired, as does a date that is not in the future.
     */
    public static boolean isExpired(String date, String pattern) {
        if (date == null) {
            return true;
        }
        try {
            // No locale or time zone is given, so the device defaults apply. parse may stop before
            // the end of the string without failing.
            Date expiration = new SimpleDateFormat(pattern).parse(date);
            // after is strict, so a date equal to now counts as expired.
            return !expiration.after(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * The first phone number of the contact, or null when it has none.
     */
    public static String getContactPhone(Context context, String contactId) {
        // The id is bound to the ? placeholder, not joined into the selection. When the contact
        // has several numbers, the provider's row order decides which one comes back.
        return queryFirst(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId});
    }

    /**
     * The file path behind an image uri: the path itself for a file uri, otherwise the DATA column
     * the content resolver gives for it. Null when neither is known.
     */
    public static String getImageFilePathFromUri(Context context, Uri uri) {
        // A file uri already holds the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return queryFirst(context, uri, MediaStore.Images.Media.DATA, null, null);
    }

    /**
     * The column's value in the first row the content resolver gives, or null when there is none.
     */
    private static String queryFirst(Context context, Uri uri, String column, String selection,
                                     String[] selectionArgs) {
        String value = null;
        // Only the one column is projected, and a null sort order leaves row order to the
        // provider.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the provider left out the column; the
                    // finally block still closes the cursor.
                    value = cursor.getString(cursor.getColumnIndexOrThrow(column));
                }
            } finally {
                cursor.close();
            }
        }
        return value;
    }
}
