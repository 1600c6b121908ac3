/*
 * Checks under Robolectric that the app's launcher entry opens a screen showing the main play
 * button and the title. The activity is found through the package manager's launch intent rather
 * than named directly, so the test follows whichever activity the manifest marks as the launcher.
 */
package com.aldanor.lollienminhquiz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsOnTheMainScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch target's class name is loaded reflectively and narrowed to Activity so
        // Robolectric can build it; asSubclass throws ClassCastException if that class is not an
        // Activity.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // before any view is looked up.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        // Each view's displayed text must equal its expected string resource, so a layout that
        // hardcodes or swaps these texts fails.
        assertEquals(context.getString(R.string.main_play),
                ((TextView) activity.findViewById(R.id.main_play)).getText().toString());
        assertEquals(context.getString(R.string.main_title),
                ((TextView) activity.findViewById(R.id.txt_main_title)).getText().toString());
    }
}
