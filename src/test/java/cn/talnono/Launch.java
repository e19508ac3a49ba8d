/*
 * Runs as a JUnit test only to start a StubServer on a fixed port (system property port, default
 * 8800) and point the app at it through the talnono.server property. It then launches whichever
 * activity the package's launcher intent names under Robolectric. It idles the main looper once,
 * prints each visible TextView in the window's view tree, reports the next activity the screen
 * started if any, and stops the server.
 */
package cn.talnono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Not a test: starts the stub server and the app's launcher activity, and prints what the screen shows.
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8800]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(Integer.getInteger("port", 8800)).start();
        System.setProperty("talnono.server", server.url());
        // The class comes from the package's launcher intent, so a different entry activity needs
        // no change here.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.talnono");
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // A single idle runs work already posted; replies that arrive later are not reflected in
        // the printout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + " (stub server at " + server.url() + ")");
        print(activity.getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("== it opens " + next.getComponent().getShortClassName());
        server.stop();
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text shows the hint in parentheses, so blank input fields are still visible in
            // the output.
            System.out.println("  [" + text.getClass().getSimpleName() + "] " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
