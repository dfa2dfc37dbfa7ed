/*
 * Static helpers over Robolectric's application context that tests use to seed and inspect app
 * state. Each database helper opens its own MainDatabase connection and closes it before
 * returning, so tests can insert rows and read them back between the app's own accesses.
 */
package uk.co.pelribex.impulsepal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What the tests read back: the app's preferences, its database, toasts and started screens. */
final class Screens {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The file name must match the one the app writes, or every lookup silently falls back to
        // the default the test passes.
        return context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The text of the newest toast, plain or built on the emergency_toast layout. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own view carries no plain toast text, so the text is read from the
        // emergency_toast_success TextView instead. Any toast with a custom view must therefore
        // contain that id.
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.emergency_toast_success)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The class name of the next screen the activity started, or null. */
    static String started(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the screen started after it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null also covers intents with no component, such as one that only carries a data
        // address.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Binds args to the ? placeholders and reads every column as a string, one list per row in
     * cursor order.
     */
    static List<List<String>> rows(String sql, String... args) {
        SQLiteDatabase db = new MainDatabase(context()).getReadableDatabase();
        List<List<String>> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        }
        db.close();
        return rows;
    }

    /**
     * Arguments alternate column name and value. Each value is stored as its String.valueOf text,
     * so 42.5 becomes "42.5" and a long date becomes its decimal digits. An odd count throws on
     * the last missing value.
     */
    static long insert(String table, Object... namesAndValues) {
        android.content.ContentValues values = new android.content.ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        SQLiteDatabase db = new MainDatabase(context()).getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long id = db.insert(table, null, values);
        db.close();
        return id;
    }
}
