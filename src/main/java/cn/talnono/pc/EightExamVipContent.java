/*
 * Shows one VIP course passed in as a Vip, with its name and end date, and offers two actions. Buy
 * reopens the purchase screen for the same course. Study posts a request for the course and, on
 * success, returns result 99 with the course id to the list screen that opened it, which passes it
 * further up. An error code of 40051 triggers a re-login and other codes a toast, while parse or
 * network failures go to the inherited message handler.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Vip;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.ChoiceListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import net.FormatUtil;
import util.HttpUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 我刷的题—个人中心—VIP课程 act_eight_exam_vip_content.xml
 *
 */
public class EightExamVipContent extends BaseActivity {
    private Vip vip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.addActivity(this);
        setContentView(R.layout.act_eight_exam_vip_content);
        vip = (Vip) getIntent().getSerializableExtra("vip");
        // Without a Vip the screen shows an alert, closes on its button, and returns before
        // initViews can read the missing object.
        if (vip == null) {
            showAlert("发生错误", new ChoiceListView.DialogClickListener() {

                @Override
                public void onClick(int which, View view) {
                    finish();
                }
            });
            return;
        }
        initViews();

    }

    private void initViews() {
        ((TextView) findViewById(R.id.act_eight_exam_vip_content_title)).setText(vip.getCoursename());
        ((TextView) findViewById(R.id.act_eight_exam_vip_content_time)).setText(FormatUtil.formatDate(vip.getEndtime()));
        //进入学习
        findViewById(R.id.tv_studyinto).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                enterStudy();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        //进入购买vip页面
        findViewById(R.id.tv_ToBuy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                openBuyPage();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    public void openBuyPage() {
        // The same Vip is passed on, so the purchase screen fetches member options for this course
        // id.
        startActivity(new Intent(context, EightExamBuyVip.class).putExtra("vip", vip));
    }

    private void enterStudy() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", App.getUser(context).getUid());
        params.put("courseid", vip.getCourseid());
        params.put("state", "1");
        HttpUtil.postForm("https://pe.api3.courses.example:8080/course/setbdyshowcourse", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The reply body is URL-decoded as UTF-8 before it is parsed as JSON.
                    response = URLDecoder.decode(response, "utf-8");
                    JSONObject obj = NBSJSONObjectInstrumentation.init(response);
                    int errcode = obj.optInt("errcode");
                    if (errcode == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("courseid", vip.getCourseid());
                        // Result code 99 is the value EightExamVip checks for before relaying the
                        // course id upward.
                        setResult(99, intent);
                        App.finishActivity(EightExamVipContent.this);
                    } else {
                        // Code 40051 leads to a re-login with the current session id instead of a
                        // toast.
                        if (40051 == errcode) {
                            // 重登录
                            relogin(App.getUser(context).getSessionid());
                        } else {
                            Toast.makeText(context, "进入学习请求失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Decoding or parsing failures send message 1000 with the exception text to
                    // the inherited message handler.
                    messageHandler.obtainMessage(1000, e.getMessage()).sendToTarget();
                }
                // Loading is hidden after every outcome of a received reply.
                hideLoading();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors take the same message route as parse failures.
                messageHandler.obtainMessage(1000, error.getMessage()).sendToTarget();
                hideLoading();
            }
        });
    }

}
