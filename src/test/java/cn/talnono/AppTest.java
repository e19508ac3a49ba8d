package cn.talnono;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cn.talnono.main.LogInActivity;
import cn.talnono.main.MainAct;
import stubserver.StubServer;

/** Each test gets a fresh stub server, and the app is pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0).start();
        System.setProperty("talnono.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in as the seed account through the login screen, as a user does. */
    protected static LogInActivity login() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_start", false).commit();
        LogInActivity.loginFlag = false;
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etAccount_act_login)).setText("student");
        ((EditText) login.findViewById(R.id.etPwd_act_login)).setText("123456");
        login.findViewById(R.id.btnLogin_act_login).performClick();
        waitFor(() -> LogInActivity.loginFlag);
        return login;
    }

    /** Runs the main looper until the app's replies have arrived and the condition holds (a minute at most). */
    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Logs in, picks course 101 in the drawer and taps the drawer entry. */
    protected static MainAct drawer(int entry) {
        MainAct main = launchMain();
        main.getSlidingMenu().showMenu();
        ListView courses = main.findViewById(R.id.category_courses);
        waitFor(() -> courses.getCount() > 0);
        courses.performItemClick(null, 0, 0);
        main.findViewById(entry).performClick();
        return main;
    }

    /** Starts the screen that the activity asked for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertTrue("no " + type.getSimpleName() + " started", intent != null);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in and starts the main screen that the login screen opened. */
    protected static MainAct launchMain() {
        return next(login(), MainAct.class);
    }

    /** Opens the main screen's "more" tab and the entry with this title. */
    protected static <T extends Activity> T more(MainAct main, String title, Class<T> type) {
        main.findViewById(R.id.main_morebar).performClick();
        waitFor(() -> main.findViewById(R.id.list_more) != null);
        ListView list = main.findViewById(R.id.list_more);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        return next(main, type);
    }
}
