package com.torrenix.wordsearchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.dict.MainLooper;
import com.torbedor.dict.OnlineDictEngine;
import com.torrenix.wordsearchlib.UiDriver.ReaderActivity;
import com.torrenix.wordsearchlib.search.WordSearchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The library's UI as an app binds it, against the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WordSearchUiTest {
    /** formatXml of the stand-in's entry for 书, as the page's script gives it. */
    private static final String SHU_HTML = "<b>shū</b><br>形声字。<br><img src='[[1]]'> 写字；记载。如：书写。<br>"
            + "<img src='[[2]]'> 装订成册的著作。如：一本书。<br><img src='[[3]]'> 书信。如：家书。<br><img src='[[4]]'> 音译用字。";

    private final WordSearchManager manager = WordSearchManager.getInstance();
    private ReaderActivity activity;
    private TextView textView;

    @Before
    public void setUp() {
        manager.sdkInit(OnlineDictEngine.HY_APP_ID, OnlineDictEngine.HY_APP_KEY);
        manager.sdkTextTypeface(null);
        ReaderActivity.paddingTop = 40;
    }

    private void open() {
        activity = Robolectric.setupActivity(ReaderActivity.class);
        textView = activity.textView;
    }

    private String selection() {
        Spanned text = (Spanned) textView.getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        if (spans.length == 0) {
            return null;
        }
        assertEquals(0x553A6DD8, spans[0].getBackgroundColor());
        return text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString();
    }

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    /** The two cursor handles now shown, start first. */
    private List<View> handles() {
        List<View> handles = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            View child = root instanceof ViewGroup ? ((ViewGroup) root).getChildAt(0) : null;
            if (child != null && child.getClass().getSimpleName().equals("CursorHandle") && root.isAttachedToWindow()) {
                handles.add(child);
            }
        }
        handles.sort((a, b) -> Integer.compare(screenX(a), screenX(b)));
        return handles;
    }

    private static int screenX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    private int lineOnScreen(boolean bottom) {
        int[] location = new int[2];
        textView.getLocationOnScreen(location);
        return location[1] + textView.getTotalPaddingTop()
                + (bottom ? textView.getLayout().getLineBottom(0) : textView.getLayout().getLineTop(0));
    }

    private void searchFromPopup() throws InterruptedException {
        popup().getContentView().findViewById(R.id.tv_search).performClick();
        MainLooper.runUntil(() -> UiDriver.dialog(activity) != null, 1000);
    }

    @Test
    public void longPressSelectsTheWordAndThePopupSearchesIt() throws Exception {
        open();
        manager.sdkTextViewBinding(activity, textView);
        UiDriver.press(textView, 4, 800);
        assertEquals("读书", selection());
        List<View> handles = handles();
        assertEquals(2, handles.size());
        Bitmap bitmap = Bitmap.createBitmap(14, 14, Bitmap.Config.ARGB_8888);
        handles.get(0).draw(new Canvas(bitmap));
        assertEquals(14, handles.get(0).getWidth());
        assertEquals(0xFF3A6DD8, bitmap.getPixel(7, 7));
        assertEquals("复制", UiDriver.text(popup().getContentView(), R.id.tv_copy).toString());

        searchFromPopup();
        View root = UiDriver.dialog(activity).getView();
        assertEquals("读书", UiDriver.text(root, R.id.tv_title).toString());
        assertEquals("数据加载中", UiDriver.text(root, R.id.tv_content).toString());
        DialogFragment dialog = UiDriver.fillDialog(activity);
        assertTrue(UiDriver.text(root, R.id.tv_content).toString().startsWith("dú shū\n\uFFFC 看着书本出声地读；阅读。"));
        // The selection is in the upper half: the dialog stands below its line.
        assertTrue(dialog.getDialog().getWindow().getAttributes().y + UIUtils.getStatusBarHeight(activity) > lineOnScreen(true));
        assertTrue(root.findViewById(R.id.scroll_view).getHeight() <= 160);
    }

    @Test
    public void dialogStandsAboveASelectionInTheLowerHalf() throws Exception {
        ReaderActivity.paddingTop = 300;
        open();
        manager.sdkTextViewBinding(activity, textView);
        UiDriver.press(textView, 4, 800);
        searchFromPopup();
        DialogFragment dialog = UiDriver.fillDialog(activity);
        int bottom = dialog.getDialog().getWindow().getAttributes().y + UIUtils.getStatusBarHeight(activity) + dialog.getView().getHeight();
        assertTrue(bottom <= lineOnScreen(false));
    }

    @Test
    public void eachBoundTextViewPlacesTheDialogByItsOwnSelection() throws Exception {
        open();
        TextView lower = new TextView(activity);
        lower.setPadding(40, 350, 40, 40);
        lower.setText(ReaderActivity.text);
        activity.addContentView(lower, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        manager.sdkTextViewBinding(activity, textView);
        manager.sdkTextViewBinding(activity, lower);
        UiDriver.press(textView, 4, 800);
        searchFromPopup();
        DialogFragment dialog = UiDriver.fillDialog(activity);
        assertTrue(dialog.getDialog().getWindow().getAttributes().y + UIUtils.getStatusBarHeight(activity) > lineOnScreen(true));
    }

    @Test
    public void copyPutsTheSelectionOnTheClipboard() throws InterruptedException {
        open();
        manager.sdkTextViewBinding(activity, textView);
        UiDriver.press(textView, 5, 800);
        popup().getContentView().findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("读书", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(selection());
    }

    @Test
    public void aTapElsewhereClearsTheSelection() throws InterruptedException {
        open();
        manager.sdkTextViewBinding(activity, textView);
        UiDriver.press(textView, 4, 800);
        UiDriver.press(textView, 0, 0);
        assertNull(selection());
        assertTrue(handles().isEmpty());
        assertFalse(popup().isShowing());
    }

    @Test
    public void draggingAHandleMovesThatEndOnly() throws InterruptedException {
        open();
        manager.sdkTextViewBinding(activity, textView);
        UiDriver.press(textView, 4, 800);
        View start = handles().get(0);
        float dx = UiDriver.pointAt(textView, 3)[0] - UiDriver.pointAt(textView, 4)[0];
        int[] at = new int[2];
        start.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 7, at[1] + 7, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, at[0] + 7 + dx, at[1] + 7, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 7 + dx, at[1] + 7, 0));
        assertEquals("都读书", selection());
    }

    @Test
    public void directSearchOpensTheDialogOnTheLongPress() throws InterruptedException {
        open();
        manager.sdkTextViewBinding(activity, textView, true);
        UiDriver.press(textView, 4, 800);
        MainLooper.runUntil(() -> UiDriver.dialog(activity) != null, 1000);
        assertEquals("读书", UiDriver.text(UiDriver.dialog(activity).getView(), R.id.tv_title).toString());
        assertNull(popup().getContentView().findViewById(R.id.tv_search));
    }

    @Test
    public void textSearchOpensTheDialogAtOffsetYNoTallerThanMaxHeight() throws Exception {
        open();
        manager.sdkTextSearch(activity, "书", 100, 50);
        DialogFragment dialog = UiDriver.fillDialog(activity);
        assertEquals(100 - UIUtils.getStatusBarHeight(activity), dialog.getDialog().getWindow().getAttributes().y);
        assertEquals(50, dialog.getView().findViewById(R.id.scroll_view).getHeight());
        assertEquals("内容源自：聚典平台—《现代汉语词典》", UiDriver.text(dialog.getView(), R.id.tv_source).toString());
    }

    @Test
    public void formatXmlNumbersTheSenses() throws Exception {
        String xml = Files.readAllLines(Paths.get("stubs/servers/dictionary.tsv")).get(1).split("\t")[2];
        assertEquals("\"" + SHU_HTML + "\"", UiDriver.runInNode("formatXml(" + org.json.JSONObject.quote(xml) + ")"));
    }

    @Test
    public void sensesAreNumberedWithCirclesUnderAndOverTen() throws Exception {
        open();
        manager.sdkTextSearch(activity, "书", 100, 0);
        MainLooper.runUntil(() -> UiDriver.dialog(activity) != null && UiDriver.dialog(activity).getView() != null, 5000);
        MainLooper.run(500);
        View root = UiDriver.dialog(activity).getView();
        shadowOf((WebView) root.findViewById(R.id.web_view)).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"<img src='[[3]]'> 三<br><img src='[[12]]'> 十二\"");
        Spanned content = (Spanned) UiDriver.text(root, R.id.tv_content);
        ImageSpan[] numbers = content.getSpans(0, content.length(), ImageSpan.class);
        assertEquals("\uFFFC 三\n\uFFFC 十二", content.toString());
        for (ImageSpan number : numbers) {
            Bitmap circle = ((BitmapDrawable) number.getDrawable()).getBitmap();
            assertEquals(0xFFFFFFFF, circle.getPixel(25, 3));
            int dark = 0;
            for (int x = 0; x < 50; x++) {
                for (int y = 0; y < 50; y++) {
                    dark += (circle.getPixel(x, y) & 0xFF) < 0x80 && circle.getPixel(x, y) >>> 24 == 0xFF ? 1 : 0;
                }
            }
            assertTrue(dark > 10);
        }
    }

    @Test
    public void wordWithNoEntryShowsNotFoundAndNoSource() throws InterruptedException {
        open();
        manager.sdkTextSearch(activity, "天", 100, 0);
        MainLooper.runUntil(() -> UiDriver.dialog(activity) != null
                && UiDriver.text(UiDriver.dialog(activity).getView(), R.id.tv_content).equals("未找到相关释义"), 5000);
        assertEquals(View.GONE, UiDriver.dialog(activity).getView().findViewById(R.id.tv_source).getVisibility());
    }

    @Test
    public void dialogUsesTheGivenTypeface() throws Exception {
        Typeface typeface = Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        manager.sdkTextTypeface(typeface);
        open();
        manager.sdkTextSearch(activity, "书", 100, 0);
        View root = UiDriver.fillDialog(activity).getView();
        for (int id : new int[]{R.id.tv_title, R.id.tv_content, R.id.tv_source}) {
            assertEquals(typeface, ((TextView) root.findViewById(id)).getTypeface());
        }
        assertNotNull(typeface);
    }
}
