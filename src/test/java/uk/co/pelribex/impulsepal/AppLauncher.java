/*
 * Drives the real app inside Robolectric the way a phone starts it, then reports the screen the
 * user ends up on. The loop builds each requested activity in turn and reads the next one it asked
 * for, stopping at a screen that starts nothing more. The optional login step types into
 * FirstTimeUse and waits for a toast, and the last screen is dumped as text and as a PNG.
 */
package uk.co.pelribex.impulsepal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does (see README): resolves the MAIN/LAUNCHER activity,
 * launches it, follows what it opens on top, prints the top screen's name and texts and saves
 * it as target/screen.png. With -Dlogin=name:password it also logs in on FirstTimeUse.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Screens.context().getPackageName());
        ResolveInfo launcher = Screens.context().getPackageManager().resolveActivity(intent, 0);
        Activity top = null;
        while (intent != null) {
            // The first intent names only the package, so the class comes from the resolved
            // launcher entry; later intents use their own component when they have one.
            Class<? extends Activity> screen = Class.forName(intent.getComponent() != null
                    ? intent.getComponent().getClassName() : launcher.activityInfo.name).asSubclass(Activity.class);
            top = Robolectric.buildActivity(screen, intent).setup().visible().get();
            // Runs work the screen posted while starting, so an activity it opens from a posted
            // task is also caught.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(top).getNextStartedActivity();
        }
        String login = System.getProperty("login");
        // The split keeps any colon after the first in the password: "a:b:c" gives name "a" and
        // password "b:c".
        if (login != null && top instanceof FirstTimeUse) {
            ((EditText) top.findViewById(R.id.username_enter)).setText(login.split(":", 2)[0]);
            ((EditText) top.findViewById(R.id.password_enter)).setText(login.split(":", 2)[1]);
            top.findViewById(R.id.submit_button).performClick();
            // Waits at most 100 rounds of 100 ms, about 10 s of real time, for the login to answer
            // with a toast; each round idles the main looper to run what arrived meanwhile.
            for (int i = 0; i < 100 && Screens.toast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Toast: " + Screens.toast());
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        printTexts(top.getWindow().getDecorView());

        View screen = top.getWindow().getDecorView();
        // The decor view's size follows the configured qualifiers: 360x640 dp at xhdpi, a scale of
        // 2, gives a 720x1280 bitmap, and native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over the hint; an empty field with no hint prints nothing.
            if (text.getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + " (hint): " + text.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
