/*
 * Hosts the app's main screen: a bottom bar of four tabs whose fragments switchTab swaps into one
 * content container, plus a left sliding drawer that holds CategoryHolder. onCreate reads the
 * night-mode preference before the first switchTab(1) so the home fragment receives it. It also
 * stores screen metrics in static fields for other screens and fires three account requests whose
 * callbacks write into the shared App user object. currentTab drives both the repeat-tap guard in
 * switchTab and the drawer's swipe mode in updateTouchMode. Back either closes the drawer,
 * restarts the activity after a night-mode change, or exits on a second press within two seconds.
 */
package cn.talnono.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Exam;
import cn.talnono.pc.PersonalCenterFragment;
import cn.talnono.view.ToastUtil;

import com.alibaba.sdk.android.man.MANServiceProvider;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import util.AppExitHelper;
import util.CommonParams;
import util.HttpUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面,包含四个切换标签,给大标签加载不同的Fragment
 * 加载左滑后的抽屉栏CategoryHolder
 *
 */
public class MainAct extends BaseActivity implements View.OnClickListener{
    /**
     * Drawer obtained from the base activity; it stays null until setupSlidingMenu runs, which is
     * why updateTouchMode checks it.
     */
    private SlidingMenu menu;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; starting at 0 makes
     * the first press always show the hint.
     */
    private long time = 0; /*判断两次按键的时差*/
    /**
     * Integer.MIN_VALUE means no bottom tab is the current content, so the next switchTab call is
     * never skipped; showSelectedCourse sets it back to this value.
     */
    private int currentTab = Integer.MIN_VALUE;

    /*显示菜单栏的开关*/
    public static boolean menuOpen = false;
    /**
     * Views of the highlighted tab, kept so selectTab can clear their selected state before
     * highlighting another tab.
     */
    private LinearLayout selectedTab;
    private ImageView iv;
    private TextView tv;
    /**
     * Recreated on every switch to tab 1; switchCourse writes pendingCourseId into it right after
     * switching.
     */
    public HomeFragment homePage;
    public SharedPreferences sp;
    public static boolean nightModeChanged = false;
    /**
     * True only when the stored "inNight" value is 2.
     */
    public boolean nightMode;
    public BrushHomeFragment brushHomeFragment;
    public CategoryHolder courseHolder;
    /** 刷题、猜你会错、学习记录用的接口：均为本版的 loadinit_v3.2 / loadinitbylid_v2 */
    public static boolean useNewPaper = false, useNewQuestion = false, useRecordApi = false;

    /*存储屏幕宽高,和dpi*/
    public static int screenWidth,screenHeight,screenWidthDp,screenHeightDp;
    /**
     * Pixels per dp, used to derive the dp sizes in onCreate.
     */
    public static float density;
    public static int densityDpi;

    /**
     * Defaults kept until the settings response (what 99) supplies values; handleResponse falls
     * back to the current value when a key is absent.
     */
    public static int brushQuestionNumber = 5;
    public static int brushQuestionMode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); 
        App.addActivity(this);
        // Defaults to 1 when nothing is stored. This must run before switchTab(1) because tab 1
        // copies nightMode into HomeFragment's static flag.
        nightModeState = PreferenceManager.getDefaultSharedPreferences(this).getInt("inNight", 1);
        nightMode = nightModeState == 2;
        /*默认是主页*/
        switchTab(1);
        // The switchTab call above ran while menu was still null, so its updateTouchMode did
        // nothing; setupSlidingMenu sets the initial full-screen touch mode itself.
        setupSlidingMenu();
        findViewById(R.id.main_pagebar).setOnClickListener(this);
        findViewById(R.id.main_findbar).setOnClickListener(this);
        findViewById(R.id.main_personal_centerbar).setOnClickListener(this);
        findViewById(R.id.main_morebar).setOnClickListener(this);
        App.getInstance().onMainCreated();
        App.getInstance().mainStarted = true;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels; 
        screenHeight = dm.heightPixels;
        densityDpi = dm.densityDpi;
        density = dm.density;
        // Pixel sizes are divided by density and truncated, e.g. 1080 px at density 3.0 gives 360
        // dp.
        screenWidthDp = (int)(screenWidth/density);
        screenHeightDp = (int)(screenHeight/density);
        if(LogInActivity.loginFlag) {
        }
        // These three requests run asynchronously, and their callbacks update App and the user
        // object in whatever order the responses arrive.
        checkProjectStatus();
        loadNickname();
        loadAccountInfo();
    }

    /**
     * 加载昵称
     */
    private void loadNickname(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", App.getUser(this.context).getUid());
        HttpUtil.request("http://api2.learning.example/Api/getnickname.ashx", params, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                parseNickname((String)response);
            }

            private void parseNickname(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    // A missing errcode defaults to -1, so only an explicit 0 counts as success;
                    // the error listener is null, so network failures are not reported here.
                    int errCode = json.optInt("errcode",-1);
                    if (errCode == 0) {
                        if (json.has("nickname")) {
                            String nickname = json.getString("nickname");
                            App.getUser(context).setNickname(nickname);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, null);
    }

    /**
     * 加载用户的联系人、手机号、邮箱、QQ号、区域、微信号、身份证号、地址和头像
     */
    private void loadAccountInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", App.getUser(this.context).getUid());
        params.put("sessionid", App.getUser(this.context).getSessionid());
        HttpUtil.request("http://api2.learning.example/Api/myaccount_v3.ashx", params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseAccountInfo((String) response);
            }

            private void parseAccountInfo(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    // Fields are overwritten without checking errcode, and optString yields an
                    // empty string for any absent key, so a missing field blanks the stored value.
                    App.getUser(context).setLinkman(json.optString("linkman"));
                    App.getUser(context).setTel(json.optString("tel"));
                    App.getUser(context).setEmail(json.optString("email"));
                    App.getUser(context).setQq(json.optString("qq"));
                    App.getUser(context).setArea(json.optString("area"));
                    App.getUser(context).setWeixin(json.optString("weixin"));
                    App.getUser(context).setIdCard(json.optString("idcard"));
                    App.getUser(context).setAddress(json.optString("address"));
                    App.getUser(context).setIcon(json.optString("icon"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 查询当前题库是否正在学习中
     */
    private void checkProjectStatus() {
        HashMap<String,String> params =new HashMap<String, String>();
        params.put("sessionid",App.getUser(this.context).getSessionid());
        params.put("uid",App.getUser(this.context).getUid());
        HttpUtil.request("http://api2.learning.example/Api/project/checkproject.ashx", params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                parseProjectCheck((String)response);
            }
            private void parseProjectCheck(String response) {
                try {
                    JSONObject json = NBSJSONObjectInstrumentation.init(response);
                    // Unlike the nickname parser, optInt here defaults to 0, so a response without
                    // errcode is treated as success.
                    int errcode =json.optInt("errcode");
                    if (errcode==0) {
                        if (json.has("isexist")) {
                            int isExist = json.getInt("isexist");
                            // Only an isexist of exactly 1 marks the project as existing; any
                            // other number clears the flag.
                            App.getInstance().projectExists = (isExist == 1);
                            if(LogInActivity.loginFlag){
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors and network errors both end in a toast here, unlike in the other
                    // two requests.
                    showToast(R.string.unknown_json);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                showToast(R.string.network_error);
            }
        });
    }


    @Override
    protected  void onDestroy(){
        super.onDestroy();
        App.getInstance().onMainDestroyed();
        // Clears the analytics user account with empty strings when the main screen is destroyed.
        MANServiceProvider.getService().getMANAnalytics().updateUserAccount("", "");
    }


    @Override
    public void onClick(View v) {
        // The tracing enter and exit calls must stay paired around the switch.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.main_pagebar:
                switchTab(1);
                break;
            case R.id.main_findbar:
                switchTab(2);
                break;
            case R.id.main_personal_centerbar:
                switchTab(3);
                break;
            case R.id.main_morebar:
                switchTab(4);
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }
    
    /**
     * 加载Fragment
     * @param index
     */
    public void switchTab(int index){
        /*防止同一个菜单按钮连续按*/
        if(currentTab!=Integer.MIN_VALUE){
        	// Ignores a tap on the tab already shown; the sentinel check lets the first call, and
        	// any call after showSelectedCourse, through.
        	if (currentTab==index) {
                return;
            }
        } 

        // currentTab is updated even for an index outside 1–4; in that case an empty transaction
        // is committed and the highlight stays unchanged.
        currentTab=index;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch(index){
        case 1:
            // A fresh HomeFragment is built each time, and the previous one's rightClickListener
            // is carried over so it survives tab switches. brushHomeFragment points at the same
            // object, so both fields refer to the current home page.
            HomeFragment oldHomePage =  homePage;
            homePage = new HomeFragment();
            brushHomeFragment = homePage;
            if (oldHomePage != null) {
                homePage.rightClickListener = oldHomePage.rightClickListener;
            }
            // This static flag is set before the transaction commits, so the new fragment sees the
            // current mode.
            HomeFragment.nightMode = nightMode;
            ft.replace(R.id.main_content,homePage);
            selectTab(R.id.main_pagebar,R.id.main_pagebar_image,R.id.main_pagebar_text);
            break;
        case 2:
            ft.replace(R.id.main_content, new FindFragment());
            selectTab(R.id.main_findbar,R.id.main_findbar_image,R.id.main_findbar_text);
            break;
        case 3:
            ft.replace(R.id.main_content, new PersonalCenterFragment());
            selectTab(R.id.main_personal_centerbar, R.id.main_personal_centerbar_image,R.id.main_personal_centerbar_text);
            break;
        case 4:
            ft.replace(R.id.main_content, new MoreFragment());
            selectTab(R.id.main_morebar,R.id.main_morebar_image,R.id.main_morebar_text);
            break;
        }
        ft.commit();
        // The swipe mode depends on currentTab, so this call must follow the assignment above.
        updateTouchMode();
    }

    public void updateTouchMode() {
        if (menu != null) {
            // Full-screen dragging opens the drawer only on the home tab; every other value of
            // currentTab gets a different mode.
            if(currentTab==1){
                menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            }else {
                menu.setTouchModeAbove(2);
            }
        }
    }
    
    /**
     * 设置底部栏所有菜单按钮为未选中状态,设定当前选中按钮为选中,包括布局，文字和图片
     * @param resId 所选中的按钮，传入的为布局id
     * @param imageId 图片id
     * @param textId 文字id
     */
    public void selectTab(int resId,int imageId,int textId) {
        // Clears the previous highlight first; the null checks cover the first call, when nothing
        // is selected yet.
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        
        if (this.iv != null) {
            this.iv.setSelected(false);
        }
        if (this.tv != null) {
            this.tv.setSelected(false);
        }
        
        // The casts require these ids to be a LinearLayout, an ImageView and a TextView in
        // activity_main.
        selectedTab = (LinearLayout) findViewById(resId);
        this.iv = (ImageView) findViewById(imageId);
        this.tv = (TextView) findViewById(textId);
        selectedTab.setSelected(true);
        this.iv.setSelected(true);
        this.tv.setSelected(true);
    }
 
    /**
     * 加载菜单栏抽屉
     */
    private void setupSlidingMenu(){
        // The behind view must be set before the transaction so main_left_fragment exists to host
        // the CategoryHolder kept in courseHolder.
        setBehindContentView(R.layout.main_left_layout); 
        FragmentTransaction t = getSupportFragmentManager().beginTransaction(); 
        t.replace(R.id.main_left_fragment, courseHolder = new CategoryHolder());
        t.commit();
        menu = getSlidingMenu();
        menu.setMode(0);
        // The drawer width comes from a dimension resource, truncated to whole pixels.
        int width = (int) getResources().getDimension(R.dimen.slidingmenu_offset);
        menu.setBehindWidth(width);
        menu.setFadeDegree(0.35f); 
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowDrawable(R.drawable.shadow); 
        menu.setFadeEnabled(true);
        menu.setBehindScrollScale(0.333f);

        // sp is first assigned here, so onBackPressed checks it for null before writing.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        if("建筑八大员岗位资格考试".equals("建筑八大员岗位资格考试")) {
            loadBrushQuestionSettings();
        }
    }

    private void loadBrushQuestionSettings(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(this).getSessionid());
        params.put("uid", App.getUser(this).getUid());
        // The response arrives in handleResponse with what = 99.
        sendRequest("http://api.learning.example/App/brushquestionmode/myset.ashx", params, 99);
    }

    @Override
    public void finish(){
        super.finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
    @Override
    public void onBackPressed(){
        // While the drawer is open, back never exits: it either applies a changed night mode or
        // closes the drawer and returns to the home tab.
        if (menuOpen) {
            if (nightModeChanged) {
                nightModeChanged = false;
                if (sp != null) {
                    // Persists the night-mode value held by the base class, then starts a new
                    // MainAct and finishes every tracked activity so all screens rebuild in the
                    // new mode.
                    sp.edit().putInt("inNight", BaseActivity.nightModeState).commit();
                }
                startActivity(new Intent(context,MainAct.class));
                finish();
                App.finishActivities();
                menuOpen = false;
            } else {
                switchTab(1);
                menu.showContent();
                menuOpen = false;
            }
        } else {
            // Exiting needs two presses within 2000 ms. A press at 10 000 ms shows the hint and
            // stores that time; a second press at 11 500 ms is 1 500 ms later and exits, while one
            // at 12 500 ms only shows the hint again.
            if(System.currentTimeMillis()-time>2000){
                ToastUtil.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                time = System.currentTimeMillis();
            }else{
                // Logout is sent before the activities close, and its result is ignored.
                logout();
                super.onBackPressed();
                App.finishActivities();
                AppExitHelper.exit();
            }
        }
    }
    
    private void logout() {
        HashMap<String, String> params = CommonParams.create();
        params.put("sessionid", App.getUser(context).getSessionid());
        // Fire-and-forget: both listeners are null.
        HttpUtil.request("http://api.learning.example/App/loginout.ashx", params, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to every attached fragment, skipping the null entries the fragment
        // manager's list may contain.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments!=null) {
            for(Fragment f:fragments) {
                if(f!=null)
                    f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void handleResponse(JSONObject data, int what) {
        switch (what) {
            case 99:
                // Only what = 99 is handled; any other code is ignored.
                brushQuestionNumber = data.optInt("brushquestion_number", brushQuestionNumber);
                brushQuestionMode = data.optInt("brushquestion_mode", brushQuestionMode);
                break;
            default:
                break;
        }
    }

    public void showProgress(boolean cancelable) {
        showLoading(cancelable);
    }

    public void hideProgress() {
        hideLoading();
    }

    public void onSessionInvalid(String sessionid) {
        relogin(sessionid);
    }

    /** 课程是否属于当前考试类别（首页把它们排在前面） */
    public boolean isExamCourse(Course course) {
        // Compares each small-class id of the static exam with the course id as a string, e.g.
        // course id 42 matches an Exam whose id is "42"; BrushHomeFragment.exam must already be
        // loaded.
        for (Exam c : BrushHomeFragment.exam.getSmallclass()) {
            if (c.getId().equals(String.valueOf(course.getCourseId()))) return true;
        }
        return false;
    }

    /** 显示当前课程的章节（刷题第二页） */
    public void showSelectedCourse() {
        // Resetting to the sentinel makes a later goBack → switchTab(1) run even though tab 1 was
        // last shown, and lets updateTouchMode pick the non-home swipe mode; the tab highlight is
        // left as it was.
        currentTab = Integer.MIN_VALUE;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new BrushSecondFragment()).commit();
        updateTouchMode();
    }

    /** 从章节页回到刷题主页 */
    public void goBack() {
        switchTab(1);
    }

    /** 切换到课程 courseId：回到首页并选中它 */
    public void switchCourse(String courseId) {
        switchTab(1);
        // Set after switchTab so it reaches the fragment now shown; if tab 1 was already current,
        // switchTab returns early and the existing home page receives it.
        homePage.pendingCourseId = courseId;
    }
}
