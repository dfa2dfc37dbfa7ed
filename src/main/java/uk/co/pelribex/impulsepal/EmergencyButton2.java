/*
 * Wires six buttons to one click handler that writes an app_stats row and then starts the chosen
 * screen, and logs how long the screen stayed in front. onResume stamps activity_start and onStop
 * reads it, so each usage row covers the time since the latest resume.
 */
package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * "In the moment" choices of the emergency button. Each choice is recorded in app_stats under its
 * activity code (1 if-then plans, 2 create plan, 3 brain training, 4 urge surfing, 5 nothing
 * else, 6 call friend, as DailyService names them) and opens its screen.
 */
public class EmergencyButton2 extends Activity {

    /**
     * Shared by the click handler and onStop; each use opens a writable database and closes it
     * straight after its single insert.
     */
    MainDatabase mDbHelper = new MainDatabase(this);
    long activity_start = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency_button2);

        choice(R.id.in_the_moment_answer_myplan, 1, new Intent(this, MyPlan.class));
        choice(R.id.in_the_moment_createplan, 2, new Intent(this, CreatePlan.class));
        choice(R.id.in_the_moment_trainbrain, 3, new Intent(this, BrainTrainingPreStart.class));
        choice(R.id.in_the_moment_urgesurfing, 4, new Intent(this, SurfThatUrge.class));
        choice(R.id.in_the_moment_nothingelse, 5, new Intent(this, Menu.class));
        // The dial intent carries no number, so the dialer opens with nothing filled in.
        choice(R.id.in_the_moment_callfriend, 6, new Intent(Intent.ACTION_DIAL));
    }

    /**
     * The code and intent are final so the anonymous listener can capture them; the row is written
     * before the screen starts, so a click is counted even if starting that screen throws.
     */
    private void choice(int button_id, final int activity_code, final Intent intent) {
        Button button = (Button) findViewById(button_id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("activity", activity_code);
                values.put("date", System.currentTimeMillis());
                db.insert("app_stats", null, values);
                db.close();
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
        values.put("name", "Emergency Button In The Moment");
        // Duration in milliseconds since the last resume: resumed at 10,000 and stopped at 25,000
        // logs 15,000.
        values.put("duration", System.currentTimeMillis() - activity_start);
        db.insert("usage", null, values);
        db.close();
    }
}
