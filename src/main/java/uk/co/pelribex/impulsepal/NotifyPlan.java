/*
 * Lets the user attach a reminder to one stored if-then plan and schedules it with AlarmManager.
 * onCreate reads the plan id from the launching intent, loads that row from if_then_plans and
 * restores either a one-off date and time or a set of weekdays and a time into the screen. Two
 * static picker fragments write the chosen date and time into static fields and text views, and
 * the Set handler reads both. Set cancels the plan's old alarms, stores the choice back into the
 * row, schedules one alarm or one weekly alarm per chosen weekday, and returns to MyPlan. onResume
 * and onStop time each visit and log it to a usage table.
 */
package uk.co.pelribex.impulsepal;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * The mode and weekday choices live only in each button's tag, "clicked" or "unclicked". The
 * restore block in onCreate, the click listeners and the Set handler all read and write those same
 * tag strings.
 */
public class NotifyPlan extends FragmentActivity {

    /**
     * Built with this activity as its context. onCreate, the Set handler and onStop each ask it
     * for a writable database, and Cancel, Set and onStop each close the one they got.
     */
    MainDatabase mDbHelper = new MainDatabase(this);
    /**
     * Wall-clock time of the latest onResume. onStop subtracts it from the stop time to get the
     * visit length in milliseconds.
     */
    long activity_start = 0;
    /**
     * Filled from the loaded row. Both go into the notification text "If ... then ...", and Set
     * writes then_statement back unchanged.
     */
    String if_statement = "", then_statement = "";
    /**
     * reminder holds the row's if_then_reminder as loaded. 1 restores one-off mode and 2 restores
     * weekday mode. Any other value, including 0 when no row has the id, leaves the default
     * one-off screen.
     */
    int position = 0, table_id = 0, reminder = 0;
    /**
     * The static date and time fields are shared with the static picker fragments below. The
     * pickers write them in their callbacks, and the Set handler reads them. onCreate loads them
     * from the stored reminder; a part it has none for keeps the last value set, or 0.
     */
    static int year;
    /**
     * Kept 0-based, as Calendar uses it. onCreate subtracts 1 from the stored text, and onDateSet
     * stores the picker's value unchanged.
     */
    static int month;
    static int day;
    /**
     * A 24-hour value from 0 to 23, as onTimeSet receives it and as Calendar's hour-of-day fields
     * take it.
     */
    static int hour;
    static int minute;
    /**
     * Static so the static picker fragments can write to them. Each onCreate rebinds them to the
     * views of the current instance.
     */
    static TextView time_view;
    static TextView date_view;
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.plan_notification);

        SharedPreferences shared_preferences = getSharedPreferences("prefs", 0);
        // The flag is treated as locked when it was never stored. Once unlocked, the
        // brain_training_grey text is hidden, and menu button 4 opens the stats screen instead of
        // showing a toast.
        final boolean brainTrainingLocked = shared_preferences.getBoolean("brain_training_locked", true);
        if (brainTrainingLocked == false){
            TextView brain_train_grey = (TextView) findViewById(R.id.brain_training_grey);
            brain_train_grey.setVisibility(View.INVISIBLE);
        }
        // The date and time rows start shown, which matches one-off as the default mode set by the
        // tags below.
        final LinearLayout date_layout = (LinearLayout) findViewById(R.id.date_layout);
        final LinearLayout time_layout = (LinearLayout) findViewById(R.id.time_layout);
        final LinearLayout weekdays_layout = (LinearLayout) findViewById(R.id.weekdays_layout);
        date_layout.setVisibility(View.VISIBLE);
        time_layout.setVisibility(View.VISIBLE);
        final Button one_off = (Button) findViewById(R.id.plan_remider_once);
        final Button repeat = (Button) findViewById(R.id.plan_remider_repeat);
        // Converts dp to pixels for this screen's density, and the int cast truncates. At a
        // density of 1.5, 10dp becomes 15 px.
        final int height60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        final int height50 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        final int height10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The chosen mode button is 60dp tall and the other is 50dp. Both buttons share these two
        // params objects, so the margins are reset before each setLayoutParams. In either mode the
        // 1-pixel margin sits on one_off's right and repeat's left. setMargins takes pixels, not
        // dp.
        final LinearLayout.LayoutParams params_selected = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height60);
        final LinearLayout.LayoutParams params_unselected = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height50);
        params_selected.setMargins(10,10,1,10);
        one_off.setLayoutParams(params_selected);
        params_unselected.setMargins(1,10,10,10);
        repeat.setLayoutParams(params_unselected);
        one_off.setPadding(height10,height10,height10,height10);
        repeat.setPadding(height10,height10,height10,height10);
        // Set reads only one_off's tag to pick the mode. "clicked" means one-off, and any other
        // tag means weekly.
        one_off.setTag("clicked");
        repeat.setTag("unclicked");
        // Switching to one-off hides the weekday row but leaves the weekday tags as they are. Set
        // ignores them in this mode.
        one_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_layout.setVisibility(View.VISIBLE);
                time_layout.setVisibility(View.VISIBLE);
                weekdays_layout.setVisibility(View.GONE);

                params_selected.setMargins(10,10,1,10);
                one_off.setLayoutParams(params_selected);
                params_unselected.setMargins(1,10,10,10);
                repeat.setLayoutParams(params_unselected);
                one_off.setAlpha(1f);
                repeat.setAlpha(0.5f);
                one_off.setPadding(height10,height10,height10,height10);
                repeat.setPadding(height10,height10,height10,height10);
                one_off.setTag("clicked");
                repeat.setTag("unclicked");
            }
        });
        // Weekly mode hides the date row. A picked date stays in the static fields, but Set does
        // not use it in this mode.
        repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                date_layout.setVisibility(View.GONE);
                time_layout.setVisibility(View.VISIBLE);
                weekdays_layout.setVisibility(View.VISIBLE);

                // The same two params objects are mutated for the mirrored mode. The taller one
                // now has its 1-pixel margin on the left and goes to repeat.
                params_selected.setMargins(1,10,10,10);
                params_unselected.setMargins(10,10,1,10);
                one_off.setLayoutParams(params_unselected);
                repeat.setLayoutParams(params_selected);
                repeat.setAlpha(1f);
                one_off.setAlpha(0.5f);
                one_off.setPadding(height10,height10,height10,height10);
                repeat.setPadding(height10,height10,height10,height10);
                one_off.setTag("unclicked");
                repeat.setTag("clicked");
                }
        });

        // Each weekday button starts "unclicked". Its tag alone records whether Set schedules that
        // day, and the restore block below may flip it to "clicked".
        final Button monday = (Button) findViewById(R.id.plan_monday);
        monday.setTag("unclicked");
        final Button tuesday = (Button) findViewById(R.id.plan_tuesday);
        tuesday.setTag("unclicked");
        final Button wednesday = (Button) findViewById(R.id.plan_wednesday);
        wednesday.setTag("unclicked");
        final Button thursday = (Button) findViewById(R.id.plan_thursday);
        thursday.setTag("unclicked");
        final Button friday = (Button) findViewById(R.id.plan_friday);
        friday.setTag("unclicked");
        final Button saturday = (Button) findViewById(R.id.plan_saturday);
        saturday.setTag("unclicked");
        final Button sunday = (Button) findViewById(R.id.plan_sunday);
        sunday.setTag("unclicked");

        final int height30 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        final int height35 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
        final int height5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // A chosen weekday grows from 30dp to 35dp square. The margins are in pixels taken from
        // the 5dp value and halved with integer division, so 15 px gives 7.
        final LinearLayout.LayoutParams weekday_selected = new LinearLayout.LayoutParams(height35, height35);
        final LinearLayout.LayoutParams weekday_unselected = new LinearLayout.LayoutParams(height30, height30);


        weekday_selected.setMargins(height5 / 2,0,0,height5/2);
        weekday_unselected.setMargins(height5, height5/2, height5/2, height5);
        monday.setLayoutParams(weekday_unselected);
        tuesday.setLayoutParams(weekday_unselected);
        wednesday.setLayoutParams(weekday_unselected);
        thursday.setLayoutParams(weekday_unselected);
        friday.setLayoutParams(weekday_unselected);
        saturday.setLayoutParams(weekday_unselected);
        sunday.setLayoutParams(weekday_unselected);


        // Each of the seven listeners toggles only its own button between the selected and
        // unselected look and tag.
        monday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (monday.getTag().toString() == "unclicked") {
                    monday.setLayoutParams(weekday_selected);
                    monday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    monday.setTag("clicked");
                    monday.setGravity(Gravity.CENTER);
                    monday.setTextColor(0xffffffff);
                }

                else {
                    monday.setLayoutParams(weekday_unselected);
                    monday.setBackgroundResource(R.drawable.plan_weekday_background);
                    monday.setTag("unclicked");
                    monday.setGravity(Gravity.CENTER);
                    monday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        tuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tuesday.getTag().toString() == "unclicked") {
                    tuesday.setLayoutParams(weekday_selected);
                    tuesday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    tuesday.setTag("clicked");
                    tuesday.setGravity(Gravity.CENTER);
                    tuesday.setTextColor(0xffffffff);
                }
                else {
                    tuesday.setLayoutParams(weekday_unselected);
                    tuesday.setBackgroundResource(R.drawable.plan_weekday_background);
                    tuesday.setTag("unclicked");
                    tuesday.setGravity(Gravity.CENTER);
                    tuesday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        wednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wednesday.getTag().toString() == "unclicked") {
                    wednesday.setLayoutParams(weekday_selected);
                    wednesday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    wednesday.setTag("clicked");
                    wednesday.setGravity(Gravity.CENTER);
                    wednesday.setTextColor(0xffffffff);
                }
                else {
                    wednesday.setLayoutParams(weekday_unselected);
                    wednesday.setBackgroundResource(R.drawable.plan_weekday_background);
                    wednesday.setTag("unclicked");
                    wednesday.setGravity(Gravity.CENTER);
                    wednesday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        thursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thursday.getTag().toString() == "unclicked") {
                    thursday.setLayoutParams(weekday_selected);
                    thursday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    thursday.setTag("clicked");
                    thursday.setGravity(Gravity.CENTER);
                    thursday.setTextColor(0xffffffff);
                }
                else {
                    thursday.setLayoutParams(weekday_unselected);
                    thursday.setBackgroundResource(R.drawable.plan_weekday_background);
                    thursday.setTag("unclicked");
                    thursday.setGravity(Gravity.CENTER);
                    thursday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        friday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (friday.getTag().toString() == "unclicked") {
                    friday.setLayoutParams(weekday_selected);
                    friday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    friday.setTag("clicked");
                    friday.setGravity(Gravity.CENTER);
                    friday.setTextColor(0xffffffff);
                }
                else {
                    friday.setLayoutParams(weekday_unselected);
                    friday.setBackgroundResource(R.drawable.plan_weekday_background);
                    friday.setTag("unclicked");
                    friday.setGravity(Gravity.CENTER);
                    friday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        saturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saturday.getTag().toString() == "unclicked") {
                    saturday.setLayoutParams(weekday_selected);
                    saturday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    saturday.setTag("clicked");
                    saturday.setGravity(Gravity.CENTER);
                    saturday.setTextColor(0xffffffff);
                }
                else {
                    saturday.setLayoutParams(weekday_unselected);
                    saturday.setBackgroundResource(R.drawable.plan_weekday_background);
                    saturday.setTag("unclicked");
                    saturday.setGravity(Gravity.CENTER);
                    saturday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });
        sunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sunday.getTag().toString() == "unclicked") {
                    sunday.setLayoutParams(weekday_selected);
                    sunday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                    sunday.setTag("clicked");
                    sunday.setGravity(Gravity.CENTER);
                    sunday.setTextColor(0xffffffff);
                }
                else {
                    sunday.setLayoutParams(weekday_unselected);
                    sunday.setBackgroundResource(R.drawable.plan_weekday_background);
                    sunday.setTag("unclicked");
                    sunday.setGravity(Gravity.CENTER);
                    sunday.setTextColor(Color.parseColor("#79A6D2"));
                }
            }
        });



        // These views also act as storage. Set saves their text into the row, so they must hold
        // the "HH:mm" and "dd/MM/yyyy" forms that onCreate parses back by character position.
        time_view = (TextView) findViewById(R.id.time);
        Button time_button = (Button) findViewById(R.id.plan_time);

        date_view = (TextView) findViewById(R.id.date);
        final Button date_button = (Button) findViewById(R.id.plan_date);

        // The launching intent must carry database_id, the plan's _id, and string_if_then, the
        // text shown at the top of the screen.
        Bundle extras =  getIntent().getExtras();
        String string_if_then                   = extras.getString("string_if_then");
        TextView if_then_plan                   = (TextView) findViewById(R.id.if_then_plan);
        if_then_plan.setText(string_if_then);
        final int database_id = extras.getInt("database_id");
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Reads every plan and stops at the row whose _id matches. If none matches, the strings
        // keep their defaults and reminder stays 0. weekdays_db holds one character per day,
        // starting with Monday.
        final Cursor cursor = db.rawQuery("SELECT _id, if_statement, then_statement, if_then_reminder, if_then_date, if_then_time, if_then_weekdays FROM if_then_plans", null);
        String date_db = "";
        String time_db = "";
        String weekdays_db = "0000000";
        if (cursor.moveToFirst()){
            do {
                if (cursor.getInt(cursor.getColumnIndex("_id")) == database_id) {
                    if_statement = cursor.getString(cursor.getColumnIndex("if_statement"));
                    then_statement = cursor.getString(cursor.getColumnIndex("then_statement"));
                    reminder = cursor.getInt(cursor.getColumnIndex("if_then_reminder"));
                    // Only the columns for the stored mode are read: mode 1 has a date and a time,
                    // and mode 2 has a weekday mask and a time.
                    if (reminder == 1){
                        date_db = cursor.getString(cursor.getColumnIndex("if_then_date"));
                        time_db = cursor.getString(cursor.getColumnIndex("if_then_time"));
                    }
                    else if (reminder == 2) {
                        weekdays_db = cursor.getString(cursor.getColumnIndex("if_then_weekdays"));
                        time_db = cursor.getString(cursor.getColumnIndex("if_then_time"));
                    }
                    break;
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        // Repeats the one-off click handler's view changes so the screen opens in the stored mode.
        if (reminder == 1){
            date_layout.setVisibility(View.VISIBLE);
            time_layout.setVisibility(View.VISIBLE);
            weekdays_layout.setVisibility(View.GONE);

            params_selected.setMargins(10,10,1,10);
            one_off.setLayoutParams(params_selected);
            params_unselected.setMargins(1,10,10,10);
            repeat.setLayoutParams(params_unselected);
            one_off.setAlpha(1f);
            repeat.setAlpha(0.5f);
            one_off.setPadding(height10,height10,height10,height10);
            one_off.setTag("clicked");
            repeat.setTag("unclicked");
            repeat.setPadding(height10,height10,height10,height10);
            date_view.setText(date_db);
            time_view.setText(time_db);
            // The stored date has the form onDateSet writes. Characters 0-1 are the day, 3-4 the
            // month, and from 6 on the year. The month is made 0-based for Calendar, so "03"
            // becomes 2.
            if (!date_db.isEmpty()) {
                day = Integer.parseInt(date_db.substring(0, 2), 10);
                month = Integer.parseInt(date_db.substring(3, 5), 10) - 1;
                year = Integer.parseInt(date_db.substring(6), 10);
            }
        }
        else if (reminder == 2){
            // Repeats the weekly click handler's view changes, then marks the stored weekdays
            // below.
            date_layout.setVisibility(View.GONE);
            time_layout.setVisibility(View.VISIBLE);
            weekdays_layout.setVisibility(View.VISIBLE);

            params_selected.setMargins(1,10,10,10);
            params_unselected.setMargins(10,10,1,10);
            one_off.setLayoutParams(params_unselected);
            repeat.setLayoutParams(params_selected);
            repeat.setAlpha(1f);
            one_off.setAlpha(0.5f);
            one_off.setPadding(height10,height10,height10,height10);
            repeat.setPadding(height10,height10,height10,height10);
            one_off.setTag("unclicked");
            repeat.setTag("clicked");
            time_view.setText(time_db);
            // Index 0 is Monday and index 6 is Sunday, with "1" meaning chosen, so "1000001"
            // restores Monday and Sunday. This order differs from Calendar's, where Sunday is 1
            // and Monday is 2.
            if (weekdays_db.substring(0,1).equals("1")){
                monday.setLayoutParams(weekday_selected);
                monday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                monday.setTag("clicked");
                monday.setGravity(Gravity.CENTER);
                monday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(1,2).equals("1")){
                tuesday.setLayoutParams(weekday_selected);
                tuesday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                tuesday.setTag("clicked");
                tuesday.setGravity(Gravity.CENTER);
                tuesday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(2,3).equals("1")){
                wednesday.setLayoutParams(weekday_selected);
                wednesday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                wednesday.setTag("clicked");
                wednesday.setGravity(Gravity.CENTER);
                wednesday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(3,4).equals("1")){
                thursday.setLayoutParams(weekday_selected);
                thursday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                thursday.setTag("clicked");
                thursday.setGravity(Gravity.CENTER);
                thursday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(4,5).equals("1")){
                friday.setLayoutParams(weekday_selected);
                friday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                friday.setTag("clicked");
                friday.setGravity(Gravity.CENTER);
                friday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(5,6).equals("1")){
                saturday.setLayoutParams(weekday_selected);
                saturday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                saturday.setTag("clicked");
                saturday.setGravity(Gravity.CENTER);
                saturday.setTextColor(0xffffffff);
            }
            if (weekdays_db.substring(6).equals("1")){
                sunday.setLayoutParams(weekday_selected);
                sunday.setBackgroundResource(R.drawable.plan_weekday_background_selected);
                sunday.setTag("clicked");
                sunday.setGravity(Gravity.CENTER);
                sunday.setTextColor(0xffffffff);
            }
        }
        // The Set handler reads the static fields, so they start from the stored reminder rather
        // than from whatever a picker last set in this process.
        if (!time_db.isEmpty()) {
            // time_db has the "HH:mm" form onTimeSet writes, so "07:45" gives hour 7 and minute
            // 45.
            hour = Integer.parseInt(time_db.substring(0, 2), 10);
            minute = Integer.parseInt(time_db.substring(3), 10);
        }
        // The text and the button open the same time picker. Its result comes back through the
        // static fields and time_view, not as a return value.
        time_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment time_dialog = new TimePickerFragment();
                time_dialog.show(getSupportFragmentManager(), "time");
            }
        });
        time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment time_dialog = new TimePickerFragment();
                time_dialog.show(getSupportFragmentManager(), "time");
            }
        });
        // The text and the button open the same date picker, which writes the static date fields
        // and date_view.
        date_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment date_picker = new DatePickerFragment();
                date_picker.show(getSupportFragmentManager(), "date");
            }
        });
        date_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment date_picker = new DatePickerFragment();
                date_picker.show(getSupportFragmentManager(), "date");
            }
        });

        Button cancel                           = (Button) findViewById(R.id.plan_notification_cancel);
        final Intent intent_plan                = new Intent(this, MyPlan.class);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cursor was closed after loading; other ways out leave the database to
                // onStop.
                db.close();
                // Leaves without saving, so the row and any scheduled alarms stay as they were.
                startActivity(intent_plan);
            }
        });

        Button set = (Button) findViewById(R.id.plan_notification_set);
        set.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onStop closes the helper's shared database, so it is fetched again here.
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                // Every alarm this plan may hold is cancelled first, the one-off (code followed
                // by 0) and each weekday's (code followed by the day), so that a day or mode no
                // longer chosen below stops firing.
                AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent old_alarm = new Intent(NotifyPlan.this, IfThenNotificationService.class);
                // Codes run from database_id*10 to database_id*10+7, since Calendar.SATURDAY is 7.
                // For a positive id this is the id's digits followed by 0 to 7, the same codes the
                // one-off branch and notify build: id 12 gives 120 to 127. Matching uses the
                // request code and the intent's target, not its extras, so this intent without
                // extras still finds alarms created with the text extra.
                for (int code = database_id * 10; code <= database_id * 10 + Calendar.SATURDAY; code++) {
                    alarms.cancel(PendingIntent.getService(NotifyPlan.this, code, old_alarm, PendingIntent.FLAG_UPDATE_CURRENT));
                }

                ContentValues values = new ContentValues();
                values.put("if_then_reminder", if_statement);
                values.put("then_statement", then_statement);
                // The time is saved exactly as the text view shows it, in the "HH:mm" form
                // onCreate parses on the next visit.
                values.put("if_then_time", time_view.getText().toString());

                // One-off mode: a single RTC_WAKEUP alarm at the picked date and time. It uses
                // database_id followed by 0 as the request code, so each plan has one one-off
                // alarm slot.
                if (one_off.getTag() == "clicked") {
                    values.put("if_then_reminder", "1");
                    values.put("if_then_date", date_view.getText().toString());

                    // The if-then text travels as an extra to IfThenNotificationService when the
                    // alarm fires.
                    Intent ifThenNotificationService = new Intent(NotifyPlan.this, IfThenNotificationService.class);
                    ifThenNotificationService.putExtra("if_then_text", "If " + if_statement + " then " + then_statement);

                    Calendar cal = Calendar.getInstance();
                    // This Calendar.set overload leaves seconds and milliseconds at the current
                    // time's values, and it takes the 0-based month straight from the static
                    // field.
                    cal.set(year, month, day, hour, minute);

                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent, so the service receives the current if-then text.
                    PendingIntent pendingIntent = PendingIntent.getService(NotifyPlan.this, database_id * 10, ifThenNotificationService, PendingIntent.FLAG_UPDATE_CURRENT);
                    long alarm_time = cal.getTimeInMillis();
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(pendingIntent);
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm
                    // fires.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarm_time, pendingIntent);
                }
                else {
                    values.put("if_then_reminder", "2");
                    // Builds the mask in the same Monday-first order the restore block reads,
                    // while notify uses Calendar's numbering. Choosing Monday and Friday gives
                    // "1000100" and alarms for days 2 and 6. With no day chosen the mask stays all
                    // zeros, and since the old alarms were cancelled above, none remain.
                    String weekdays = "0000000";
                    if (monday.getTag() == "clicked") {
                        weekdays = "1" + weekdays.substring(1);
                        notify(Calendar.MONDAY, hour, minute, database_id);
                    }
                    if (tuesday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 1) + "1" + weekdays.substring(2);
                        notify(Calendar.TUESDAY, hour, minute, database_id);
                    }
                    if (wednesday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 2) + "1" + weekdays.substring(3);
                        notify(Calendar.WEDNESDAY, hour, minute, database_id);
                    }
                    if (thursday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 3) + "1" + weekdays.substring(4);
                        notify(Calendar.THURSDAY, hour, minute, database_id);
                    }
                    if (friday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 4) + "1" + weekdays.substring(5);
                        notify(Calendar.FRIDAY, hour, minute, database_id);
                    }
                    if (saturday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 5) + "1" + weekdays.substring(6);
                        notify(Calendar.SATURDAY, hour, minute, database_id);
                    }
                    if (sunday.getTag() == "clicked") {
                        weekdays = weekdays.substring(0, 6) + "1";
                        notify(Calendar.SUNDAY, hour, minute, database_id);
                    }
                    values.put("if_then_weekdays", weekdays);
                }

                // Updates only the row with this plan's _id, then closes the database before
                // returning to MyPlan.
                db.update("if_then_plans", values, "_id='" + database_id + "'", null);
                db.close();
                startActivity(intent_plan);
            }
            // Schedules a weekly alarm for one weekday. DAY_OF_WEEK is set within the current
            // week, keeping today's date fields otherwise, so a trigger before now moves on a
            // week.
            private void notify(int day, int hour, int minute, int code) {
                // The parameters day, hour and minute shadow the static fields with the same
                // names, which is why the caller passes the static values in explicitly.
                Intent ifThenNotificationService = new Intent(NotifyPlan.this, IfThenNotificationService.class);
                ifThenNotificationService.putExtra("if_then_text", "If " + if_statement + " then " + then_statement);

                // Fields not set here, including seconds and milliseconds, keep the current time's
                // values.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK,day);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                // The request code is built from the digits of code followed by the day. For
                // example, code 12 with Calendar.MONDAY (2) gives 122. Because Calendar days run
                // from 1 to 7, each weekday of a plan gets its own PendingIntent, and the one-off
                // alarm, which uses code followed by 0, stays separate. The joined number must fit
                // in an int, or Integer.valueOf throws.
                int alarm_code = Integer.valueOf(String.valueOf(code) + String.valueOf(day));
                PendingIntent pendingIntent = PendingIntent.getService(NotifyPlan.this, alarm_code, ifThenNotificationService, PendingIntent.FLAG_UPDATE_CURRENT);
                long alarm_time = cal.getTimeInMillis();
                // 604800000 ms is one week: 7 × 24 × 3600 × 1000. A single added week is enough,
                // because the trigger can fall at most a week earlier than now.
                long interval = 604800000L;
                if (alarm_time < System.currentTimeMillis()) {
                    alarm_time += interval;
                }
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Removes any alarm with this code before setRepeating registers the new one,
                // which then repeats at a fixed weekly interval.
                alarmManager.cancel(pendingIntent);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarm_time, interval, pendingIntent);
            }
        });
        // Menu buttons 1, 2, 3 and 5 open their screens without conditions. Button 4 depends on
        // the lock flag read at the start of onCreate.
        ImageButton menu_button1 = (ImageButton) findViewById(R.id.menu_button1);
        final Intent intent_menu_button1 = new Intent(this, MyPlan.class);
        menu_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent_menu_button1);
            }
        });

        ImageButton menu_button2 = (ImageButton) findViewById(R.id.menu_button2);
        final Intent intent_menu_button2 = new Intent(this, Motivations.class);
        menu_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent_menu_button2);
            }
        });

        ImageButton menu_button3 = (ImageButton) findViewById(R.id.menu_button3);
        final Intent intent_menu_button3 = new Intent(this, EmergencyButton.class);
        menu_button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent_menu_button3);
            }
        });

        ImageButton menu_button4 = (ImageButton) findViewById(R.id.menu_button4);
        final Intent intent_menu_button4 = new Intent(this, BrainTrainingStats.class);
        menu_button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While locked, a custom toast inflated from emergency_toast explains how to
                // unlock, instead of opening the stats screen.
                if (brainTrainingLocked){
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.emergency_toast, (ViewGroup) findViewById(R.id.toast_layout));

                    TextView emergency_toast_success = (TextView) layout.findViewById(R.id.emergency_toast_success);
                    Toast toast = new Toast(getApplicationContext());
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    CharSequence toast_text = "Please read urge surfing to unlock this feature";
                    emergency_toast_success.setText(toast_text);
                    toast.show();
                }
                else {
                    startActivity(intent_menu_button4);
                }
            }
        });

        ImageButton menu_button5 = (ImageButton) findViewById(R.id.menu_button5);
        final Intent intent_menu_button5 = new Intent(this, Menu.class);
        menu_button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent_menu_button5);
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reset on every resume, so each onStop logs the time since the latest resume.
        activity_start = System.currentTimeMillis();
    }
    @Override
    protected void onStop(){
        super.onStop();
        // Each stop adds one usage row holding the stop time, the fixed name "Set Plan Reminder"
        // and the visit length in milliseconds. The database is closed afterwards, which is why
        // the Set handler opens it again.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("name", "Set Plan Reminder");
        long duration = System.currentTimeMillis() - activity_start;
        values.put("duration", duration);
        db.insert("usage", null, values);
        db.close();
    }

    /**
     * The picker opens on today's date, not the stored one. onDateSet writes both the shown text
     * and the static fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            int date = calendar.get(Calendar.DATE);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(),AlertDialog.THEME_HOLO_LIGHT, this, year, month, date);
        }

        public void onDateSet(DatePicker view, int d_year, int d_month, int d_day) {
            // d_month is 0-based, so d_month < 9 means the shown month is below 10 and needs a
            // leading zero. d_day 5 becomes "05" and d_month 8 becomes "09", keeping the fixed
            // positions onCreate parses.
            if (d_month < 9 && d_day < 10){
                date_view.setText("0" + String.valueOf(d_day) + "/0" + String.valueOf(d_month + 1) + "/" + String.valueOf(d_year));
            }
            else if (d_day < 10){
                date_view.setText("0" + String.valueOf(d_day) + "/" + String.valueOf(d_month + 1) + "/" + String.valueOf(d_year));
            }
            else if (d_month < 9){
                date_view.setText(String.valueOf(d_day) + "/0" + String.valueOf(d_month + 1) + "/" + String.valueOf(d_year));
            }
            else{
                date_view.setText(String.valueOf(d_day) + "/" + String.valueOf(d_month + 1) + "/" + String.valueOf(d_year));
            }
            // Stores the month still 0-based, the form the Set handler's Calendar.set needs.
            year = d_year;
            month = d_month;
            day = d_day;
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The picker opens on the current time, not the stored one. Its display follows the
            // device's 24-hour setting, but onTimeSet always receives a 24-hour hourOfDay.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int min) {
            // These assignments reach the static fields because the local Strings named hour and
            // minute are declared only below. After those declarations, the names refer to the
            // locals.
            hour = hourOfDay;
            minute = min;

            String hour;
            String minute;

            // Pads each part to two digits so the text is "HH:mm": hour 7 and minute 5 give
            // "07:05", which onCreate parses back by position.
            if (hourOfDay < 10){
                hour = "0" + Integer.toString(hourOfDay);
            }
            else{
                hour = Integer.toString(hourOfDay);
            }
            if (min < 10){
                minute = "0" + Integer.toString(min);
            }
            else{
                minute = Integer.toString(min);
            }
            time_view.setText(hour + ":" + minute);
        }

    }

}
