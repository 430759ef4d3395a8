package com.torrenix.wordsearchlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbedor.dict.MainLooper;

import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Does what a reader does to the library's UI under Robolectric, and what a device's WebView does. */
public final class UiDriver {
    private UiDriver() {
    }

    /** An app's reading screen: one TextView. */
    public static class ReaderActivity extends Activity {
        public static String text = "我每晚都读书。";
        public static int paddingTop = 40;
        public TextView textView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            textView = new TextView(this);
            textView.setTextSize(22);
            textView.setPadding(40, paddingTop, 40, 40);
            textView.setText(text);
            setContentView(textView);
        }
    }

    /** A point (in the TextView) in the middle of the character at offset. */
    public static float[] pointAt(TextView textView, int offset) {
        Layout layout = textView.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        return new float[]{textView.getTotalPaddingLeft() + x, textView.getTotalPaddingTop() + y};
    }

    /** A long press on the character at offset; with hold 0, a tap. */
    public static void press(TextView textView, int offset, long hold) throws InterruptedException {
        float[] p = pointAt(textView, offset);
        long down = SystemClock.uptimeMillis();
        textView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        MainLooper.run(hold);
        textView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        MainLooper.run(50);
    }

    public static DialogFragment dialog(Activity activity) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("word_search_dialog");
    }

    /**
     * Waits until the dialog's WebView is asked for formatXml, answers with the page's script run
     * in node, and returns the dialog.
     */
    public static DialogFragment fillDialog(Activity activity) throws Exception {
        MainLooper.runUntil(() -> dialog(activity) != null && dialog(activity).getView() != null
                && shadowOf((WebView) dialog(activity).getView().findViewById(R.id.web_view)).getLastEvaluatedJavascript() != null, 5000);
        DialogFragment dialog = dialog(activity);
        ShadowWebView webView = shadowOf((WebView) dialog.getView().findViewById(R.id.web_view));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(runInNode(webView.getLastEvaluatedJavascript()));
        MainLooper.run(100);
        return dialog;
    }

    /** Runs the page's script and the evaluated call in node; the result as a WebView hands it on. */
    public static String runInNode(String javascript) throws Exception {
        String page = new String(Files.readAllBytes(new File("src/main/assets/doc_xml_format.html").toPath()), StandardCharsets.UTF_8);
        String script = page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>"))
                + "\nprocess.stdout.write(JSON.stringify(" + javascript.replaceFirst("^javascript:", "") + "));";
        Process node = new ProcessBuilder("node", "-e", script).start();
        String result = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        node.waitFor();
        return result;
    }

    public static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }
}
