/*
 * Reuses the agreement viewer. It first copies the agreement field out of the jsonObject extra
 * into the agreement extra that the parent reads.
 */
package cn.talnono.course;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import cn.talnono.account.ViewAgreementAct;

/** 支付完成后签署的保过协议：显示 jsonObject 中后台生成的协议 */
public class SignAgreementAct extends ViewAgreementAct {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, so the parent sees the extra. Invalid JSON leaves the
        // extra unset, and a missing key gives an empty string.
        try {
            getIntent().putExtra("agreement", new JSONObject(getIntent().getStringExtra("jsonObject")).optString("agreement"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        // RESULT_OK is set as soon as the screen is created, whatever the user does afterwards.
        setResult(RESULT_OK);
    }
}
