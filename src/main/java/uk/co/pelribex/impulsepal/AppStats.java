package uk.co.pelribex.impulsepal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * This Activity displays stats about the frequency and success rate of Impulse Planning Interventions
 * This is implemented using the "app_stats" database table
 */
public class AppStats extends Activity {
    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Set in onResume, so the logged duration covers only the time since the screen last came to
     * the front.
     */
    long activity_start = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_stats);
        //Home Menu button
        Button app_stats_button = (Button) findViewById(R.id.app_stats_button);
        final Intent intent_home = new Intent(this, Menu.class);
        app_stats_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(intent_home);
            }
        });
        //Link to Impulse Planning (My Plans button)
        ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
        menu_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button1);
            }
        });
        //Link to Motivation Reminder Page (Reasons button)
        ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);
        menu_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button2);
            }
        });
        //Link to Urge Control Page (Urge button)
        ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
        menu_button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button3);
            }
        });
        //Link to Brain Training Stats page (Games button)
        ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
        menu_button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button4);
            }
        });
        //Link to Home Menu (Settings button)
        ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
        final Intent intent_menu_button5 = new Intent(this, Menu.class);
        menu_button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent_menu_button5);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The usage row written in onStop measures from this moment.
        activity_start = System.currentTimeMillis(); // Record start time

        // Retrieve stats and update fields
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int plan_count = 0;
        int plan_week_count = 0;
        int plan_success_count = 0;
        int brain_count = 0;
        int brain_week_count = 0;
        int brain_success_count = 0;
        int urge_count = 0;
        int urge_week_count = 0;
        int urge_success_count = 0;

        // Query app_stats table
        Cursor c1 = db.rawQuery("SELECT activity, date, success FROM app_stats", null);
        if (c1.moveToFirst()) {
            do {
                // Activities 1 and 2 both count as planning; 3 counts as brain training and 4 as
                // urge control. Any other value is left out of every count.
                if (c1.getInt(c1.getColumnIndex("activity")) == 1 || c1.getInt(c1.getColumnIndex("activity")) == 2) {
                    plan_count++;
                    // Any non-zero success value counts as a success.
                    if (c1.getInt(c1.getColumnIndex("success")) != 0) {
                        plan_success_count++;
                    }
                    // Count if logged in past 7 days
                    if (System.currentTimeMillis() - c1.getLong(c1.getColumnIndex("date")) < 604800000) {
                        plan_week_count++;
                    }
                }
                if (c1.getInt(c1.getColumnIndex("activity")) == 3) {
                    brain_count++;
                    if (c1.getInt(c1.getColumnIndex("success")) != 0) {
                        brain_success_count++;
                    }
                    // Count if logged in past 7 days
                    if (System.currentTimeMillis() - c1.getLong(c1.getColumnIndex("date")) < 604800000) {
                        brain_week_count++;
                    }
                }
                if (c1.getInt(c1.getColumnIndex("activity")) == 4) {
                    urge_count++;
                    if (c1.getInt(c1.getColumnIndex("success")) != 0) {
                        urge_success_count++;
                    }
                    // Count if logged in past 7 days
                    if (System.currentTimeMillis() - c1.getLong(c1.getColumnIndex("date")) < 604800000) {
                        urge_week_count++;
                    }
                }
            } while (c1.moveToNext());
        }
        c1.close();
        // The database is closed before the views are filled, so only the local counts are used
        // after this point.
        db.close();

        // Update text views in this screen
        TextView plan_week_count_view = (TextView) findViewById(R.id.plan_week_count);
        plan_week_count_view.setText(Integer.toString(plan_week_count));
        TextView plan_count_view = (TextView) findViewById(R.id.plan_count);
        plan_count_view.setText(Integer.toString(plan_count));
        TextView plan_success_view = (TextView) findViewById(R.id.plan_success);
        // With no rows the rate would be 0/0, so "n/a" is shown in its place.
        if (plan_count == 0) {
            plan_success_view.setText("n/a"); // To avoid divide by 0 error
        }
        else {
            // Calculate success rate as a percentage
            float plan_success_rate = (float) plan_success_count / plan_count;
            // "%3.0f" rounds to a whole number padded to width 3, so 0.75 shows as " 75%" and 1.0
            // shows as "100%".
            plan_success_view.setText(String.format("%3.0f", 100 * plan_success_rate) + "%");
        }

        TextView brain_week_count_view = (TextView) findViewById(R.id.brain_week_count);
        brain_week_count_view.setText(Integer.toString(brain_week_count));
        TextView brain_count_view = (TextView) findViewById(R.id.brain_count);
        brain_count_view.setText(Integer.toString(brain_count));
        TextView brain_success_view = (TextView) findViewById(R.id.brain_success);
        if (brain_count == 0) {
            brain_success_view.setText("n/a"); // To avoid divide by 0 error
        }
        else {
            // Calculate success rate as a percentage
            float brain_success_rate = (float) brain_success_count / brain_count;
            brain_success_view.setText(String.format("%3.0f", 100 * brain_success_rate) + "%");
        }

        TextView urge_week_count_view = (TextView) findViewById(R.id.urge_week_count);
        urge_week_count_view.setText(Integer.toString(urge_week_count));
        TextView urge_count_view = (TextView) findViewById(R.id.urge_count);
        urge_count_view.setText(Integer.toString(urge_count));
        TextView urge_success_view = (TextView) findViewById(R.id.urge_success);
        if (urge_count == 0) {
            urge_success_view.setText("n/a"); // To avoid divide by 0 error
        }
        else {
            // Calculate success rate as a percentage
            float urge_success_rate = (float) urge_success_count / urge_count;
            urge_success_view.setText(String.format("%3.0f", 100 * urge_success_rate) + "%");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Record all the data to be inserted into the database (i.e. date, name of activity and duration of activity)
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Impulse Pal Stats");
        values.put("duration", (System.currentTimeMillis() - activity_start));
        db.insert("usage", null, values);
        db.close();
    }

    // Create the options menu (contains the 'Sync' item)
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.test_menu, menu);
        return true;
    }

    // If Sync selected, start the DailyService
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Sync runs DailyService at once rather than waiting for the 19:30 alarm.
            case R.id.sync:
                // Start daily service
                Intent DailyServiceIntent = new Intent(this, DailyService.class);
                startService(DailyServiceIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
