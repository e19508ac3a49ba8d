/*
 * Plays a course video next to a group chat. The intent's isReplay flag picks a replay course
 * (recorded video, read-only chat) or a live course (live stream, chat input enabled), and that
 * course supplies both the video path and the chatroom id. onCreate reads the intent, joins the
 * chatroom group and registers this activity as the global message listener, then builds the views
 * and calls initPlayer. History arrives through loadHistoryMessages, incoming messages through
 * onNewMessages and outgoing ones through sendTextMessage; all three feed one adapter and post the
 * same delayed scroll. The cached conversation ties them to one group id, and onDestroy quits the
 * group and unregisters the listener.
 */
package cn.talnono.question;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import adapter.ChatMessageAdapter;
import cn.talnono.R;
import cn.talnono.domain.LiveCourse;
import cn.talnono.domain.ReplayCourse;
import cn.talnono.main.BaseActivity;
import cn.talnono.view.AlivcMediaPlayer;
import cn.talnono.view.xlist.ShareHelper;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.tencent.TIMCallBack;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMGroupAssistantListener;
import com.tencent.TIMGroupCacheInfo;
import com.tencent.TIMGroupManager;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMTextElem;
import com.tencent.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

import util.LearnMonitor;
import util.LiveStatePoller;
import util.LogUtil;

/**
 * 直播聊天室界面
 */
public class ChatRoomAct extends BaseVideoAct implements TIMMessageListener {
    private LinearLayout rootLayout;

    // 这个变量用来判断聊天室是直播还是回放课程
    private boolean replay;
    /**
     * Only one of these is filled, chosen by replay; every chatroom id, title and video path
     * lookup repeats the same replay ? replayCourse : liveCourse choice.
     */
    private ReplayCourse replayCourse;
    private LiveCourse liveCourse;
    private TextView titleView;
    private ImageView shareImage;
    private TextView teacherName;
    private ListView messageList;
    private EditText inputEdit;
    private Button sendButton;

    /**
     * initIntentData creates it before initViews hands it to the ListView, so swapping those two
     * calls in onCreate would attach a null adapter.
     */
    private ChatMessageAdapter adapter;
    /**
     * Filled lazily by getConversation and then reused for loading history, sending, and filtering
     * incoming messages.
     */
    private TIMConversation conversation;

    private ShareHelper shareHelper;

    /**
     * Passed to both helpers; studyTimer is started on resume only when this equals "26" and
     * stopped on every pause, while monitor starts on each resume and stops only in onDestroy.
     */
    private String learnType;
    private LiveStatePoller studyTimer;
    private LearnMonitor monitor;

    // 滚动到消息列表底部
    private Runnable scrollToBottom = new Runnable() {

        @Override
        public void run() {
            // getCount() - 1 selects the last row, so with 3 messages it selects index 2. Callers
            // remove any pending copy before posting it again 150 ms later, so a burst of updates
            // ends in a single scroll.
            messageList.setSelection(messageList.getCount() - 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat_room);

        // Must run before initViews, which reads the replay flag, the course object and the
        // adapter this sets up.
        initIntentData();

        initViews();

        initPlayer();
    }

    private void initIntentData() {
        // Defaults to false, so an intent without the flag is treated as live and its data extra
        // is cast to LiveCourse.
        replay = getIntent().getBooleanExtra("isReplay", false);
        if (replay) {
            replayCourse = (ReplayCourse) getIntent().getSerializableExtra("data");
            // An empty video code shows a toast and returns before the learn helpers, the adapter,
            // the group join and the message listener are set up.
            if (TextUtils.isEmpty(replayCourse.getVideocode())) {
                showToast("播放地址为空");
                return;
            }
        } else {
            liveCourse = (LiveCourse) getIntent().getSerializableExtra("data");
            if (TextUtils.isEmpty(liveCourse.getLiveAddress())) {
                showToast("播放地址为空");
                return;
            }
        }

        learnType = getIntent().getStringExtra("LearnType");
        studyTimer = new LiveStatePoller(this, learnType);
        monitor = new LearnMonitor(this, learnType);

        adapter = new ChatMessageAdapter(context);

        // Joins the group named by the chatroom id with an empty request message; the outcome
        // decides whether history is loaded or a group is created.
        TIMGroupManager.getInstance().applyJoinGroup(replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), "", new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.debug(tag, "applyJoinGroup onError code: " + code + " msg: " + desc);
                // Error code 10013 is treated like success and loads history. Any other error
                // instead tries to create a group whose id is the chatroom id and whose name is
                // the course title, with no initial members; history is not loaded on that path.
                if (10013 == code) {
                    loadHistoryMessages();
                } else {
                    TIMGroupManager.getInstance().createGroup("ChatRoom",
                            new ArrayList<String>(),
                            replay ? replayCourse.getTitle() : liveCourse.getTitle(),
                            replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(),
                            new TIMValueCallBack<String>() {
                                @Override
                                public void onSuccess(String groupId) {
                                    LogUtil.debug(tag, "createGroup onSuccess");
                                }

                                @Override
                                public void onError(int code, String desc) {
                                    LogUtil.debug(tag, "createGroup onError code: " + code + " msg: " + desc);
                                }
                            });
                }
            }

            @Override
            public void onSuccess() {
                LogUtil.debug(tag, "applyJoinGroup onSuccess");
                loadHistoryMessages();
            }
        });

        // Registered with the global IM manager, so onNewMessages receives messages from every
        // conversation and must filter them; onDestroy removes it again.
        TIMManager.getInstance().addMessageListener(this);
    }

    private void loadHistoryMessages() {
        // Requests up to 50 messages with no anchor message.
        getConversation().getMessage(50, null, new TIMValueCallBack<List<TIMMessage>>() {

            @Override
            public void onError(int code, String desc) {
                LogUtil.debug(tag, "get message failed. code: " + code + " errmsg: " + desc);
            }

            @Override
            public void onSuccess(List<TIMMessage> msgs) {
                List<TIMMessage> orderedMsgs = new ArrayList<>();
                // Reverses the returned list: the loop walks from the last index down to 0, so [c,
                // b, a] reaches the adapter as [a, b, c].
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    orderedMsgs.add(msgs.get(i));
                }
                //获取此会话的消息
                if (adapter != null) {
                    adapter.addMessages(orderedMsgs);
                }
                messageList.removeCallbacks(scrollToBottom);
                messageList.postDelayed(scrollToBottom, 150);
            }
        });
    }

    private void initViews() {

        shareHelper = new ShareHelper(this);
        shareHelper.init();

        rootLayout = (LinearLayout) findViewById(R.id.root_linearlayout);
        // Routed through onBackPressed so the on-screen back button leaves full screen first, the
        // same as the hardware key.
        findViewById(R.id.bkw_login_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                onBackPressed();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        titleView = (TextView) findViewById(R.id.tvTitle_layout_login_title);
        // getTitle() is the activity's own title, not the course title.
        titleView.setText(getTitle());
        shareImage = (ImageView) findViewById(R.id.share_img);
        mediaPlayer = (AlivcMediaPlayer) findViewById(R.id.mediaPlayer_act_chat_room);
        if (replay) {
            mediaPlayer.setLiving(false);
        } else {
            mediaPlayer.setLiving(true);
        }
        teacherName = (TextView) findViewById(R.id.tvTeacher_act_chat_room);
        messageList = (ListView) findViewById(R.id.listView_act_chat_room);
        messageList.setAdapter(adapter);

        if (adapter != null) {
            // Any notifyDataSetChanged on the adapter, such as the ones in the send callbacks,
            // jumps to the last row at once, in addition to the delayed scrollToBottom.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    LogUtil.debug(tag, "registerDataSetObserver onChanged");
                    messageList.setSelection(messageList.getCount() - 1);
                }
            });
        }
        inputEdit = (EditText) findViewById(R.id.etContent_act_chat_room);
        sendButton = (Button) findViewById(R.id.btnSend_act_chat_room);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                // Replay chat is read-only: the click shows a toast and returns before any text is
                // read.
                if (replay) {
                    showToast("回放课程不支持留言");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // Whitespace-only input is ignored and leaves the field unchanged; the field is
                // cleared only after sendTextMessage has been called.
                String content = inputEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    sendTextMessage(content);
                    inputEdit.getText().clear();
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        });

        // Uses the same course choice as initIntentData: the replay video code or the live
        // address.
        mediaPlayer.setVideoPath(replay ? replayCourse.getVideocode() : liveCourse.getLiveAddress());
        teacherName.setVisibility(View.GONE);

        // Every callback here only logs the group id or the list size; nothing in the UI reacts to
        // member or group events.
        TIMManager.getInstance().setGroupAssistantListener(new TIMGroupAssistantListener() {
            @Override
            public void onMemberJoin(final String groupId, final List<TIMGroupMemberInfo> list) {
                LogUtil.debug(tag, "setGroupAssistantListener onMemberJoin s: " + groupId + " list " + list.size());
            }

            @Override
            public void onMemberQuit(final String groupId, final List<String> list) {
                LogUtil.debug(tag, "setGroupAssistantListener onMemberQuit s: " + groupId + " list " + list.size());
            }

            @Override
            public void onMemberUpdate(final String groupId, final List<TIMGroupMemberInfo> list) {
                LogUtil.debug(tag, "setGroupAssistantListener onMemberUpdate s: " + groupId + " list " + list.size());
            }

            @Override
            public void onGroupAdd(final TIMGroupCacheInfo timGroupCacheInfo) {
                LogUtil.debug(tag, "setGroupAssistantListener onGroupAdd timGroupCacheInfo: " + timGroupCacheInfo);
            }

            @Override
            public void onGroupDelete(final String groupId) {
                LogUtil.debug(tag, "setGroupAssistantListener onGroupDelete s: " + groupId);
            }

            @Override
            public void onGroupUpdate(final TIMGroupCacheInfo timGroupCacheInfo) {
                LogUtil.debug(tag, "setGroupAssistantListener onGroupUpdate timGroupCacheInfo: " + timGroupCacheInfo);
            }
        });
    }

    /**
     * 获取会话
     */
    private TIMConversation getConversation() {
        // Built on first use from the group type and chatroom id; the id never changes during the
        // activity, so one cached instance serves every call.
        if (conversation == null) {
            conversation = TIMManager.getInstance().getConversation(
                    TIMConversationType.Group,
                    replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid());
        }

        return conversation;
    }

    /**
     * 发送文本消息
     */
    private void sendTextMessage(String text) {
        //获取会话扩展实例
        TIMConversation conversation = getConversation();
        //构造一条消息
        TIMMessage timMessage = new TIMMessage();
        TIMTextElem ele = new TIMTextElem();
        ele.setText(text);
        // A non-zero result means the element was not attached; the message is then dropped
        // without being shown or sent.
        if (timMessage.addElement(ele) != 0) {
            LogUtil.debug(tag, "addElement failure");
            return;
        }
        //发送消息
        conversation.sendMessage(timMessage, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                LogUtil.debug(tag, "sendMessage onError code: " + code + " msg: " + desc);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSuccess(TIMMessage timMessage) {
                LogUtil.debug(tag, "sendMessage onSuccess : " + timMessage);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        if (adapter != null) {
            adapter.addMessage(timMessage);
        }
        messageList.removeCallbacks(scrollToBottom);
        messageList.postDelayed(scrollToBottom, 150);
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        // Keeps only group messages whose conversation identifier equals this chatroom's; messages
        // from other conversations are logged by type and skipped.
        for (TIMMessage msg : list) {
            if (TextUtils.equals(getConversation().getIdentifer(), msg.getConversation().getIdentifer()) &&
                    msg.getConversation().getType() == TIMConversationType.Group) {
                adapter.addMessage(msg);
            } else {
                LogUtil.debug(tag, "addMessageListener onNewMessages : " + msg.getConversation().getType().name());
            }
        }
        // The scroll is posted even when nothing in the batch matched.
        messageList.removeCallbacks(scrollToBottom);
        messageList.postDelayed(scrollToBottom, 150);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The poller runs only while the screen is resumed and only for learn type "26"; onPause
        // stops it whatever the type.
        if (TextUtils.equals(learnType, "26") && studyTimer != null) {
            studyTimer.start();
        }

        // start is called on every resume with no matching stop until onDestroy.
        if (monitor != null) {
            monitor.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (studyTimer != null) {
            studyTimer.stop();
        }
    }

    @Override
    public void onEnterFullScreen() {
        super.onEnterFullScreen();
        // Hiding the root layout leaves only the player; onBackPressed reads this visibility as
        // the full-screen flag.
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
        // A GONE root layout means full screen, so Back clicks the player's full-screen button to
        // leave it instead of closing the activity.
        if (rootLayout.getVisibility() == View.GONE) {
            mediaPlayer.fullScreenButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quits the group only when the course object selected by replay exists; the result is
        // only logged.
        if (replay ? replayCourse != null : liveCourse != null) {
            TIMGroupManager.getInstance().quitGroup(replay ? replayCourse.getChatroomid() : liveCourse.getChatroomid(), new TIMCallBack() {
                @Override
                public void onError(int code, String desc) {
                    LogUtil.debug(tag, "quitGroup onError code: " + code + " s: " + desc);
                }

                @Override
                public void onSuccess() {
                    LogUtil.debug(tag, "quitGroup onSuccess");
                }
            });
        }

        if (monitor != null) {
            monitor.stop();
        }
        // Unregistering stops the global manager from delivering messages to this activity after
        // it is destroyed.
        TIMManager.getInstance().removeMessageListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards every activity result to the static handler on BaseActivity whenever one is
        // set.
        if (BaseActivity.resultHandler != null) {
            BaseActivity.resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }
}
