/*
 * Builds the account page. Each row opens a screen, and the phone row offers a call through the
 * host activity's dialog. onResume refreshes the avatar and name from the stored user each time
 * the page returns. The host must be MainAct, which onCreate keeps in mainAct for the call dialog
 * and for switching course when the course screen returns a chosen course id.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.account.AccountInfoAct;
import cn.talnono.main.MainAct;
import cn.talnono.question.BaseQuestionFragment;
import cn.talnono.view.ChoiceListView;
import cn.talnono.view.CircleNetworkImage;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import util.HttpUtil;

/**
 * 我的
 */
public class PersonalCenterFragment extends BaseQuestionFragment implements View.OnClickListener{

    private TextView accountNameView;
    private CircleNetworkImage headImage;

    /**
     * Set in onCreate by casting the host activity, so this fragment only works inside MainAct.
     */
    private MainAct mainAct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainAct = (MainAct) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.act_my, null);
        headImage = (CircleNetworkImage) view.findViewById(R.id.head_personal_center);
        accountNameView=(TextView)view.findViewById(R.id.lbl_accountname);
        // Every row routes to onClick below, which tells the rows apart by view id.
        view.findViewById(R.id.lyt_account).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_course).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_buycourse).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_wchat).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_phone).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_help).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_message).setOnClickListener(this);
        view.findViewById(R.id.lyt_my_setting).setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View v) {
        // The enter and exit trace calls bracket the whole switch, so each branch has to reach the
        // end rather than return early.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.lyt_account:
                startActivity(new Intent(context, AccountInfoAct.class));
                break;
            case R.id.lyt_my_course:
                // EightExamVip opens in two modes: isBuy false with request code 99 for choosing a
                // course, and isBuy true with code 9 for buying. Only code 99 is handled in
                // onActivityResult.
                startActivityForResult(new Intent(context, EightExamVip.class).putExtra("isBuy", false), 99);
                break;
            case R.id.lyt_my_buycourse:
                startActivityForResult(new Intent(context, EightExamVip.class).putExtra("isBuy", true), 9);
                break;
            case R.id.lyt_my_wchat:
                startActivity(new Intent(context, WeChatMyAct.class));
                break;
            case R.id.lyt_my_phone:
                final String number = "0255550100";
                mainAct.showDialog("提示",number,"呼叫",new ChoiceListView.DialogClickListener() {
                    @Override
                    public void onButtonClick(int buttonId, View row) {
                        // ACTION_CALL dials straight away, and on Android it needs the CALL_PHONE
                        // permission.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                },"取消",null);
                break;
            case R.id.lyt_my_help:
                startActivity(new Intent(context, EightExamFunction.class));
                break;
            case R.id.lyt_my_message:
                startActivity(new Intent(context, MessageActivity.class));
                break;
            case R.id.lyt_my_setting:
                startActivity(new Intent(context, PersonalSettings.class));
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume so that edits made in other screens show up here; the default
        // image covers both loading and a failed load.
        if (headImage != null) {
            headImage.setImageUrl(HttpUtil.url(App.getUser(context).getIcon()), App.imageCache);
            headImage.setDefaultImageResId(R.drawable.default_headicon);
            headImage.setErrorImageResId(R.drawable.default_headicon);

        }
        accountNameView.setText(App.getUser(context).getLinkman());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 99: //选课
                // The course screen reports a choice with result code 99 rather than RESULT_OK,
                // and an empty or missing courseid leaves the current course unchanged.
                if (resultCode == 99) {
                    String courseId = data.getStringExtra("courseid");
                    if (!TextUtils.isEmpty(courseId)) {
                        mainAct.switchCourse(courseId);
                    }
                }
                break;
        }
    }
}
