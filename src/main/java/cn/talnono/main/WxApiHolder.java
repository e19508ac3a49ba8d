package cn.talnono.main;

import com.tencent.mm.sdk.openapi.IWXAPI;

/** 注册到微信的 API 对象，界面关闭时注销 */
public class WxApiHolder {
    public static IWXAPI wxApi;
}
