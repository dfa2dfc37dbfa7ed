package uk.co.pelribex.impulsepal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallShowsFirstTimeUseOverMenu() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(FirstTimeUse.class.getName(), next.getComponent().getClassName());
    }
}
