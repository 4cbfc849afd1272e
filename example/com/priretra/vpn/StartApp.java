/*
 * Runs the app from its launcher activity under Robolectric and prints the screen it lands on.
 * startServer runs once before the test and starts the StubServer on the project's data file
 * through Host.server, which also sets the api.server property that Common.API_SERVER takes its
 * first value from. start resolves the launcher intent through the package manager and builds that
 * activity. It waits in Host.nextActivity for the intent that activity starts, builds that second
 * activity and hands its decor view to show. show walks the view tree depth first and prints each
 * visible TextView's text, or its hint in brackets when the text is empty.
 */
package com.priretra.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app's launcher, as the manifest names it, under Robolectric (its host
 * here) against the stand-in API server on 127.0.0.1, follows the screens the app opens, and
 * prints the screen it reached and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() throws Exception {
        Host.server("stubs/server/data.json");
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        System.out.println("Launching " + info.activityInfo.name);
        Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
        Intent next = Host.nextActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("The app reached " + screen.getClass().getSimpleName() + ", which shows:");
        show(screen.getWindow().getDecorView());
    }

    private static void show(View view) {
        // A hidden view hides its whole subtree, so returning here also skips every child of the
        // group.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
