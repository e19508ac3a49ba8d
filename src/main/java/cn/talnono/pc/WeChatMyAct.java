/*
 * Shows the static act_wechat_my layout and sets the text of the shared title bar fragment; it
 * does nothing else.
 */
package cn.talnono.pc;

import android.os.Bundle;

import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

/** 微信公众号 */
public class WeChatMyAct extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wechat_my);
        ((TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title)).setTitle("微信公众号");
    }
}
