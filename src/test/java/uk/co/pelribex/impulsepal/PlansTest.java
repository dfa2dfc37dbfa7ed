/*
 * Covers if-then plans from start to finish: building them in CreatePlan from paired string arrays
 * or typed text, listing them in MyPlan, editing or deleting them in EditPlan, and scheduling
 * one-off or weekly reminders in NotifyPlan that BootReceiver must rebuild after a reboot. Plans
 * live in the if_then_plans table, where NotifyPlan also stores the reminder type, date, weekdays
 * and time, and alarms are read back from Robolectric's shadow AlarmManager. The date and time
 * picker callbacks are called on fresh fragment instances, not the screen, so the picked values
 * reach NotifyPlan through shared state such as its static year and hour, which one test presets.
 */
package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    private static String[] array(int id) {
        return Screens.context().getResources().getStringArray(id);
    }

    /**
     * setSelection delivers the item-selected callback through the main looper, so idling it makes
     * the screen react, for example by refilling or showing the second spinner, before the next
     * assertion.
     */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each scheduled alarm carries its trigger time, repeat interval and PendingIntent.
     */
    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) Screens.context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** A reboot as the app sees it: the system drops every alarm, then BootReceiver runs. */
    private static void reboot() {
        // Cancelling by each alarm's PendingIntent empties the schedule, so every alarm that
        // exists afterwards must have been rebuilt by BootReceiver from the database.
        AlarmManager manager = (AlarmManager) Screens.context().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms()) {
            manager.cancel(alarm.operation);
        }
        new BootReceiver().onReceive(Screens.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * Converts to a Calendar in the default time zone, the same zone the reminders are set in.
     */
    private static Calendar at(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    @Test
    public void plansFromTheListsAndTypedAppearInMyPlanAndUnlockUrgeSurfing() {
        // visible() attaches the window so the spinners and list can lay out and deliver their
        // selections.
        CreatePlan create = Robolectric.buildActivity(CreatePlan.class).setup().visible().get();
        // The first spinner's position selects the then-array, so position 3 fills the second
        // spinner from thens3, as the ifs[3] and thens3[1] pair below confirms.
        choose(create.findViewById(R.id.createplan_spinner1), 3);
        assertEquals(View.VISIBLE, create.findViewById(R.id.createplan_spinner2).getVisibility());
        choose(create.findViewById(R.id.createplan_spinner2), 1);
        create.findViewById(R.id.createplan_button).performClick();
        assertEquals(MyPlan.class.getName(), Screens.started(create));
        // Saving any plan clears urge_surfing_locked, which Menu uses to unlock urge surfing.
        assertFalse(Screens.prefs().getBoolean("urge_surfing_locked", true));

        CreatePlan typed = Robolectric.buildActivity(CreatePlan.class).setup().visible().get();
        // Position 10 switches to typed entry, so the two text boxes supply the plan instead of
        // the spinners.
        choose(typed.findViewById(R.id.createplan_spinner1), 10);
        ((EditText) typed.findViewById(R.id.createtext_enter1)).setText("it rains");
        ((EditText) typed.findViewById(R.id.createtext_enter2)).setText("I will read");
        typed.findViewById(R.id.createplan_button).performClick();

        // With my_plan_first false, MyPlan lists plans instead of starting IfThenInstructions.
        Screens.prefs().edit().putBoolean("my_plan_first", false).commit();
        MyPlan myPlan = Robolectric.buildActivity(MyPlan.class).setup().visible().get();
        ListView list = myPlan.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        // Each row is inflated through the adapter to read its if_then text, in the order the
        // plans were saved.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.if_then)).getText().toString());
        }
        assertEquals(Arrays.asList("If " + array(R.array.ifs)[3] + " then " + array(R.array.thens3)[1], "If it rains then I will read"), shown);

        // Row 1 is the typed plan; its notification button passes that row's sentence to
        // NotifyPlan, and edit_delete opens EditPlan.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.notification).performClick();
        Intent notify = shadowOf(myPlan).getNextStartedActivity();
        assertEquals(NotifyPlan.class.getName(), notify.getComponent().getClassName());
        assertEquals("If it rains then I will read", notify.getStringExtra("string_if_then"));
        row.findViewById(R.id.edit_delete).performClick();
        assertEquals(EditPlan.class.getName(), Screens.started(myPlan));
    }

    @Test
    public void savingWithNothingChosenIsRefused() {
        // With my_plan_first true, MyPlan sends the user to the instructions first.
        Screens.prefs().edit().putBoolean("my_plan_first", true).commit();
        MyPlan myPlan = Robolectric.buildActivity(MyPlan.class).setup().get();
        assertEquals(IfThenInstructions.class.getName(), Screens.started(myPlan));

        CreatePlan create = Robolectric.buildActivity(CreatePlan.class).setup().visible().get();
        // Saving with both spinners left untouched is refused with a toast, adds no row and starts
        // no screen.
        create.findViewById(R.id.createplan_button).performClick();
        assertEquals("Please create a plan", Screens.toast());
        assertEquals(0, Screens.rows("SELECT _id FROM if_then_plans").size());
        assertNull(Screens.started(create));
    }

    /**
     * EditPlan receives the full "If ... then ..." sentence and the row id as an int extra, the id
     * narrowed from the long that insert returns.
     */
    private static EditPlan edit(long id, String ifs, String thens) {
        Intent intent = new Intent(Screens.context(), EditPlan.class)
                .putExtra("string_if_then", "If " + ifs + " then " + thens).putExtra("database_id", (int) id);
        return Robolectric.buildActivity(EditPlan.class, intent).setup().visible().get();
    }

    @Test
    public void editPlanOpensAListedPlanOnItsChoicesAndSavesAnotherToTheSameRow() {
        String ifs = array(R.array.ifs)[9], thens = array(R.array.thens9)[1];
        // A decoy row takes id 1, so the plan under edit has id 2 and the save must target
        // database_id rather than the first row.
        Screens.insert("if_then_plans", "if_statement", "x", "then_statement", "y");
        long id = Screens.insert("if_then_plans", "if_statement", ifs, "then_statement", thens);
        EditPlan edit = edit(id, ifs, thens);
        Spinner first = edit.findViewById(R.id.createplan_spinner1_edit);
        Spinner second = edit.findViewById(R.id.createplan_spinner2_edit);
        // EditPlan maps the sentence back to its choices: ifs[9] sits at position 9, and the
        // second spinner holds the matching thens9 entry.
        assertEquals(9, first.getSelectedItemPosition());
        assertEquals(thens, second.getSelectedItem().toString());

        choose(first, 2);
        // Changing the first spinner refills the second from thens2 and resets it to index 0.
        assertEquals(array(R.array.thens2)[0], second.getSelectedItem().toString());
        choose(second, 1);
        edit.findViewById(R.id.saveplan_button).performClick();
        assertEquals(MyPlan.class.getName(), Screens.started(edit));
        // The save rewrites row 2 in place and leaves the decoy row as x and y.
        assertEquals(Arrays.asList(Arrays.asList("x", "y"), Arrays.asList(array(R.array.ifs)[2], array(R.array.thens2)[1])),
                Screens.rows("SELECT if_statement, then_statement FROM if_then_plans ORDER BY _id"));

        // Choosing typed entry while editing shows the text boxes and hides the second spinner.
        choose(first, 10);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.createtext_enter1).getVisibility());
        assertEquals(View.GONE, second.getVisibility());
    }

    @Test
    public void editPlanOpensATypedPlanInTheTextBoxesAndDeletesIt() {
        long id = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        EditPlan edit = edit(id, "it rains", "I will read");
        // A sentence that matches no array entry opens with the spinner hidden and its two halves
        // in the text boxes.
        assertEquals(View.GONE, edit.findViewById(R.id.createplan_spinner1_edit).getVisibility());
        assertEquals("it rains", ((EditText) edit.findViewById(R.id.createtext_enter1)).getText().toString());
        assertEquals("I will read", ((EditText) edit.findViewById(R.id.createtext_enter2)).getText().toString());
        ((EditText) edit.findViewById(R.id.createtext_enter2)).setText("I will cook");
        edit.findViewById(R.id.saveplan_button).performClick();
        // Saving updates the same row, so the table still holds one plan.
        assertEquals(Arrays.asList(Arrays.asList("it rains", "I will cook")), Screens.rows("SELECT if_statement, then_statement FROM if_then_plans"));

        edit.findViewById(R.id.deleteplan_button).performClick();
        assertEquals(0, Screens.rows("SELECT _id FROM if_then_plans").size());
    }

    /**
     * Returns the controller rather than the activity so a test can drive lifecycle steps itself.
     */
    private static ActivityController<NotifyPlan> notifyPlan(long id) {
        Intent intent = new Intent(Screens.context(), NotifyPlan.class)
                .putExtra("string_if_then", "If it rains then I will read").putExtra("database_id", (int) id);
        return Robolectric.buildActivity(NotifyPlan.class, intent).setup().visible();
    }

    @Test
    public void aOneOffReminderIsStoredAndRestoredAfterRebootAtTheSameMoment() {
        long id = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        ActivityController<NotifyPlan> controller = notifyPlan(id);
        NotifyPlan screen = controller.get();
        // Calendar months count from 0, so JANUARY is stored below as "01"; null stands in for the
        // picker widget, which the callbacks do not need here.
        new NotifyPlan.DatePickerFragment().onDateSet(null, 2027, Calendar.JANUARY, 15);
        new NotifyPlan.TimePickerFragment().onTimeSet(null, 19, 5);
        // The screen is stopped and restarted after the picks, as it would be behind the picker
        // dialogs, and the picked values must survive that cycle until Set.
        controller.pause().stop().restart().start().resume();
        screen.findViewById(R.id.plan_notification_set).performClick();
        // Reminder type 1 marks a one-off, with its date kept as dd/MM/yyyy and its time as HH:mm.
        assertEquals(Arrays.asList(Arrays.asList("1", "15/01/2027", "19:05")),
                Screens.rows("SELECT if_then_reminder, if_then_date, if_then_time FROM if_then_plans"));
        assertEquals(1, alarms().size());
        Calendar set = at(alarms().get(0).triggerAtTime);
        assertEquals(Arrays.asList(2027, Calendar.JANUARY, 15, 19, 5),
                Arrays.asList(set.get(Calendar.YEAR), set.get(Calendar.MONTH), set.get(Calendar.DAY_OF_MONTH), set.get(Calendar.HOUR_OF_DAY), set.get(Calendar.MINUTE)));

        reboot();
        Calendar restored = at(alarms().get(0).triggerAtTime);
        // The month is checked separately because the stored string holds 01 for January while
        // Calendar counts from 0, so a parse that skipped that offset would land in February.
        assertEquals(set.get(Calendar.MONTH), restored.get(Calendar.MONTH));
        // Comparing whole minutes ignores seconds and milliseconds, which the stored "19:05" does
        // not keep.
        assertEquals(set.getTimeInMillis() / 60000, restored.getTimeInMillis() / 60000);
        // Restoring the reminders also starts AlarmService.
        assertEquals(AlarmService.class.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aWeeklyReminderSetsOneAlarmPerChosenDayAtTheChosenHourAndIsRestoredAfterReboot() {
        long id = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        NotifyPlan screen = notifyPlan(id).get();
        // The repeat toggle reveals the weekday row, and each day click toggles that day's tag
        // between "clicked" and "unclicked".
        screen.findViewById(R.id.plan_remider_repeat).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.weekdays_layout).getVisibility());
        screen.findViewById(R.id.plan_monday).performClick();
        screen.findViewById(R.id.plan_wednesday).performClick();
        new NotifyPlan.TimePickerFragment().onTimeSet(null, 19, 0);
        screen.findViewById(R.id.plan_notification_set).performClick();
        // Type 2 marks a weekly reminder; the seven-character weekday string starts with Monday,
        // so Monday and Wednesday give "1010000".
        assertEquals(Arrays.asList(Arrays.asList("2", "1010000", "19:00")),
                Screens.rows("SELECT if_then_reminder, if_then_weekdays, if_then_time FROM if_then_plans"));
        assertWeeklyAlarmsOnMondayAndWednesdayAt19();

        reboot();
        assertWeeklyAlarmsOnMondayAndWednesdayAt19();

        NotifyPlan reopened = notifyPlan(id).get();
        assertEquals("clicked", reopened.findViewById(R.id.plan_wednesday).getTag());
        assertEquals("unclicked", reopened.findViewById(R.id.plan_tuesday).getTag());
        // Unticking Monday and setting again must cancel the Monday alarm, leaving only
        // Wednesday's.
        reopened.findViewById(R.id.plan_monday).performClick();
        reopened.findViewById(R.id.plan_notification_set).performClick();
        assertEquals(1, alarms().size());
        assertEquals(Calendar.WEDNESDAY, at(alarms().get(0).triggerAtTime).get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void reopeningASavedReminderAndPressingSetKeepsItsStoredDateAndTime() {
        // The row already holds a one-off for 15/01/2027 at 19:05, and the statics are then set to
        // a different year and hour, so the test fails if Set uses leftover picker values instead
        // of the stored date and time.
        long id = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read",
                "if_then_reminder", 1, "if_then_date", "15/01/2027", "if_then_time", "19:05");
        NotifyPlan.year = 2030;
        NotifyPlan.hour = 7;
        notifyPlan(id).get().findViewById(R.id.plan_notification_set).performClick();
        Calendar set = at(alarms().get(0).triggerAtTime);
        assertEquals(Arrays.asList(2027, Calendar.JANUARY, 15, 19, 5),
                Arrays.asList(set.get(Calendar.YEAR), set.get(Calendar.MONTH), set.get(Calendar.DAY_OF_MONTH), set.get(Calendar.HOUR_OF_DAY), set.get(Calendar.MINUTE)));
    }

    @Test
    public void oneWeeklyAndAnotherPlansOneOffReminderKeepSeparateAlarmsAlsoAfterReboot() {
        long first = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        long twelfth = 0;
        // insert returns the new row id, so eleven more rows after the first leave the last one at
        // id 12.
        for (int i = 0; i < 11; i++) {
            twelfth = Screens.insert("if_then_plans", "if_statement", "x", "then_statement", "y");
        }
        assertEquals(12, twelfth);
        NotifyPlan weekly = notifyPlan(first).get();
        weekly.findViewById(R.id.plan_remider_repeat).performClick();
        weekly.findViewById(R.id.plan_monday).performClick();
        new NotifyPlan.TimePickerFragment().onTimeSet(null, 19, 0);
        weekly.findViewById(R.id.plan_notification_set).performClick();
        NotifyPlan oneOff = notifyPlan(twelfth).get();
        new NotifyPlan.DatePickerFragment().onDateSet(null, 2027, Calendar.JANUARY, 15);
        new NotifyPlan.TimePickerFragment().onTimeSet(null, 19, 5);
        oneOff.findViewById(R.id.plan_notification_set).performClick();
        // If the two reminders' PendingIntents came out equal, AlarmManager would replace one with
        // the other and only one alarm would remain.
        assertEquals(2, alarms().size());

        reboot();
        assertEquals(2, alarms().size());
    }

    @Test
    public void remindersNeverStartInThePastWhenSetOrRestoredAfterReboot() {
        long weekly = Screens.insert("if_then_plans", "if_statement", "it rains", "then_statement", "I will read");
        // A one-off dated in 2020 is already past; it is stored but never scheduled, so it must
        // not reappear as an eighth alarm after the reboot.
        Screens.insert("if_then_plans", "if_statement", "x", "then_statement", "y",
                "if_then_reminder", 1, "if_then_date", "15/01/2020", "if_then_time", "19:05");
        NotifyPlan screen = notifyPlan(weekly).get();
        screen.findViewById(R.id.plan_remider_repeat).performClick();
        for (int day : new int[] {R.id.plan_monday, R.id.plan_tuesday, R.id.plan_wednesday, R.id.plan_thursday,
                R.id.plan_friday, R.id.plan_saturday, R.id.plan_sunday}) {
            screen.findViewById(day).performClick();
        }
        // Midnight today has already passed, so today's alarm must move a week ahead instead of
        // firing in the past.
        new NotifyPlan.TimePickerFragment().onTimeSet(null, 0, 0);
        screen.findViewById(R.id.plan_notification_set).performClick();
        assertAllSevenAlarmsAreAhead();

        reboot();
        assertAllSevenAlarmsAreAhead();
    }

    private static void assertAllSevenAlarmsAreAhead() {
        assertEquals(7, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
    }

    private static void assertWeeklyAlarmsOnMondayAndWednesdayAt19() {
        List<Integer> days = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            // Each weekly alarm repeats every seven days from its own weekday.
            assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(19, at(alarm.triggerAtTime).get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at(alarm.triggerAtTime).get(Calendar.MINUTE));
            days.add(at(alarm.triggerAtTime).get(Calendar.DAY_OF_WEEK));
        }
        // The shadow's alarm order is not fixed, so the days are sorted first; Calendar.MONDAY (2)
        // sorts before WEDNESDAY (4).
        days.sort(null);
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY), days);
    }

    @Test
    public void theReminderPostsThePlanAndItsTapOpensTheDialog() {
        Intent start = new Intent(Screens.context(), IfThenNotificationService.class).putExtra("if_then_text", "If it rains then I will read");
        // startCommand takes flags 0 and start id 1, and the service must post its notification
        // under id 3.
        Robolectric.buildService(IfThenNotificationService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) Screens.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(3);
        assertEquals("Remember your plan", shadowOf(posted).getContentTitle().toString());
        assertEquals("If it rains then I will read", shadowOf(posted).getContentText().toString());
        // The saved intent is the one wrapped in the notification's tap PendingIntent; it opens
        // the dialog with the plan prefixed by "Remember: ".
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(EmergencyButtonNotificationDialog.class.getName(), tap.getComponent().getClassName());
        assertEquals("Remember: If it rains then I will read", tap.getStringExtra("dialog_text"));
    }

    @Test
    public void ifThenInstructionsOpenOneSectionAtATimeAndLeadToCreatePlan() {
        IfThenInstructions screen = Robolectric.buildActivity(IfThenInstructions.class).setup().get();
        TextView two = screen.findViewById(R.id.if_then_plan_instructions_text2short);
        TextView four = screen.findViewById(R.id.if_then_plan_instructions_text4short);
        String twoFull = Html.fromHtml(screen.getString(R.string.if_then_plan_instructions_text2)).toString();
        String fourFull = Html.fromHtml(screen.getString(R.string.if_then_plan_instructions_text4)).toString();
        // Tapping a short section shows its full text, rendered from HTML; opening another section
        // folds the first back to its short text, and tapping an open section folds it.
        two.performClick();
        assertEquals(twoFull, two.getText().toString());
        four.performClick();
        assertEquals(fourFull, four.getText().toString());
        assertEquals(screen.getString(R.string.if_then_plan_instructions_text2short), two.getText().toString());
        four.performClick();
        assertEquals(screen.getString(R.string.if_then_plan_instructions_text4short), four.getText().toString());

        // The button clears my_plan_first before opening CreatePlan, so a later MyPlan no longer
        // shows these instructions.
        Screens.prefs().edit().putBoolean("my_plan_first", true).commit();
        screen.findViewById(R.id.if_then_plan_instruction_button).performClick();
        assertFalse(Screens.prefs().getBoolean("my_plan_first", true));
        assertEquals(CreatePlan.class.getName(), Screens.started(screen));
    }
}
