package com.torrenix.wordsearchlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.dict.MainLooper;
import com.torbedor.dict.OnlineDictEngine;
import com.torrenix.wordsearchlib.UiDriver.ReaderActivity;
import com.torrenix.wordsearchlib.search.WordSearchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part, and no more: an Activity shows -Dtext (default: a sentence with a word of the
 * dictionary stand-in), binds it to the library with a DejaVu font, long-presses -Dword and taps
 * the popup's search, then prints the dialog once it is filled. -DtextSearch=true opens the dialog
 * with sdkTextSearch instead. The WebView's JavaScript runs in node, as a device's WebView would
 * run it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        ReaderActivity.text = System.getProperty("text", ReaderActivity.text);
        ReaderActivity activity = Robolectric.setupActivity(ReaderActivity.class);
        TextView textView = activity.textView;
        String word = System.getProperty("word", "读书");
        WordSearchManager manager = WordSearchManager.getInstance();
        manager.sdkInit(OnlineDictEngine.HY_APP_ID, OnlineDictEngine.HY_APP_KEY);
        manager.sdkTextTypeface(Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));

        if (Boolean.getBoolean("textSearch")) {
            manager.sdkTextSearch(activity, word, 300, 120);
        } else {
            manager.sdkTextViewBinding(activity, textView);
            UiDriver.press(textView, textView.getText().toString().indexOf(word), 800);
            Spanned text = (Spanned) textView.getText();
            for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
                System.out.println("selected: " + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))
                        + String.format(" (colour #%08X)", span.getBackgroundColor()));
            }
            PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
            System.out.println("popup: " + UiDriver.text(popup.getContentView(), R.id.tv_copy)
                    + " | " + UiDriver.text(popup.getContentView(), R.id.tv_search));
            popup.getContentView().findViewById(R.id.tv_search).performClick();
        }

        MainLooper.runUntil(() -> UiDriver.dialog(activity) != null, 1000);
        System.out.println("dialog opens: " + UiDriver.text(UiDriver.dialog(activity).getView(), R.id.tv_title)
                + " / " + UiDriver.text(UiDriver.dialog(activity).getView(), R.id.tv_content));
        MainLooper.run(500);
        DialogFragment dialog = UiDriver.text(UiDriver.dialog(activity).getView(), R.id.tv_content).equals("数据加载中")
                ? UiDriver.fillDialog(activity) : UiDriver.dialog(activity);
        View root = dialog.getView();
        TextView source = root.findViewById(R.id.tv_source);
        System.out.println("dialog title: " + UiDriver.text(root, R.id.tv_title));
        System.out.println("dialog content: " + UiDriver.text(root, R.id.tv_content));
        System.out.println("dialog source: " + (source.getVisibility() == View.VISIBLE ? source.getText() : "(hidden)"));
        int[] line = new int[2];
        textView.getLocationOnScreen(line);
        System.out.println("dialog window at y=" + dialog.getDialog().getWindow().getAttributes().y
                + " below the status bar (" + UIUtils.getStatusBarHeight(activity) + "), " + root.getHeight() + " high; "
                + "the text's first line ends at screen y=" + (line[1] + textView.getTotalPaddingTop() + textView.getLayout().getLineBottom(0))
                + "; screen height " + UIUtils.getScreenHeight(activity)
                + "; content in the given font: " + (((TextView) root.findViewById(R.id.tv_content)).getTypeface() == manager.getTextTypeface()));
    }
}
