/*
 * Shows a word-lookup popup that positions itself above or below a given screen Y coordinate. It
 * first shows plain text, then a dictionary entry whose XML is formatted by script inside a local
 * HTML page and rendered into a TextView. The caller builds it with a title and placeholder text,
 * calls one of the two parameter setters before showing it, and later passes results to setContent
 * or setHtmlContent. Both of those use views looked up in onCreateView, so they must not be called
 * before the view exists. A layout listener moves the window whenever its height changes, and
 * onStart and configuration changes set its width from the screen width.
 */
package com.torrenix.wordsearchlib.search;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import com.torrenix.wordsearchlib.MaxHeightScrollView;
import com.torrenix.wordsearchlib.R;
import com.torrenix.wordsearchlib.UIUtils;

/**
 * 查词弹窗
 */
@SuppressLint("ValidFragment")
public class WordSearchDialog extends DialogFragment {

    /**
     * Layout modes stored in mType. If neither setter is called, mType stays 0: below the screen
     * centre it is placed like TYPE_TEXT, and above the centre params.y is left unchanged.
     */
    private static int TYPE_SELECT_TEXT = 100; //选择文本
    private static int TYPE_TEXT = 101; //长按屏幕直接选择文本
    /**
     * Pixel correction applied only in TYPE_SELECT_TEXT mode: subtracted when the popup sits above
     * the anchor, added when it sits below.
     */
    private static  int OFFSET_Y_ADJUST = 10; //适配开源库行高误差

    private Context mContext;
    private FrameLayout mRootView;
    private String mTitle;
    private TextView mTvTitle;
    private String mContent;
    private TextView mTvContent;
    private TextView mTvSource; //详情来源
    /**
     * Screen Y of the anchor point; compared with half the screen height to choose above or below.
     */
    private int mOffsetY; //Y偏移量
    /**
     * Only used in TYPE_SELECT_TEXT mode, so the popup placed above clears the whole selected
     * line.
     */
    private int mLineHeight; //文本行高
    /**
     * Zero means no explicit limit, and onCreateView falls back to a density-based height.
     */
    private int mMaxHeight; //文本框最大高度
    private int mType;
    /**
     * Starts at 0, so the first layout with a non-zero height always positions the window.
     */
    private int mOldDialogHeight; //记录弹窗高度，如有变化则重设Y偏移量
    private WebView mWebView; //显示详情内容

    /**
     * Only stores the values; views are created later in onCreateView, so nothing is displayed
     * here.
     */
    public WordSearchDialog(Context context, String title, String content) {
        this.mContext = context;
        this.mTitle = title;
        this.mContent = content;
    }

    /**
     * 选择文本状态下设置参数
     * @param offsetY
     * @param lineHeight
     */
    public void setTypeSelectTextParams(int offsetY, int lineHeight) {
        // Must be called before show(), because the layout listener reads these fields when it
        // first positions the window.
        this.mType = TYPE_SELECT_TEXT;
        this.mOffsetY = offsetY;
        this.mLineHeight = lineHeight;
    }

    /**
     * TYPE_TEXT mode uses a pixel maximum height for the scroll area instead of a line height.
     */
    public void setTypeTextParams(int offsetY, int maxHeight) {
        this.mType = TYPE_TEXT;
        this.mOffsetY = offsetY;
        this.mMaxHeight = maxHeight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //隐藏Dialog自带边框
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //填充根布局
        mRootView = (FrameLayout) View.inflate(getActivity(), R.layout.dialog_word_search, null);

        //设置标题
        mTvTitle = mRootView.findViewById(R.id.tv_title);
        // Null or empty title and content both show as empty text.
        mTvTitle.setText(TextUtils.isEmpty(mTitle) ? "" : mTitle);

        //设置内容
        mTvContent = mRootView.findViewById(R.id.tv_content);
        mTvContent.setText(TextUtils.isEmpty(mContent) ? "" : mContent);

        //设置详情来源
        mTvSource = mRootView.findViewById(R.id.tv_source);

        //设置字体
        Typeface typeface = WordSearchManager.getInstance().getTextTypeface();
        // The typeface comes from the shared manager and is read once per dialog, so later changes
        // only affect new dialogs.
        if (typeface != null) {
            setTextTypeface(typeface);
        }

        //WebView
        mWebView = mRootView.findViewById(R.id.web_view);
        initWebSettings();

        //加载本地HTML
        mWebView.loadUrl("file:///android_asset/doc_xml_format.html");

        //获取最大高度，降低误差建议使用dpi
        MaxHeightScrollView scrollView = mRootView.findViewById(R.id.scroll_view);
        // In TYPE_SELECT_TEXT mode mMaxHeight is never set and stays 0, so this branch applies to
        // it.
        if (mMaxHeight == 0) {
            scrollView.setMaxHeightDensity(160);
        } else {
            scrollView.setMaxHeight(mMaxHeight);
        }

        //获取屏幕中心Y坐标
        final int screenCenterY = UIUtils.getScreenHeight(mContext) / 2;

        //监听Dialog视图变更，更新Y偏移量
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取Dialog高度
                int dialogHeight = mRootView.getHeight();
                // Setting window attributes triggers another layout pass; this height check stops
                // the listener from repositioning again until the height actually changes.
                if (mOldDialogHeight != dialogHeight) {
                    //设置Dialog的Y偏移量
                    Window window = getDialog().getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();

                    // Example with screen centre 1000, status bar 60, dialog height 400 and line
                    // height 50: an anchor at 1500 gives y = 1500-60-400-50-10 = 980 in select
                    // mode or 1040 in text mode, so the popup ends above the anchor. An anchor at
                    // 300 gives 250 or 240.
                    if (mOffsetY > screenCenterY) {
                        if (mType == TYPE_SELECT_TEXT) {
                            params.y = mOffsetY - UIUtils.getStatusBarHeight(mContext) - dialogHeight - mLineHeight - OFFSET_Y_ADJUST;
                        } else if (mType == TYPE_TEXT) {
                            params.y = mOffsetY - UIUtils.getStatusBarHeight(mContext) - dialogHeight;
                        }
                    } else {
                        if (mType == TYPE_SELECT_TEXT) {
                            params.y = mOffsetY - UIUtils.getStatusBarHeight(mContext) + OFFSET_Y_ADJUST;
                        } else {
                            params.y = mOffsetY - UIUtils.getStatusBarHeight(mContext);
                        }
                    }
                    window.setAttributes(params);
                    // With TOP gravity, params.y counts down from the top of the screen area,
                    // which is why the status bar height is subtracted above.
                    window.setGravity(Gravity.TOP);
                    // Recording the height here is what limits the listener to one repositioning
                    // per height change.
                    mOldDialogHeight = dialogHeight;
                }
            }
        });
        return mRootView;
    }

    private void initWebSettings() {
        //仅在可调试的应用中开启WebView的Chrome调试器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Chrome remote debugging is turned on only for KitKat or later and only when the app
            // is flagged debuggable.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //WebView属性设置
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // JavaScript must be enabled for the formatXml call to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        //设置WebViewClient
        mWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * 设置查词内容
     * @param content
     */
    public void setContent(String content) {
        // Used for placeholder and fallback text; the source line is hidden because there is no
        // source.
        mTvContent.setText(content);
        mTvSource.setVisibility(View.GONE);
    }

    /**
     * 设置HTML内容
     *
     * @param contentBean
     */
    public void setHtmlContent(WordSearchContentBean contentBean) {

        //在WebView中调用JS方法处理XML字符串，并获取到返回值
        callEvaluateJavascriptFormatXml(mWebView, contentBean.docXml);

        //设置详情来源
        if (TextUtils.isEmpty(contentBean.docSource)) {
            // The source line is updated at once, while the formatted text arrives later in the
            // script callback, so the source may show before the content changes.
            mTvSource.setVisibility(View.GONE);
        } else {
            mTvSource.setVisibility(View.VISIBLE);
            mTvSource.setText(contentBean.docSource);
        }
    }

    /**
     * 在WebView中注册调用，解决JS返回值回调问题
     * @param webView
     * @param docXml
     */
    @SuppressLint("NewApi")
    private void callEvaluateJavascriptFormatXml(WebView webView, String docXml) {
        //将XML字符串编码为JS字符串字面量，避免破坏JS语句
        String quotedXml = toJsStringLiteral(docXml.replace("\n", ""));
        // Newlines are removed before quoting. evaluateJavascript runs asynchronously and returns
        // the script's result JSON-encoded, so a string result arrives wrapped in quotes.
        webView.evaluateJavascript("javascript:formatXml(" + quotedXml + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // An empty result leaves the current content text unchanged.
                if (!TextUtils.isEmpty(value)) {
                    //如果方法返回值不为空，
                    //通过Html.fromHtml设置显示，并加入分页标号
                    value = value.replace("\\u003C", "<");
                    StringBuilder sb = new StringBuilder(value);
                    // These two deletions strip the surrounding quotes of the JSON-encoded string.
                    sb.deleteCharAt(0);
                    sb.deleteCharAt(sb.length() - 1);

                    // Each img tag in the formatted HTML is turned into a round page-number badge
                    // by this ImageGetter. The null tag handler leaves unknown tags to the default
                    // handling.
                    mTvContent.setText(Html.fromHtml(sb.toString(), new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            //拼接页码
                            //处理HTML返回值，获取页码文本
                            StringBuilder sb = new StringBuilder(source);
                            // Removes two characters from each end of the src value. For example,
                            // a src of ab7cd leaves p = "7". What remains must parse as an
                            // integer, or parseInt throws.
                            sb.deleteCharAt(0);
                            sb.deleteCharAt(0);
                            sb.deleteCharAt(sb.length() - 1);
                            sb.deleteCharAt(sb.length() - 1);

                            //绘制页码图片并返回
                            String p = sb.toString();
                            Canvas canvas = new Canvas();
                            Paint paint = new Paint();
                            // A 55×55 bitmap holding a white circle of radius 25 centred at (25,
                            // 25).
                            Bitmap bitmap = Bitmap.createBitmap(55, 55, Bitmap.Config.ARGB_8888);
                            canvas.setBitmap(bitmap);

                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(Color.WHITE);
                            canvas.drawCircle(25, 25, 25, paint);

                            paint.setColor(Color.BLACK);

                            //根据页码长度设置字体大小
                            if (Integer.parseInt(p) < 10) {
                                paint.setTextSize(UIUtils.sp2Px(mContext, 16));
                                canvas.drawText(p, 11, 42, paint);
                            } else {
                                paint.setTextSize(UIUtils.sp2Px(mContext, 13));
                                canvas.drawText(p, 3, 40, paint);
                            }

                            canvas.drawBitmap(bitmap, 0, 0, paint);

                            Drawable drawable = new BitmapDrawable(bitmap);
                            // Explicit bounds are needed because Html.fromHtml lays out the image
                            // using the drawable's bounds.
                            drawable.setBounds(0, 0, 55, 55);
                            return drawable;
                        }
                    }, null));
                }
            }
        });
    }

    //将文本编码为带引号的JS字符串字面量
    private static String toJsStringLiteral(String text) {
        return JSONObject.quote(text)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029")
                .replace("<", "\\u003C");
    }

    //如果设置了字体则设置字体
    private void setTextTypeface(Typeface typeface) {
        // onCreateView already checks for null before calling this, so the check here only matters
        // for other callers.
        if (typeface != null) {
            mTvTitle.setTypeface(typeface);
            mTvContent.setTypeface(typeface);
            mTvSource.setTypeface(typeface);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called from onStart because the dialog window exists by then.
        setDialogLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDialogLayout();
    }

    /**
     * 设置Dialog布局
     */
    private void setDialogLayout() {
        Window window = getDialog().getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is the screen width minus 120 px (1080 becomes 960), and the window keeps its
        // current height setting.
        window.setLayout(dm.widthPixels - 120, getDialog().getWindow().getAttributes().height);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
