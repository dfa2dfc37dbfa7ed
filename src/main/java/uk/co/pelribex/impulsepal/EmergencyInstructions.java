/*
 * Shows the emergency-button instructions; one button marks them as seen in the "prefs" file and
 * moves on to EmergencyButton, and each stop writes a usage row timed from the latest resume.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Instructions for the emergency button. Its button clears "emergency_button_first", which
 * EmergencyButton reads, and opens EmergencyButton.
 */
public class EmergencyInstructions extends Activity {

    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Set on every resume, so a return visit is timed from the return, not from creation.
     */
    long activity_start = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_instructions);

        Button emergency_instruction_button = (Button) findViewById(R.id.emergency_button);
        // Built once in onCreate and reused by every click.
        final Intent intent = new Intent(this, EmergencyButton.class);
        emergency_instruction_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences save = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor edit = save.edit();
                edit.putBoolean("emergency_button_first", false);
                // commit writes synchronously, so the flag is already false when EmergencyButton
                // reads it.
                edit.commit();
                startActivity(intent);
            }
        });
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
        values.put("name", "Emergency Button Instructions");
        // Milliseconds since the latest onResume; a screen left after 3,000 ms logs 3000.
        values.put("duration", System.currentTimeMillis() - activity_start);
        db.insert("usage", null, values);
        db.close();
    }
}
