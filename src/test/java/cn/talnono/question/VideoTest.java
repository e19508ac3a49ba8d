/*
 * Robolectric tests for recorded course videos, the single-video full-screen player, the
 * live-class home and a live-class chat room. Before each test, the user is logged in and the
 * current course and category statics are set, which the screens read. The surface helper fires
 * the fake surface's callbacks so a player can start. The started helper drains the queued start
 * intents to find a screen. The pass helper moves the main looper's clock so timed work such as
 * study-time reporting runs. The message and click helpers read and press the latest alert dialog.
 * Assertions check both what the views show and what the test server recorded.
 */
package cn.talnono.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.TIMCallBack;
import com.tencent.TIMConversationType;
import com.tencent.TIMGroupManager;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;
import com.tencent.TIMUser;
import com.tencent.TIMValueCallBack;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.domain.BaseMediaCourse;
import cn.talnono.domain.Course;
import cn.talnono.domain.Exam;
import cn.talnono.domain.LiveCourse;
import cn.talnono.main.CategoryHolder;
import cn.talnono.main.MainAct;
import cn.talnono.main.TextEditAct;
import cn.talnono.pc.PalyAct;
import cn.talnono.view.AlivcMediaPlayer;

public class VideoTest extends AppTest {

    /** Logged in, with the course the drawer chose. */
    @Before
    public void chooseCourse() {
        // The course and the category are static fields shared across screens, so they are reset
        // here before each test.
        login();
        Course course = new Course();
        course.setCourseId(101);
        course.setCourseName("通用与基础知识");
        App.getInstance().currentCourse = course;
        CategoryHolder.category = new Exam();
        CategoryHolder.category.setId("1220");
    }

    /** Gives the player its drawing surface, as the window does once the screen is shown. */
    private static void surface(AlivcMediaPlayer player) {
        // The player's container holds its SurfaceView as the first child.
        SurfaceView view = (SurfaceView) ((ViewGroup) player.findViewById(R.id.GLViewContainer_layout_player)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Loops over a copy, so a callback that changes the holder's callback list cannot disturb
        // the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
    }

    /** Picks the first course in the main screen's drawer and taps the entry: the screen it starts. */
    private static Intent fromDrawer(int entry, Class<?> type) {
        return started(drawer(entry), type);
    }

    /** The screen of the given type that the activity has started, once it has. */
    private static Intent started(Activity from, Class<?> type) {
        // A one-element array lets the lambda store the match, since it cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every queued start, discarding the ones of other types and keeping the last
            // match, so a later call sees only starts queued after this one.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void pass(int seconds) {
        // Advances the main looper clock by the given seconds, running every delayed task that
        // falls due, such as periodic progress reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null while no alert has shown, so waitFor can keep polling until one appears.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The click handler may post work, so the looper is drained before the caller checks its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchesCourseVideosResumesWhereLeftAndALockedOneLeadsToThePayScreen() {
        Intent intent = fromDrawer(R.id.category_video, ViewVideoAct1.class);
        ActivityController<ViewVideoAct1> controller = Robolectric.buildActivity(ViewVideoAct1.class, intent).setup();
        ViewVideoAct1 act = controller.get();
        AlivcMediaPlayer player = act.findViewById(R.id.mediaPlayer_act_video);
        surface(player);
        waitFor(player::isPlaying);
        ExpandableListView chapters = act.findViewById(R.id.expandLayout_video_view);
        assertEquals(2, chapters.getExpandableListAdapter().getGroupCount());

        pass(60);
        // After 60 seconds of playback the server holds a study time of 60 for this user, course
        // and video.
        waitFor(() -> Integer.valueOf(60).equals(server.videos.studyTime.get("1001|101|23")));
        player.playButton.performClick();
        assertFalse(player.isPlaying());
        int at = player.getCurrentPosition();
        act.findViewById(R.id.ivForward_layout_player_control).performClick();
        // The forward button skips ten seconds: 10000 ms past the paused position.
        assertEquals(at + 10000, player.getCurrentPosition());
        player.playButton.performClick();
        pass(2);
        assertTrue(player.isPlaying());

        player.fullScreenButton.performClick();
        // Full screen asks for landscape. The test then applies the landscape qualifier itself and
        // replays the configuration change, after which the page around the player is hidden.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, act.findViewById(R.id.root_linearlayout).getVisibility());
        // Back in landscape returns to portrait; the portrait change is applied the same way, and
        // the page shows again.
        act.onBackPressed();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, act.findViewById(R.id.root_linearlayout).getVisibility());

        // home button: the screen may go dark; back again: it stays lit
        controller.pause();
        // Pausing releases the screen wake lock and resuming takes it again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        // A fresh screen with the same intent resumes the same video. The position is about 72 s
        // (60 s watched, 10 s skipped, 2 s more), so the history reads 01:1x and playback starts
        // at or after 70000 ms.
        act = Robolectric.buildActivity(ViewVideoAct1.class, intent).setup().get();
        AlivcMediaPlayer again = act.findViewById(R.id.mediaPlayer_act_video);
        surface(again);
        waitFor(again::isPlaying);
        assertTrue(((TextView) act.findViewById(R.id.play_history)).getText().toString().startsWith("您上次看到01:1"));
        assertTrue(again.getCurrentPosition() >= 70000);

        ((ExpandableListView) act.findViewById(R.id.expandLayout_video_view)).performItemClick(null, 2, 0);
        waitFor(() -> "你尚未购买此课程，是否立即购买".equals(message()));
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming the prompt creates an unpaid order on the server and starts the pay screen
        // with the order's id and price, here 68.0.
        Intent pay = started(act, PalyAct.class);
        assertEquals(68.0, pay.getDoubleExtra("orderprice", 0), 0.001);
        assertEquals(Boolean.FALSE, server.members.orders.get(pay.getStringExtra("orderid")).get("paid"));
    }

    @Test
    public void theDrawerAlsoPlaysTheKeyPointAndReviewCourses() {
        // Both drawer entries open the same video screen, each with a course that must reach
        // playback.
        for (int entry : new int[]{R.id.category_video_points, R.id.category_video_review}) {
            ViewVideoAct1 act = Robolectric.buildActivity(ViewVideoAct1.class, fromDrawer(entry, ViewVideoAct1.class)).setup().get();
            AlivcMediaPlayer player = act.findViewById(R.id.mediaPlayer_act_video);
            surface(player);
            waitFor(player::isPlaying);
        }
    }

    @Test
    public void playsOneVideoFullScreenAndAsksBeforeGoingOnOverTheMobileNetwork() {
        // The full-screen player is opened directly with the extras it reads: type, course, video
        // id, status and the video's path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlivcFullMediaPlayer.class).putExtra("type", "18")
                .putExtra("courseId", "101").putExtra("tId", "c1").putExtra("status", "0").putExtra("path", "http://video.example/aly/v1811.mp4");
        ActivityController<AlivcFullMediaPlayer> controller = Robolectric.buildActivity(AlivcFullMediaPlayer.class, intent).setup();
        AlivcFullMediaPlayer act = controller.get();
        AlivcMediaPlayer player = act.findViewById(R.id.mediaPlayer_act_video);
        assertEquals(View.GONE, act.findViewById(R.id.root_linearlayout).getVisibility());
        surface(player);
        // Once the surface exists and playback begins, the server records state 2 for this user
        // and video.
        waitFor(() -> "2".equals(server.videos.crosstalkStates.get("1001|c1")));

        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        // With Wi-Fi connected and mobile data off, the connectivity broadcast leaves playback
        // running.
        network(cm, ConnectivityManager.TYPE_WIFI, true);
        network(cm, ConnectivityManager.TYPE_MOBILE, false);
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Switching to mobile data pauses the video and asks whether to go on; confirming and
        // supplying the surface again restarts playback.
        network(cm, ConnectivityManager.TYPE_WIFI, false);
        network(cm, ConnectivityManager.TYPE_MOBILE, true);
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals("您正在使用移动网络,是否继续播放？", message());
        click(AlertDialog.BUTTON_POSITIVE);
        surface(player);
        waitFor(player::isPlaying);

        // After ten minutes the player stops itself and the server records state 1 for the video.
        pass(600);
        waitFor(() -> "1".equals(server.videos.crosstalkStates.get("1001|c1")));
        assertFalse(player.isPlaying());
        // Even with the video stopped, the wake lock follows pause and resume.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds a network info with subtype 0 and available true, marking it connected or
     * disconnected as requested.
     */
    private static void network(ConnectivityManager cm, int type, boolean connected) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    /** Saves this name in the name editor that the live home opened: the chat room of the class that it enters. */
    private static String classroom(LiveHomeAct act, String name) {
        // Waits for the name editor the live home started, saves the name, and hands its result
        // back to the home. Once the stored user carries the name, it returns the chat room id
        // from the course in the queued chat-room intent.
        Intent edit = started(act, TextEditAct.class);
        TextEditAct editor = Robolectric.buildActivity(TextEditAct.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.etContent_act_text_edit)).setText(name);
        editor.findViewById(R.id.btnSave_act_text_edit).performClick();
        shadowOf(act).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> name.equals(App.getUser(act).getNickname()));
        return ((LiveCourse) started(act, ChatRoomAct.class).getSerializableExtra("data")).getChatroomid();
    }

    @Test
    public void showsTheLiveClassesAndTheirTermsAndAsksForANicknameBeforeTheClassroom() {
        // With no current course, the live home shows an error toast instead of loading.
        App.getInstance().currentCourse = null;
        MainAct main = launchMain();
        main.getSlidingMenu().showMenu();
        main.findViewById(R.id.category_live).performClick();
        Robolectric.buildActivity(LiveHomeAct.class, started(main, LiveHomeAct.class)).setup();
        assertTrue(ShadowToast.showedToast("未知错误"));

        LiveHomeAct act = Robolectric.buildActivity(LiveHomeAct.class, fromDrawer(R.id.category_live, LiveHomeAct.class)).setup().get();
        ExpandableListView list = act.findViewById(R.id.expandList_act_live_home);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("屋顶与楼梯", ((TextView) act.findViewById(R.id.tvTitle_list_live_channel_item)).getText().toString());
        AlivcMediaPlayer player = act.findViewById(R.id.mediaPlayer_act_live_home);
        assertTrue(player.isLive());

        // Clearing the nickname makes entering a class ask for one first.
        App.getUser(act).setNickname(null);
        act.findViewById(R.id.layoutLiving_act_live_home).performClick();
        // Both the live banner and a class in the list lead to the same room, and the last saved
        // name reaches the server account.
        assertEquals("room_f22", classroom(act, "小强"));
        App.getUser(act).setNickname(null);
        list.expandGroup(0);
        list.performItemClick(null, 2, 0);
        assertEquals("room_f22", classroom(act, "小刚"));
        assertEquals("小刚", server.accounts.byName.get("student").get("nickname"));

        // The second tab lists terms: one group of courses, with the term name shown.
        act.findViewById(R.id.btnTab2_act_live_home).performClick();
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("第一周 识图", ((BaseMediaCourse) list.getExpandableListAdapter().getGroup(0)).getTitle());
        assertEquals("第一期", ((TextView) act.findViewById(R.id.tvUnit_act_live_home)).getText().toString());

        // a term's courses cannot be loaded: the error shows and the screen is not left loading
        System.setProperty("talnono.server", "http://127.0.0.1:1");
        act.findViewById(R.id.layoutUnit_act_live_home).performClick();
        ((ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        waitFor(() -> ShadowToast.showedToast(act.getString(R.string.network_error)));
        // After that failure, no loading dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLiveClassChatShowsWhatIsSentAndReceivedAndLoadsItAgainLater() {
        // Learn type 25 shows a plain list of three courses, and tapping the first starts the chat
        // room.
        LiveHomeAct home = Robolectric.buildActivity(LiveHomeAct.class, new Intent().putExtra("LearnType", "25")).setup().get();
        ListView courses = home.findViewById(R.id.listView_act_live_home);
        waitFor(() -> courses.getAdapter().getCount() == 3);
        courses.performItemClick(null, 0, 0);
        Intent intent = started(home, ChatRoomAct.class);
        ActivityController<ChatRoomAct> controller = Robolectric.buildActivity(ChatRoomAct.class, intent).setup();
        ChatRoomAct room = controller.get();
        AlivcMediaPlayer player = room.findViewById(R.id.mediaPlayer_act_chat_room);
        surface(player);
        ListView messages = room.findViewById(R.id.listView_act_chat_room);
        waitFor(player::isPlaying);
        // The count is taken once the room is playing, so it includes any history already loaded.
        int before = messages.getAdapter().getCount();

        ((EditText) room.findViewById(R.id.etContent_act_chat_room)).setText("老师好");
        room.findViewById(R.id.btnSend_act_chat_room).performClick();
        // A sent message is added to the list at once.
        assertEquals(before + 1, messages.getAdapter().getCount());
        // A second messaging client logs in under another identifier and joins the room's group;
        // the looper is idled after each call so its callback runs.
        TIMManager teacher = new TIMManager();
        TIMUser user = new TIMUser();
        user.setIdentifier("teacher");
        teacher.login(0, user, "sig", callback());
        shadowOf(Looper.getMainLooper()).idle();
        new TIMGroupManager(teacher).applyJoinGroup("room_p1", "", callback());
        shadowOf(Looper.getMainLooper()).idle();
        say(teacher, "同学们好");
        waitFor(() -> messages.getAdapter().getCount() == before + 2);
        // Destroying the room and idling lets its teardown finish before the room is opened again.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The reopened room reloads history, ending with the message sent and then the one
        // received.
        ChatRoomAct again = Robolectric.buildActivity(ChatRoomAct.class, intent).setup().get();
        ListView history = again.findViewById(R.id.listView_act_chat_room);
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() >= 2);
        int n = history.getAdapter().getCount();
        assertEquals("老师好", text(history, n - 2));
        assertEquals("同学们好", text(history, n - 1));

        // the closed room no longer takes the room's messages
        say(teacher, "再见");
        waitFor(() -> history.getAdapter().getCount() == n + 1);
        assertEquals(before + 2, messages.getAdapter().getCount());
    }

    /**
     * Builds the row view at that position and reads its second text line.
     */
    private static String text(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    /**
     * Any error reported by the messaging calls fails the test; success needs no action.
     */
    private static TIMCallBack callback() {
        return new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                throw new AssertionError(desc);
            }

            @Override
            public void onSuccess() {
            }
        };
    }

    /** The teacher sends a text to the class's chat room. */
    private static void say(TIMManager teacher, String words) {
        // Wraps the words in a text element and sends it to the room's group conversation; a send
        // error fails the test.
        TIMMessage msg = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText(words);
        msg.addElement(text);
        teacher.getConversation(TIMConversationType.Group, "room_p1").sendMessage(msg, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                throw new AssertionError(desc);
            }

            @Override
            public void onSuccess(TIMMessage value) {
            }
        });
    }
}
