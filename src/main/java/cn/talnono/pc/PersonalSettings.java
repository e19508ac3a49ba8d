/*
 * Shows the settings page, whose logout button clears the stored login and returns to the login
 * screen.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Account;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.LogInActivity;
import cn.talnono.main.TitleBackFragment;

/** 设置：退出登录 */
public class PersonalSettings extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_personal_settings);
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("设置");
        findViewById(R.id.settings_logout).setOnClickListener(v -> {
            // Login state is cleared before the login screen starts: the flag is set to false and
            // an empty Account is saved. Then every tracked activity finishes and LogInActivity
            // starts in a fresh task, so Back cannot return to a logged-in screen.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("login_state", false).apply();
            App.saveAccount(this, new Account());
            App.finishActivities();
            startActivity(new Intent(this, LogInActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }
}
