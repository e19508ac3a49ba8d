/*
 * Application object that holds the state shared across screens: the current course, unit, paper,
 * question and comment, a list of registered activities, the logged-in account, and an image
 * loader. instance is set in onCreate, so the static helpers that rely on it work only after the
 * application has been created. The account is read lazily from the default shared preferences as
 * JSON and written back by saveAccount.
 */
package cn.talnono;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import cn.talnono.domain.Account;
import cn.talnono.domain.Comment;
import cn.talnono.domain.Course;
import cn.talnono.domain.Question;
import cn.talnono.domain.TestPaper;
import cn.talnono.domain.Unit;

public class App extends Application {
    private static App instance;
    /** 渠道号，下单时上报 */
    public static String market = "";
    /**
     * Built once by init and shared by every caller; it is null until init runs.
     */
    public static ImageLoader imageCache;
    /**
     * Holds the activities registered through addActivity, so finishActivities can close them all
     * together. An entry stays until finishActivity or finishActivities removes it.
     */
    private final List<Activity> activities = new ArrayList<Activity>();
    private Account account;

    /** 当前的课程、章节和试卷 */
    public Course currentCourse;
    public Unit currentUnit;
    public TestPaper testPaper;
    public List<Question> scoreQuestions;
    public Question currentQuestion;
    public Comment currentComment;
    public boolean newPaper, needExitDialog = true, isLearning, reportMode, projectExists, mainStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        init(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static void addActivity(Activity activity) {
        ((App) activity.getApplication()).activities.add(activity);
    }

    /**
     * Removes the activity first, so a later finishActivities does not finish it again.
     */
    public static void finishActivity(Activity activity) {
        instance.activities.remove(activity);
        activity.finish();
    }

    public static void finishActivities() {
        // Finishes each activity in the order it was registered, then clears the list in one step.
        // Removing entries inside the loop would break the iteration.
        for (Activity activity : instance.activities) {
            activity.finish();
        }
        instance.activities.clear();
    }

    public static void openActivity(Class<?> type) {
        // NEW_TASK is needed because the application context, not an activity, starts the screen.
        instance.startActivity(new Intent(instance, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onMainCreated() {
        mainStarted = true;
    }

    public void onMainDestroyed() {
        mainStarted = false;
    }

    /** 当前登录的账号；未登录时为空账号 */
    public static Account getAccount(Context context) {
        App app = (App) context.getApplicationContext();
        // Preferences are read only on the first call, and later calls return the cached object. A
        // change is persisted only through saveAccount.
        if (app.account == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(app).getString("account", null);
            // A missing key gives an empty Account whose fields are null, never a null account.
            app.account = json == null ? new Account() : new Gson().fromJson(json, Account.class);
        }
        return app.account;
    }

    /**
     * Returns the same cached object as getAccount. getUserInfo and getInstance(Context) do the
     * same.
     */
    public static Account getUser(Context context) {
        return getAccount(context);
    }

    public static Account getUserInfo(Context context) {
        return getAccount(context);
    }

    public static Account getInstance(Context context) {
        return getAccount(context);
    }

    public static void saveAccount(Context context, Account account) {
        App app = (App) context.getApplicationContext();
        app.account = account;
        // The in-memory field is updated first, so reads see the new account at once while apply
        // writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account", new Gson().toJson(account)).apply();
    }

    /** 初始化需要 Context 的公共对象：图片缓存 */
    public static void init(Context context) {
        // Only the first call builds the request queue and cache; later calls do nothing.
        if (imageCache == null) {
            imageCache = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit of 20 counts entries and at most 20
                // bitmaps are kept.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
    }
}
