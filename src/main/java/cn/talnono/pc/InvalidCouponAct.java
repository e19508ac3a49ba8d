/*
 * Hosts a CouponFragment, created with argument 1, beneath a title fragment labelled for invalid
 * coupons.
 */
package cn.talnono.pc;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.talnono.R;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class InvalidCouponAct extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_list_fragment);
        initViews();
    }

    private void initViews() {
        TitleBackFragment fragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_list_fragment);
        if (fragment != null) {
            fragment.setTitleText("无效优惠券");
        }
        // The content fragment is added only when its container is empty, so a recreated activity
        // whose fragment manager has restored the fragment does not get a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.layoutContent_act_list_fragment) == null) {
            CouponFragment contentFragment = CouponFragment.newInstance(1);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layoutContent_act_list_fragment, contentFragment);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the tracing hooks run here; nothing in this screen registers this listener.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        NBSEventTraceEngine.onClickEventExit();
    }

}
