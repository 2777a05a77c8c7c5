/*
 * A runnable walkthrough that prints the header and the menu of the first and the refreshed
 * dashboard to standard output.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.Screens;
import shotime.stream.com.R;

/**
 * README's start: does what Android's launcher does, under Robolectric. It saves the account the
 * way the login screen outside this program would, pointing at the stand-in server that the start
 * command runs, starts the MAIN/LAUNCHER activity of the manifest and prints the dashboard; then
 * it taps "Refresh" and prints the dashboard that comes back with the server's content.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the playlist.port system property and falls back to 8080.
        Screens.saveAccount("http://127.0.0.1:" + System.getProperty("playlist.port", "8080"), "demo123",
                "Demo User", "xtream code api");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = show(launch);
        Screens.clickMenu(dashboard, app.getString(R.string.refresh_movie_data));
        Intent restart = null;
        // Polls about ten seconds of real time and idles the main looper each round, so results
        // posted by the refresh get delivered.
        for (int i = 0; i < 100 && restart == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            restart = shadowOf(app).getNextStartedActivity();
        }
        System.out.println(restart == null ? "Refresh did not finish" : "Refreshed from the playlist server.");
        if (restart != null) {
            show(restart);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded by the name in the intent's component. The unchecked cast
        // holds because that name comes from the manifest.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + type.getSimpleName() + " ==");
        System.out.println(Screens.text(activity, R.id.tvUsername));
        // The second header line is printed only when its view is visible.
        if (activity.findViewById(R.id.tvURL).getVisibility() == View.VISIBLE) {
            System.out.println(Screens.text(activity, R.id.tvURL));
        }
        for (String title : Screens.menuTitles(activity)) {
            System.out.println("  - " + title);
        }
        return activity;
    }
}
