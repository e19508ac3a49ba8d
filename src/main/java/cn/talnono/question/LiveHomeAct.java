/*
 * Runs the live-course home screen. On create it fetches either the public-course feed or, when
 * learnType is "26", the formal-course feed, and shows it in a flat list or an expandable list.
 * The first stream with an address found while parsing is loaded into the embedded player. Tapping
 * a live or replay course checks for a nickname, fetches a chat-room token, logs into TIM when no
 * user is logged in, then opens ChatRoomAct. The formal tab loads terms, shows the first term's
 * courses and lets the user switch terms from a popup. A poller, a learning monitor and a poll
 * scheduler follow the activity lifecycle.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.BaseMediaCourse;
import cn.talnono.domain.Chapter;
import cn.talnono.domain.Course;
import cn.talnono.domain.Exam;
import cn.talnono.domain.LiveCourse;
import cn.talnono.domain.ReplayCourse;
import cn.talnono.main.CategoryHolder;
import cn.talnono.main.LiveState;
import cn.talnono.main.TextEditAct;
import cn.talnono.main.WxApiHolder;
import cn.talnono.view.AlivcMediaPlayer;
import cn.talnono.view.ChapterPopup;
import adapter.ExpandableCourseAdapter;
import adapter.LiveCourseAdapter;
import util.CommonParams;
import util.HttpUtil;
import util.LearnMonitor;
import util.LiveStatePoller;
import util.LogUtil;
import util.StatusPollScheduler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.TIMCallBack;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMManager;
import com.tencent.TIMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveHomeAct extends BaseVideoAct {

    private RadioGroup typeGroup;
    private LinearLayout rootLayout;
    private TextView tvTagText;
    private TextView tvCourseTitle;
    private TextView tvCourseTime;
    private TextView btnClassroom;

    private ListView listView;
    private ExpandableListView expandList;

    private View spaceLayout;
    private View unitLayout;
    private View livingLayout;
    private TextView unitText;

    private LiveCourseAdapter liveAdapter;
    private ExpandableCourseAdapter expandAdapter;

    /**
     * Rows for the first tab: the flat public list, or the grouped formal list. It is cleared and
     * refilled on every what 1 or what 2 response.
     */
    private List<BaseMediaCourse> homeCourses = new ArrayList<BaseMediaCourse>();
    /**
     * Courses of the selected term, filled only by responseListener and shown on the second tab.
     */
    private List<BaseMediaCourse> formalCourses = new ArrayList<BaseMediaCourse>();
    /**
     * Terms from the what 4 response. While it is empty, showFormalCourses fetches the terms again
     * instead of reusing them.
     */
    private List<Chapter> formalTerms = new ArrayList<Chapter>();

    private ChapterPopup chapterPopup;

    /**
     * The last tapped course. After a nickname is saved, updateNickname re-enters this course, so
     * every tap path assigns it before calling onCourseSelected.
     */
    private BaseMediaCourse selectedCourse;

    private Course course;
    /**
     * Set by onCourseSelected and by the first successful startPlayer. pollTask does nothing while
     * it is empty.
     */
    private String channelnumber;
    private String liveAddress;
    /**
     * "26" switches the screen to formal-course mode. The value is also sent as the type request
     * parameter and passed on to ChatRoomAct.
     */
    private String learnType;
    private String liveTitle;
    private String liveRemark;
    private String chatroomId;   // 上课聊天室id

    private TextView titleView;
    private LiveStatePoller livePoller;
    private LearnMonitor learnMonitor;
    private StatusPollScheduler pollScheduler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_live_home);
        // The scheduler is created before onCreate ends, because pollTask calls pollScheduler.poll
        // once it runs.
        pollScheduler = new StatusPollScheduler(context);

        learnType = getIntent().getStringExtra("LearnType");
        course = App.getInstance().currentCourse;

        // The poller, monitor and popup are built before initViews, which registers a listener on
        // chapterPopup and would fail if it were still null.
        livePoller = new LiveStatePoller(this, learnType);
        learnMonitor = new LearnMonitor(this, learnType);
        chapterPopup = new ChapterPopup(this);

        initViews();
        initPlayer();

        // Must run after initViews, because loadPublicCourses changes the visibility of the views
        // found there.
        loadPublicCourses();
        pollScheduler.start(pollTask);
    }

    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root_linearlayout);
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.tvTitle_layout_login_title);
        if (titleView != null) {
            // Only "26" gives the formal-course title; any other value, null included, gives the
            // public-course title.
            String text = TextUtils.equals(learnType, "26") ? "直播正式课" : "公开课";
            titleView.setText(text);
        }

        mediaPlayer = (AlivcMediaPlayer) findViewById(R.id.mediaPlayer_act_live_home);

        livingLayout = findViewById(R.id.layoutLiving_act_live_home);

        spaceLayout = findViewById(R.id.layoutSpace_act_live_home);
        typeGroup = (RadioGroup) findViewById(R.id.rgType_act_live_home);
        // The callback uses expandAdapter and unitLayout, which are assigned further down in this
        // method. It therefore relies on no tab change happening before initViews returns. Each
        // switch clears the adapter first so the previous tab's rows never linger.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                expandAdapter.clear();
                switch (checkedId) {
                    case R.id.btnTab1_act_live_home:
                        expandAdapter.setData(homeCourses);
                        spaceLayout.setVisibility(View.GONE);
                        unitLayout.setVisibility(View.GONE);
                        break;
                    case R.id.btnTab2_act_live_home:
                        // The living banner is hidden only on the formal tab; switching back to
                        // tab 1 does not show it again.
                        livingLayout.setVisibility(View.GONE);
                        spaceLayout.setVisibility(View.GONE);
                        unitLayout.setVisibility(View.GONE);
                        showFormalCourses();
                        break;
                }
            }
        });


        chapterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedChapterIndex starts at -1, and the automatic load of term 0 in
                // onJsonParsed does not update it. So the first pick from the popup always calls
                // loadChapter, even for position 0; later picks of the current term only close the
                // popup.
                if (selectedChapterIndex != position) {
                    Chapter c = (Chapter) parent.getItemAtPosition(position);
                    loadChapter(c);
                }
                selectedChapterIndex = position;
                chapterPopup.dismiss();
            }
        });

        unitLayout = findViewById(R.id.layoutUnit_act_live_home);
        unitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit bar toggles the term popup, which opens as a dropdown anchored to the
                // bar.
                if (chapterPopup.isShowing()) {
                    chapterPopup.dismiss();
                } else {
                    chapterPopup.showAsDropDown(v);
                }
            }
        });

        unitText = (TextView) findViewById(R.id.tvUnit_act_live_home);


        // These banner views are filled by showCourseInfo with the current live course or the next
        // upcoming one.
        tvTagText = (TextView) findViewById(R.id.tvTag_list_live_channel_item);
        tvCourseTitle = (TextView) findViewById(R.id.tvTitle_list_live_channel_item);
        tvCourseTime = (TextView) findViewById(R.id.tvTime_list_live_channel_item);
        btnClassroom = (TextView) findViewById(R.id.btnClassroom_list_live_channel_item);

        listView = (ListView) findViewById(R.id.listView_act_live_home);
        liveAdapter = new LiveCourseAdapter(this);
        listView.setAdapter(liveAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from liveAdapter. onCourseSelected acts only on LiveCourse and
                // ReplayCourse; other rows just update channelnumber.
                selectedCourse = (BaseMediaCourse) parent.getItemAtPosition(position);
                onCourseSelected(selectedCourse);
            }
        });

        expandList = (ExpandableListView) findViewById(R.id.expandList_act_live_home);
        expandAdapter = new ExpandableCourseAdapter(context);
        expandList.setAdapter(expandAdapter);
        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are fetched by group and child position from the expandable adapter.
                // Returning false reports the click as not consumed.
                selectedCourse = (BaseMediaCourse) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                onCourseSelected(selectedCourse);
                return false;
            }
        });
    }

    /**
     * Storing channelnumber first points pollTask at the tapped course's channel. It happens even
     * for a plain upcoming course, which otherwise does nothing.
     */
    private void onCourseSelected(BaseMediaCourse course) {
        if (course != null) {
            channelnumber = course.getChannelnumber();

            if (course instanceof LiveCourse) {
                // Live courses enter with isReplay false and replays with true; the flag travels
                // through the nickname and chat-room intents.
                enterCourse(course, false);

            } else if (course instanceof ReplayCourse) {
                enterCourse(course, true);
            }
        }
    }

    /**
     * With no nickname, the name editor opens with request code 1 and isReplay is carried along so
     * onActivityResult can resume. The course argument is not passed; the resumed call uses
     * selectedCourse. Otherwise a chat-room token is requested and, on success, TIM login (if
     * needed) leads to openChatRoom.
     */
    private void enterCourse(final BaseMediaCourse course, final boolean isReplay) {
        String nickname = App.getUser(context).getNickname();
        if (TextUtils.isEmpty(nickname)) {
            Intent t = new Intent(context, TextEditAct.class);
            t.putExtra("title", "编辑姓名");
            t.putExtra("hint", nickname);
            t.putExtra("isReplay", isReplay);
            startActivityForResult(t, 1);

        } else {
            showLoading(false);
            HashMap<String, String> params = buildParams();
            // buildParams returns null only when no current course exists, and it has already
            // shown a toast by then.
            if (params != null) {
                HttpUtil.request("http://api2.courses.example/Api/getchatroomtoken.ashx", params, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String error = null;
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing errcode counts as -1, so such a response falls through to
                            // the shared error tail below. errmsg is read before the token check
                            // so it can be shown if the token is absent.
                            int errcode = json.optInt("errcode", -1);
                            error = json.optString("errmsg");
                            if (errcode == 0 && json.has("token")) {
                                String token = json.getString("token");
                                TIMUser user = new TIMUser();
                                user.setAccountType("0000");
                                user.setAppIdAt3rd("0000000000");
                                user.setIdentifier(getChatUid());
                                // When a TIM user is already logged in, the fresh token is not
                                // used and the room opens at once.
                                String currUser = TIMManager.getInstance().getLoginUser();
                                if (TextUtils.isEmpty(currUser)) {
                                    TIMManager.getInstance().login(Integer.valueOf("0000000000"), user, token,
                                            new TIMCallBack() {
                                                @Override
                                                public void onError(int code, String desc) {
                                                    hideLoading();
                                                    LogUtil.d(tag, "login failed. code: " + code + " errmsg: " + desc);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    hideLoading();
                                                    // The chat nickname and avatar are pushed only after
                                                    // a fresh login, using the locally stored user
                                                    // profile.
                                                    setImNickname(App.getUser(context).getNickname());
                                                    setImFaceUrl(App.getUser(context).getIcon());
                                                    openChatRoom(course, isReplay);
                                                }
                                            });
                                } else {
                                    hideLoading();
                                    openChatRoom(course, isReplay);
                                }
                                // Returning here skips the shared tail below. That tail runs on a
                                // non-zero errcode, a missing token, or a JSON parse failure.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error = getString(R.string.unknown_json);
                        }

                        hideLoading();
                        if (error != null) {
                            showToast(error);
                        }
                    }
                }, errorListener);
            }
        }
    }

    /**
     * Request code 2: if the chat room finishes with RESULT_OK, onActivityResult closes this
     * screen as well.
     */
    private void openChatRoom(BaseMediaCourse course, boolean isReplay) {
        Intent t = new Intent(this, ChatRoomAct.class);
        t.putExtra("LearnType", learnType);
        t.putExtra("data", course);
        t.putExtra("isReplay", isReplay);
        startActivityForResult(t, 2);
    }

    /**
     * Sends the edited name to the server. On success it stores the name on the local user and
     * calls enterCourse again; that call now finds a non-empty nickname and goes straight to the
     * token request.
     */
    private void updateNickname(final String nickname, final boolean isReplay) {
        showLoading(false);
        HashMap<String, String> params = buildParams();
        if (params == null) {
            hideLoading();
            return;
        }
        params.put("nickname", nickname);
        HttpUtil.request("http://api2.courses.example/Api/editnickname.ashx", params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String error;
                try {
                    JSONObject json = new JSONObject(response);
                    int errcode = json.optInt("errcode", -1);
                    if (errcode == 0) {
                        // The local user must hold the new name before enterCourse runs, or the
                        // name editor would open again.
                        App.getUser(context).setNickname(nickname);
                        enterCourse(selectedCourse, isReplay);
                        return;
                    } else {
                        error = json.optString("errmsg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    error = getString(R.string.unknown_json);
                }

                hideLoading();
                if (error != null) {
                    showToast(error);
                }
            }
        }, errorListener);
    }

    // 设置聊天室别名
    private void setImNickname(String nickname) {

        TIMFriendshipManager.getInstance().setNickName(nickname, new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        LogUtil.d(tag, "setNickName login failed. code: " + code + " errmsg: " + desc);
                    }

                    @Override
                    public void onSuccess() {
                        LogUtil.d(tag, "setNickName onSuccess. code: ");
                    }
                });
    }

    // 设置聊天室头像
    private void setImFaceUrl(String url) {

        // An empty or null avatar URL skips the TIM call, leaving the current face unchanged.
        if (url!= null && !url.isEmpty())
        {
            TIMFriendshipManager.getInstance().setFaceUrl(url, new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                            LogUtil.d(tag, "setFaceUrl login failed. code: " + code + " errmsg: " + desc);
                        }

                        @Override
                        public void onSuccess() {
                            LogUtil.d(tag, "setFaceUrl onSuccess. code: ");
                        }
                    });
        }

    }

    // 聊天室用户id
    private String getChatUid() {
        // The same uid is used as the TIM identifier and as the request uid, so the chat identity
        // matches the server account.
        return App.getUser(context).getUid();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 comes from the nickname editor and code 2 from the chat room. The isReplay flag
        // returns through the editor's result intent.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final String nickname = data.getStringExtra("content");
                updateNickname(nickname, data.getBooleanExtra("isReplay", false));
            } else {
                hideLoading();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                onBackPressed();
            }
        }
    }

    /**
     * Builds the parameters shared by every request here: session, uid, course id, learnType, a
     * fixed video source and the device parameters. For example, a course id of 42 is sent as
     * "42". Callers that get null stop without sending anything.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sessionid", App.getUser(context).getSessionid());
        params.put("uid", getChatUid());

        // Falls back to the app-wide current course when the field is still unset; onResume also
        // refreshes it.
        if (course == null) {
            course = App.getInstance().currentCourse;
        }
        if (course == null) {
            params = null;
            showToast("未知错误");
            return params;
        }

        params.put("courseid", String.valueOf(course.getCourseId()));

        params.put("type", learnType);
        params.put("videosource", "aly");
        params.putAll(CommonParams.getDeviceParams());
        return params;
    }

    /**
     * First hides every section, then shows only what the mode needs. Public mode shows the flat
     * list and requests what 2. Formal mode ("26") shows the tabs and the expandable list and
     * requests what 1 from the formal endpoint.
     */
    private void loadPublicCourses() {
        showLoading(false);
        HashMap<String, String> params = buildParams();

        String url = "http://api.courses.example/App/liveclass/getpubliccourse.ashx";
        int what = 2;

        livingLayout.setVisibility(View.GONE);
        spaceLayout.setVisibility(View.GONE);
        expandList.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        typeGroup.setVisibility(View.GONE);
        unitLayout.setVisibility(View.GONE);
        if (TextUtils.equals(learnType, "26")) {
            typeGroup.setVisibility(View.VISIBLE);
            unitLayout.setVisibility(View.GONE);
            expandList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            url = "http://api.courses.example/App/liveclass/getformalcourse_v2.ashx";
            what = 1;
        }

        requestJson(url, params, what);
    }

    /**
     * Position of the term last picked in the popup, compared on the next pick to skip reloading
     * the same term.
     */
    private int selectedChapterIndex = -1;

    /**
     * The unit bar shows the term name before the request finishes. The response goes to the
     * shared responseListener, which replaces formalCourses. This call has its own error listener,
     * which hides the loading indicator too.
     */
    private void loadChapter(Chapter chapter) {
        showLoading(false);
        unitText.setText(chapter.getNodeName());
        HashMap<String, String> params = buildParams();
        params.put("termid", chapter.getNodeId());

        HttpUtil.request("http://api.courses.example/App/liveclass/getformalcourse_v2.ashx?",
                params, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showToast(R.string.network_error);
                        hideLoading();
                    }
                });
    }

    /**
     * The first visit to the formal tab fetches the term list (what 4). Later visits reuse the
     * cached terms and the last formalCourses without a request.
     */
    private void showFormalCourses() {
        if (formalTerms == null || formalTerms.isEmpty()) {
            showLoading(false);
            requestJson("http://api.courses.example/App/liveclass/getformalcourseterm.ashx",
                    buildParams(),
                    4);
        } else {
            expandAdapter.setData(formalCourses);
            spaceLayout.setVisibility(View.VISIBLE);
            unitLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the banner. For date D, start S and end E, the text is D, seven &nbsp; entities, then
     * "S-E"; Html.fromHtml turns the entities into non-breaking spaces so the gap is not
     * collapsed. Only a LiveCourse gets the classroom button, the live tag and a click listener.
     */
    private void showCourseInfo(final BaseMediaCourse course) {
        livingLayout.setVisibility(View.VISIBLE);
        spaceLayout.setVisibility(View.VISIBLE);
        String date = String.format("%1$s&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%2$s-%3$s",
                course.getDate(), course.getStarttime(), course.getEndtime());

        tvCourseTitle.setText(course.getTitle());
        tvCourseTime.setText(Html.fromHtml(date));
        if (course instanceof LiveCourse) {
            btnClassroom.setVisibility(View.VISIBLE);
            livingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assigning selectedCourse here lets the nickname flow resume with this banner
                    // course.
                    onCourseSelected(selectedCourse = course);
                }
            });
            tvTagText.setText("【正在直播】");
        } else {
            btnClassroom.setVisibility(View.GONE);
            tvTagText.setText("【即将开始】");
        }
    }

    /**
     * A latch: the first startPlayer call with a non-empty URL sets it, and nothing in this class
     * clears it.
     */
    private boolean livePlaying = false;

    /**
     * Only the first call with a non-empty URL takes effect. For example, with three replays whose
     * first videocode is empty, the first call is skipped by the empty check, the second starts
     * playback, and the third is ignored by the latch.
     */
    private void startPlayer(String url, String channelnumber, boolean isLiving, String title, String remark, String chatroomId) {
        if (!livePlaying && mediaPlayer != null && !TextUtils.isEmpty(url)) {
            this.channelnumber = channelnumber;
            this.liveAddress = url;
            mediaPlayer.setVideoPath(url);
            mediaPlayer.setLiving(isLiving);
            livePlaying = true;
            liveTitle = title;
            liveRemark = remark;
            this.chatroomId = chatroomId;
        }
    }

    /**
     * The what codes passed to requestJson in this class select a branch: 2 is the public feed, 1
     * the formal feed, 3 an exam category and 4 the formal term list.
     */
    @Override
    protected void onJsonParsed(JSONObject json, int what) {
        super.onJsonParsed(json, what);
        if (what == 2) {
            homeCourses.clear();

            // A live course counts only if its title is non-empty. The list keeps the order live
            // course, next notice, then replays. Because the live course reaches startPlayer
            // first, it wins the player over any replay.
            if (json.has("living") && !TextUtils.isEmpty(json.optJSONObject("living").optString("title"))) {
                JSONObject livingJson = json.optJSONObject("living");
                LiveCourse liveCourse = LiveCourse.parseJson(livingJson.toString());
                homeCourses.add(liveCourse);

                // 播放第一个直播课
                startPlayer(liveCourse.getLiveAddress(), liveCourse.getChannelnumber(),
                        true, liveCourse.getTitle(), liveCourse.getRemark(), liveCourse.getChatroomid());
            }

            if (json.has("nextnotice")) {
                JSONObject nextJson = json.optJSONObject("nextnotice");
                if (!TextUtils.isEmpty(nextJson.optString("title"))) {
                    homeCourses.add(BaseMediaCourse.parseJson(nextJson.toString()));
                }
            }

            if (json.has("replay")) {
                JSONArray array = json.optJSONArray("replay");
                int length = array.length();

                // 解析回放课程列表
                for (int i = 0; i < length; i++) {
                    String elem = array.optString(i);
                    ReplayCourse replay = ReplayCourse.parseJson(elem);
                    // 播放第一个回放课
                    startPlayer(replay.getVideocode(), replay.getChannelnumber(),
                            false, replay.getTitle(), replay.getRemark(), replay.getChatroomid());

                    homeCourses.add(replay);
                }
            }

            liveAdapter.setData(homeCourses);
        } else if (what == 1) {
            // In the formal feed the banner shows the live course if there is one; the lived flag
            // stops the next notice from overwriting it.
            homeCourses.clear();
            boolean lived = false;

            if (json.has("living")) {
                JSONObject livingJson = json.optJSONObject("living");
                if (!TextUtils.isEmpty(livingJson.optString("title"))) {
                    LiveCourse liveCourse = LiveCourse.parseJson(livingJson.toString());

                    lived = true;

                    // 播放第一个直播课
                    if (!LiveState.livePlaying) {
                        startPlayer(liveCourse.getLiveAddress(), liveCourse.getChannelnumber(),
                                true, liveCourse.getTitle(), liveCourse.getRemark(), liveCourse.getChatroomid());
                    }

                    showCourseInfo(liveCourse);
                }
            }

            if (!lived && json.has("nextnotice")) {
                JSONObject nextJson = json.optJSONObject("nextnotice");
                if (!TextUtils.isEmpty(nextJson.optString("title"))) {
                    showCourseInfo(BaseMediaCourse.parseJson(nextJson.toString()));
                }
            }

            // 解析课程列表
            parseCourseList(json, homeCourses);

            expandAdapter.setData(homeCourses);

        } else if (what == 3) {
            // Builds an Exam from categoryid and categorytitle, with one smallclass entry per
            // courselist element. Each field is set only when its key is present. The exam is
            // stored in CategoryHolder.currentExam, then the course feed is reloaded.
            Exam exam = new Exam();
            if (json.has("categoryid")) {
                exam.setId(json.optString("categoryid"));
            }

            if (json.has("categorytitle")) {
                exam.setTitle(json.optString("categorytitle"));
            }

            if (json.has("courselist")) {
                JSONArray array = json.optJSONArray("courselist");
                int length = array.length();
                JSONObject elem;
                for (int i = 0; i < length; i++) {
                    elem = array.optJSONObject(i);
                    Exam smallclass = new Exam();
                    if (elem.has("id")) {
                        smallclass.setId(elem.optString("id"));
                    }
                    if (elem.has("title")) {
                        smallclass.setTitle(elem.optString("title"));
                    }
                    exam.getSmallclass().add(smallclass);
                }
            }

            CategoryHolder.currentExam = exam;
            loadPublicCourses();
        } else if (what == 4 && json.has("list")) {
            formalTerms.clear();
            JSONArray array = json.optJSONArray("list");
            JSONObject elem;
            Chapter chapter;
            int count = array.length();
            if (count > 0) {
                spaceLayout.setVisibility(View.VISIBLE);
                unitLayout.setVisibility(View.VISIBLE);
                // Each term is stored as chapter type 2 with id, title and subtitle; the first
                // term's courses are requested at once.
                for (int i = 0; i < count; i++) {
                    elem = array.optJSONObject(i);
                    chapter = new Chapter();
                    chapter.setChapterType(2);
                    chapter.setNodeId(elem.optString("id"));
                    chapter.setNodeName(elem.optString("title"));
                    chapter.setDesc(elem.optString("subtitle"));
                    formalTerms.add(chapter);

                    if (i == 0) {
                        // 加载第一个期课
                        loadChapter(chapter);
                    }
                }

                // The popup receives the terms only after the loop, so it always holds the
                // complete list.
                chapterPopup.setChapters(formalTerms);
            } else {
                showToast("未获取到往期课程");
            }
        }
    }

    /**
     * Each "list" element becomes a group course titled by "first", whose children come from
     * "second". A child with a non-empty videocode becomes a replay. Otherwise, if all three aly_
     * fields are non-empty, it becomes a live course; anything else becomes a plain course. A
     * child with both a videocode and aly_ fields becomes a replay, because videocode is checked
     * first. Groups without children are still added.
     */
    private void parseCourseList(JSONObject json, List<BaseMediaCourse> list) {
        // 解析课程列表
        if (json.has("list")) {
            JSONArray array = json.optJSONArray("list");
            int count = array.length();
            JSONObject elem;

            for (int i = 0; i < count; i++) {
                elem = array.optJSONObject(i);
                BaseMediaCourse mediaCourse = new BaseMediaCourse();
                if (elem.has("first")) {
                    mediaCourse.setTitle(elem.optString("first"));
                }

                if (elem.has("second")) {
                    // 子课程列表
                    JSONArray sub = elem.optJSONArray("second");
                    int scount = sub.length();
                    JSONObject subelem;
                    for (int j = 0; j < scount; j++) {
                        subelem = sub.optJSONObject(j);
                        if (!TextUtils.isEmpty(subelem.optString("videocode"))) {
                            ReplayCourse replay = ReplayCourse.parseJson(subelem.toString());
                            mediaCourse.getList().add(replay);
                            // Replays go to startPlayer without the LiveState check, so only this
                            // screen's latch decides.
                            startPlayer(replay.getVideocode(), replay.getChannelnumber(),
                                    false, replay.getTitle(), replay.getRemark(), replay.getChatroomid());
                        } else if (!TextUtils.isEmpty(subelem.optString("aly_domain"))
                                && !TextUtils.isEmpty(subelem.optString("aly_appname"))
                                && !TextUtils.isEmpty(subelem.optString("aly_streamname"))) {
                            LiveCourse live = LiveCourse.parseJson(subelem.toString());
                            // 播放第一个直播课
                            if (!LiveState.livePlaying) {
                                startPlayer(live.getLiveAddress(), live.getChannelnumber(),
                                        true, live.getTitle(), live.getRemark(), live.getChatroomid());
                            }

                            mediaCourse.getList().add(live);
                        } else {
                            mediaCourse.getList().add(BaseMediaCourse.parseJson(subelem.toString()));
                        }
                    }
                }
                list.add(mediaCourse);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // The course is refreshed on each resume, in case the app-wide current course changed
        // while this screen was hidden.
        course = App.getInstance().currentCourse;

        // Live-state polling runs only in formal mode, and the learning monitor runs in both
        // modes.
        if (TextUtils.equals(learnType, "26") && livePoller != null) {
            livePoller.start();
        }

        if (learnMonitor != null) {
            learnMonitor.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the poller stops when paused; the learning monitor and the poll scheduler run until
        // onDestroy.
        if (livePoller != null) livePoller.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (learnMonitor != null) {
            learnMonitor.stop();
        }

        if (responseListener != null) {
            // Cancels pending requests keyed by responseListener's hash code, which are the term
            // course loads.
            HttpUtil.cancel(responseListener.hashCode());
        }
        if (pollScheduler != null) {
            pollScheduler.stop();
        }

        // The shared wxApi is unregistered if present when this screen is destroyed.
        if (WxApiHolder.wxApi != null){
            WxApiHolder.wxApi.unregisterApp();
        }
    }

    @Override
    public void onEnterFullScreen() {
        super.onEnterFullScreen();
        // Hiding the whole root layout leaves only the player visible. onBackPressed uses this
        // GONE state as its full-screen flag.
        rootLayout.setVisibility(View.GONE);
        setFullScreen(true);
    }

    @Override
    public void onExitFullScreen() {
        super.onExitFullScreen();
        rootLayout.setVisibility(View.VISIBLE);
        setFullScreen(false);
    }

    @Override
    public void onBackPressed() {
        // In full screen, back presses the player's full-screen button to leave full screen
        // instead of closing the activity.
        if (rootLayout.getVisibility() == View.GONE) {
            mediaPlayer.fullScreenButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    private TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            // Polls only after a channel is known, from startPlayer or a tap, and only when
            // learnType is set.
            if (!TextUtils.isEmpty(channelnumber) && !TextUtils.isEmpty(learnType)) {
                pollScheduler.poll(channelnumber, learnType);
            }
        }
    };

    /**
     * Shared by the token, nickname and feed requests. It logs the error, shows a network toast
     * and hides the loading indicator.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            LogUtil.e(tag, error.getMessage());
            showToast(R.string.network_error);
            hideLoading();
        }
    };

    /**
     * Handles term course loads only. formalCourses is cleared before parsing so each term
     * replaces the previous one, and the result goes into expandAdapter whatever tab is showing.
     * Any exception during parsing ends in a JSON error toast.
     */
    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            hideLoading();
            try {
                JSONObject json = new JSONObject(response);
                formalCourses.clear();

                parseCourseList(json, LiveHomeAct.this.formalCourses);
                expandAdapter.setData(LiveHomeAct.this.formalCourses);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.unknown_json);
            }
        }
    };
}
