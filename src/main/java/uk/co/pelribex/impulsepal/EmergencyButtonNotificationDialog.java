/*
 * Shows the text handed in by the opening intent and turns the user's answer into one app_stats
 * row, whose success flag comes from the button pressed and whose intensity is the slider's
 * position at that moment. Both answer buttons go through record, which also closes the dialog,
 * while the close button leaves without writing. On each stop it also adds a usage row timed from
 * the latest resume.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog opened from plan reminders and danger-zone alerts. It shows the "dialog_text" extra and
 * records whether the urge was resisted, and how strong it was, as an app_stats row.
 */
public class EmergencyButtonNotificationDialog extends Activity {

    MainDatabase mDbHelper = new MainDatabase(this);
    long activity_start = 0;
    /**
     * Kept as a field because record reads its progress when a button is clicked, not when the
     * screen is built.
     */
    SeekBar slider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_button_notification);

        TextView notification_text = (TextView) findViewById(R.id.notification_text);
        notification_text.setText(getIntent().getStringExtra("dialog_text"));
        slider = (SeekBar) findViewById(R.id.slider);

        Button resisted = (Button) findViewById(R.id.emergency_button_notification_button1);
        resisted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 marks the urge as resisted.
                record(1);
            }
        });
        Button gave_in = (Button) findViewById(R.id.emergency_button_notification_button2);
        gave_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 marks giving in; the row is still written, with the same intensity reading.
                record(0);
            }
        });
        Button close = (Button) findViewById(R.id.emergency_button_notification_button3);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without an app_stats row, though onStop still logs the usage.
                finish();
            }
        });
    }

    // Activity 1 is the if-then plans code that AppStats counts as planning.
    private void record(int success) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("activity", 1);
        values.put("date", System.currentTimeMillis());
        values.put("success", success);
        // Whatever the slider shows at click time, within its layout-defined range starting at 0.
        values.put("intensity", slider.getProgress());
        db.insert("app_stats", null, values);
        db.close();
        // The dialog closes only after the answer has been inserted.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activity_start = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Emergency Button Notification Dialog");
        values.put("duration", System.currentTimeMillis() - activity_start);
        db.insert("usage", null, values);
        db.close();
    }
}
