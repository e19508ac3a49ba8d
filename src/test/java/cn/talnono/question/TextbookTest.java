/*
 * Robolectric tests that walk the knowledge-point and textbook screens from the main drawer down
 * to their content. They check the text shown, the mark the test server stores, the practice
 * screen that starts, the picture viewer's bitmap across pause and close, and the tutorial web
 * view. Screens fill their lists and start the next screen asynchronously, so each step first
 * polls with waitFor until a row or a queued start exists. Only then does it pick up the new
 * activity through the inherited next helper.
 */
package cn.talnono.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.talnono.App;
import cn.talnono.AppTest;
import cn.talnono.R;
import cn.talnono.pic.ImageControl;
import cn.talnono.pic.ImageViewActivity;

public class TextbookTest extends AppTest {

    /**
     * Waits until a start has been queued, then lets next build that activity; list clicks start
     * their screen asynchronously, so calling next at once could find nothing queued.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicking before the adapter has more rows than the position would target a row that does not
     * exist yet, so this waits for the count first.
     */
    private static void clickRow(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        waitFor(() -> list.getCount() > position);
        list.performItemClick(null, position, 0);
    }

    /** Drawer → units → sections → points → the first point's content. */
    private static KnowledgePointContentAct openPoint() {
        KnowledgePointUnitAct units = next(drawer(R.id.category_knowledge), KnowledgePointUnitAct.class);
        clickRow(units, R.id.list_unit, 0);
        KnowledgePointUnitSectionAct sections = next(units, KnowledgePointUnitSectionAct.class);
        clickRow(sections, R.id.list_unit, 0);
        KnowledgeExaminationPointAct points = started(sections, KnowledgeExaminationPointAct.class);
        clickRow(points, R.id.list_unit, 0);
        return started(points, KnowledgePointContentAct.class);
    }

    /**
     * Opens the mark popup, taps the chosen item in the latest popup window, and waits until the
     * hold label shows the expected text, so callers can check stored state afterwards.
     */
    private static void mark(KnowledgePointContentAct content, int item, String label) {
        content.findViewById(R.id.biaoji).performClick();
        shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        waitFor(() -> label.equals(text(content, R.id.knowledhold)));
    }

    @Test
    public void readMarkAndPractiseAKnowledgePoint() {
        KnowledgePointContentAct content = openPoint();
        assertEquals("墙体的分类", text(content, R.id.title_bar_name));
        assertEquals("墙体的分类方法", text(content, R.id.knowledintro));
        assertTrue(text(content, R.id.content).startsWith("按受力情况分为承重墙和非承重墙；按位置分为外墙和内墙。"));
        assertEquals("已学习0次", text(content, R.id.knowledstudent));
        // The two views hold the current index and the total; joined with a slash they must read
        // as point 1 of 2.
        assertEquals("1/2", text(content, R.id.knowledcount) + "/" + text(content, R.id.knowledcount1));

        mark(content, R.id.title_important, "标记为\"重点\"");
        // Marking as important sets the result the screen returns to its caller and stores the
        // same value on the server, under the ids of the seeded point.
        assertEquals("1", shadowOf(content).getResultIntent().getStringExtra("mastervalue"));
        assertEquals("1", server.textbook.marks.get("1001").get("kp10111"));

        content.findViewById(R.id.shuati).performClick();
        waitFor(() -> shadowOf(content).peekNextStartedActivity() != null);
        Intent practice = shadowOf(content).getNextStartedActivity();
        assertEquals(QuestionAct.class.getName(), practice.getComponent().getClassName());
        // The practice screen is started with learn type 2, and the app-wide test paper already
        // holds that point's two questions.
        assertEquals("2", practice.getStringExtra("learnType"));
        assertEquals(2, App.getInstance().testPaper.getQuestionList().size());

        TextView html = content.findViewById(R.id.content);
        // Waits until the first image span's drawable is wider than one pixel, then clicks the
        // first clickable span, which queues the picture viewer built below.
        waitFor(() -> ((Spanned) html.getText()).getSpans(0, html.length(), ImageSpan.class)[0].getDrawable().getIntrinsicWidth() > 1);
        ((Spanned) html.getText()).getSpans(0, html.length(), ClickableSpan.class)[0].onClick(html);
        // The viewer is built from the intent the span click queued; the focus call stands in for
        // the window gaining focus.
        ActivityController<ImageViewActivity> shown = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(content).getNextStartedActivity()).setup();
        shown.get().onWindowFocusChanged(true);
        ImageControl image = shown.get().findViewById(R.id.common_imageview_imageControl1);
        // paused while still shown, then back; then closed: the view never draws a recycled picture
        shown.pause();
        assertFalse(recycled(image));
        shown.resume();
        shown.get().onWindowFocusChanged(true);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != null && !recycled(image));
        shown.get().findViewById(R.id.btn_img_close).performClick();
        assertFalse(recycled(image));
    }

    /**
     * A drawable that is not a bitmap, or a bitmap that is null, counts as not recycled.
     */
    private static boolean recycled(ImageControl image) {
        Bitmap shown = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        return shown != null && shown.isRecycled();
    }

    @Test
    public void markingAgainReplacesTheMarkAndWrongQuestionsNeedSome() {
        KnowledgePointContentAct content = openPoint();
        mark(content, R.id.title_no, "标记为\"不懂\"");
        // The "cancel mark" item leaves the label empty and stores 0, replacing the earlier mark.
        mark(content, R.id.title_cancelmark, "");
        assertEquals("0", server.textbook.marks.get("1001").get("kp10111"));
        content.findViewById(R.id.cuoti).performClick();
        // The seeded point has no wrong questions, so the wrong-questions button only shows a
        // toast instead of opening a screen.
        waitFor(() -> "当前章节暂无试题".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void browseTheTextBookToANodesText() {
        UnitKnowledgePointAct book = next(drawer(R.id.category_textbook), UnitKnowledgePointAct.class);
        ListView nodes = book.findViewById(R.id.list_exam);
        // The book starts with two top-level nodes under the default title.
        waitFor(() -> nodes.getCount() == 2);
        assertEquals("教材精要", text(book, R.id.title_txt));
        nodes.performItemClick(null, 0, 0);
        // Tapping a node with children stays in the same screen, re-titles it, and lists the
        // children.
        waitFor(() -> "第一章 建筑构造".equals(text(book, R.id.title_txt)));
        assertEquals("第一节 墙体", ((TextView) nodes.getAdapter().getView(0, null, nodes).findViewById(R.id.itemTitle)).getText().toString());
        // Tapping a leaf node starts the ebook screen, passing the node's text as the content
        // extra.
        nodes.performItemClick(null, 0, 0);
        UnitEbookAct ebook = started(book, UnitEbookAct.class);
        assertEquals("第一节 墙体", text(ebook, R.id.title_txt));
        assertEquals("墙体按受力情况分为承重墙和非承重墙。\n按位置分为外墙和内墙。", ebook.getIntent().getStringExtra("content"));
        assertTrue(text(ebook, R.id.lbl_ebook).startsWith("墙体按受力情况分为承重墙和非承重墙。"));
    }

    @Test
    public void openTheVideoTutorial() {
        VideoTutorialAct tutorial = next(drawer(R.id.category_tutorial), VideoTutorialAct.class);
        WebView web = tutorial.findViewById(R.id.webView);
        // The tutorial page loads with JavaScript on.
        assertEquals("http://www.exam-app.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
