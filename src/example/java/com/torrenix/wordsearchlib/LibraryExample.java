package com.torrenix.wordsearchlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.dict.OnlineDictEngine;
import com.torrenix.wordsearchlib.search.WordSearchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The app's part, and no more: an Activity shows -Dtext (default: a sentence with a word of the
 * dictionary stand-in), binds it to the library with a DejaVu font, long-presses -Dword and taps
 * the popup's search, then prints the dialog once it is filled. -DtextSearch=true opens the dialog
 * with sdkTextSearch instead. The WebView's JavaScript runs in node, as a device's WebView would
 * run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    public static class ReaderActivity extends Activity {
        TextView textView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            textView = new TextView(this);
            textView.setTextSize(22);
            textView.setPadding(40, 40, 40, 40);
            textView.setText(System.getProperty("text", "他每天晚上都在家里读书。"));
            setContentView(textView);
        }
    }

    @Test
    public void run() throws Exception {
        ReaderActivity activity = Robolectric.setupActivity(ReaderActivity.class);
        TextView textView = activity.textView;
        String word = System.getProperty("word", "读书");
        WordSearchManager manager = WordSearchManager.getInstance();
        manager.sdkInit(OnlineDictEngine.HY_APP_ID, OnlineDictEngine.HY_APP_KEY);
        manager.sdkTextTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));

        if (Boolean.getBoolean("textSearch")) {
            manager.sdkTextSearch(activity, word, 300, 400);
        } else {
            manager.sdkTextViewBinding(activity, textView);
            // A long press on the middle of the word.
            int offset = textView.getText().toString().indexOf(word) + word.length() / 2;
            Layout layout = textView.getLayout();
            float x = textView.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
            float y = textView.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(offset)) - 5;
            long down = SystemClock.uptimeMillis();
            textView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            idle(800);
            textView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            Spanned text = (Spanned) textView.getText();
            for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
                System.out.println("selected: " + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))
                        + String.format(" (colour #%08X)", span.getBackgroundColor()));
            }
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            TextView copy = popup.getContentView().findViewById(R.id.tv_copy);
            TextView search = popup.getContentView().findViewById(R.id.tv_search);
            int[] location = new int[2];
            textView.getLocationOnScreen(location);
            System.out.println("popup: " + copy.getText() + " | " + search.getText() + "; the word's line ends at screen y="
                    + (location[1] + textView.getTotalPaddingTop() + layout.getLineBottom(layout.getLineForOffset(offset))));
            search.performClick();
        }

        // Until the dialog is filled: its WebView's formatXml is run in node.
        DialogFragment dialog = null;
        TextView content = null;
        String evaluated = null;
        for (int i = 0; i < 500 && (content == null || content.getText().toString().equals("数据加载中")); i++) {
            idle(10);
            dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("word_search_dialog");
            if (dialog != null && dialog.getView() != null) {
                content = dialog.getView().findViewById(R.id.tv_content);
                ShadowWebView webView = shadowOf((WebView) dialog.getView().findViewById(R.id.web_view));
                if (webView.getLastEvaluatedJavascript() != null && evaluated == null) {
                    evaluated = webView.getLastEvaluatedJavascript();
                    webView.getLastEvaluatedJavascriptCallback().onReceiveValue(runInNode(evaluated));
                }
            }
        }
        idle(100);
        View root = dialog.getView();
        TextView source = root.findViewById(R.id.tv_source);
        System.out.println("dialog title: " + ((TextView) root.findViewById(R.id.tv_title)).getText());
        System.out.println("dialog content: " + content.getText());
        System.out.println("dialog source: " + (source.getVisibility() == View.VISIBLE ? source.getText() : "(hidden)"));
        System.out.println("dialog at y=" + dialog.getDialog().getWindow().getAttributes().y
                + ", content height " + root.findViewById(R.id.scroll_view).getHeight()
                + ", screen height " + UIUtils.getScreenHeight(activity)
                + ", same font: " + (content.getTypeface() == manager.getTextTypeface()));
    }

    /** Runs the page's script and the evaluated call in node; the result as a WebView hands it on. */
    static String runInNode(String javascript) throws Exception {
        String page = new String(Files.readAllBytes(new File("src/main/assets/doc_xml_format.html").toPath()), StandardCharsets.UTF_8);
        String script = page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>"))
                + "\nprocess.stdout.write(JSON.stringify(" + javascript.replaceFirst("^javascript:", "") + "));";
        Process node = new ProcessBuilder("node", "-e", script).start();
        String result = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        node.waitFor();
        return result;
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
