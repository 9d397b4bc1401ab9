/*
 * Checks that the launcher intent opens MainActivity and that its top bar shows the app name. The
 * test server and a bindable service are set up first so the screen's start-up calls have
 * something to reach.
 */
package com.eltavel.admin.paizhi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.eltavel.admin.paizhi.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsIntoTheMainScreenWithThePageTitle() throws Exception {
        TestEnv.server();
        Application app = TestEnv.app();
        // The manifest must name MyApplication as the application class.
        assertTrue(app instanceof MyApplication);
        TestEnv.bindableService(app);
        // Resolves the launcher entry from the manifest instead of naming the activity directly.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(app.getString(R.string.app_name), ((TextView) main.findViewById(R.id.top_bar_title_tv)).getText().toString());
    }
}
