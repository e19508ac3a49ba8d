package cn.talnono;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import cn.talnono.domain.Account;

public class App extends Application {
    private static App instance;
    private final List<Activity> activities = new ArrayList<Activity>();
    private Account account;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static void addActivity(Activity activity) {
        ((App) activity.getApplication()).activities.add(activity);
    }

    /** 当前登录的账号；未登录时为空账号 */
    public static Account getAccount(Context context) {
        App app = (App) context.getApplicationContext();
        if (app.account == null) {
            String json = PreferenceManager.getDefaultSharedPreferences(app).getString("account", null);
            app.account = json == null ? new Account() : new Gson().fromJson(json, Account.class);
        }
        return app.account;
    }

    public static void saveAccount(Context context, Account account) {
        App app = (App) context.getApplicationContext();
        app.account = account;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("account", new Gson().toJson(account)).apply();
    }
}
