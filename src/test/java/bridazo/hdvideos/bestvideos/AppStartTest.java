/*
 * Checks the app's start-up path under Robolectric by following each screen to the next. The
 * launcher query only has to include VideoBash, while the package's single launch intent must open
 * MainSplashScreen. Each captured intent is fed into the next activity built from it: the splash
 * leads to OpenActivity, whose button1 leads to SecondActivity, whose button1 leads to
 * MainActivity. Back on that last intro screen must then finish it.
 */
package bridazo.hdvideos.bestvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Starts the app from the manifest's launcher and follows it to the YouTube browser. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsThroughTheIntroScreensToTheBrowser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the query to this package lists every launcher activity the app declares, so
        // the check below passes whether or not other launcher entries exist.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(VideoBash.class.getName()));

        // getLaunchIntentForPackage resolves to one component, and it must be the splash screen
        // rather than VideoBash.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainSplashScreen.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(MainSplashScreen.class, launch).setup().get();
        Intent open = null;
        // Polls up to 50 times with a 100 ms sleep, about five seconds in all, running due
        // main-looper tasks each round, and stops as soon as the splash has started an activity.
        for (int i = 0; i < 50 && open == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            open = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opens the next screen after a second", open);
        assertEquals(OpenActivity.class.getName(), open.getComponent().getClassName());
        // The splash must finish itself once it hands off, not stay in the back stack.
        assertTrue(splash.isFinishing());

        // Building OpenActivity from the captured intent carries over whatever the splash put in
        // it.
        Activity intro = Robolectric.buildActivity(OpenActivity.class, open).setup().get();
        intro.findViewById(R.id.button1).performClick();
        Intent second = shadowOf(intro).getNextStartedActivity();
        assertEquals(SecondActivity.class.getName(), second.getComponent().getClassName());

        Activity quality = Robolectric.buildActivity(SecondActivity.class, second).setup().get();
        quality.findViewById(R.id.button1).performClick();
        Intent browser = shadowOf(quality).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), browser.getComponent().getClassName());
        // After the hand-off to the browser, Back on the quality screen finishes it.
        quality.onBackPressed();
        assertTrue(quality.isFinishing());
    }
}
