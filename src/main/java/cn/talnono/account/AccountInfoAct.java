/*
 * Shows the logged-in account's username, nickname, contact name and phone as read-only text,
 * under a title set through the title fragment.
 */
package cn.talnono.account;

import android.os.Bundle;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Account;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

/** 账号信息 */
public class AccountInfoAct extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_info);
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("账号信息");
        // Comes from the cached account. Before login this is an empty account, so every field
        // shows blank.
        Account account = App.getUser(this);
        ((TextView) findViewById(R.id.account_info_username)).setText(account.getUsername());
        ((TextView) findViewById(R.id.account_info_nickname)).setText(account.getNickname());
        ((TextView) findViewById(R.id.account_info_linkman)).setText(account.getLinkman());
        ((TextView) findViewById(R.id.account_info_tel)).setText(account.getTel());
    }
}
