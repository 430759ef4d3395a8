/*
 * Answers word lookups by choosing between a Chinese dictionary SDK search and the Baidu
 * translation API, and reports the outcome through a TranslateWordListener. translateWord checks
 * the input and the network. performTranslateWord then arms a 3-second main-thread timeout and
 * starts one of two routes: the SDK search, whose document a QueryTask parses, or a QueryTask that
 * calls TransApi directly. The timeout runnable, the SDK callbacks and QueryTask share the task
 * field, the isTimeOut flag and the task's hasAPIResponse flag, so a late answer is dropped once
 * the timeout has reported an error. The static mIsChinese flag is set for each lookup and read
 * once by translateSupportBy to pick the source label.
 */
package com.torbedor.dict;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import com.torrenix.wordsearchlib.search.WordSearchCallback;
import com.torrenix.wordsearchlib.search.WordSearchContentBean;
import com.torrenix.wordsearchlib.search.WordSearchManager;
import com.torbedor.dict.bean.ChDictTranslate;
import com.torbedor.dict.bean.ExamLine;
import com.torbedor.dict.bean.TransResponse;
import com.torbedor.dict.net.TransApi;
import com.torbedor.dict.util.EventUtil;
import com.torbedor.dict.util.Util;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

public class OnlineDictEngine implements PluginRely.IDict {

    /**
     * Context from initDict, passed to the word-search SDK on every Chinese lookup; it stays null
     * until initDict runs.
     */
    private Context applicationContext;

    /**
     * Marker a caller appends to force translation: everything from its last occurrence onward is
     * cut off, so "apple##_TRANSLATE_PREFIX_##" is queried as "apple", and marked Chinese text
     * goes to English instead of the dictionary.
     */
    private static final String TRANSLATE_SUFFIX = "##_TRANSLATE_PREFIX_##";

    /**
     * Created on the first API-bound lookup and reused for later ones.
     */
    private TransApi mTransApi;
    public static final String TAG = "OnlineDictEngine";

    /**
     * Static, so it is shared by every engine instance and by the nested QueryTask; translateWord
     * sets it, the error paths clear it and translateSupportBy consumes it.
     */
    private static boolean mIsChinese = false;
    private boolean mIsTranslateManually;//是否手动触发翻译操作。

    public static final String LAN_AUTO = "auto";//自动检测
    public static final String LAN_EN = "en";
    public static final String LAN_ZH = "zh";
    private static final String DICT_BY_BD = "在「百度翻译」中查看更多释义";
    private static final String DICT_BY_HY = "来源：聚典数据开放平台";

    public static final String HY_APP_ID = "YOUR_HY_APP_ID";
    public static final String HY_APP_KEY = "YOUR_HY_APP_KEY";

    /**
     * Set only by the timeout runnable and cleared at the start of each lookup; the SDK callbacks
     * test it so they stay silent after a timeout error.
     */
    private boolean isTimeOut = false;

    /**
     * The path argument is ignored; only the context is kept before the SDK is set up with the HY
     * keys.
     */
    @Override
    public void initDict(Context context, String path) {
        applicationContext = context;
        initHYDict();
    }

    private void initHYDict() {
        WordSearchManager.getInstance().sdkInit(HY_APP_ID, HY_APP_KEY);
    }

    @Override
    public String translateSupportBy() {
        // The flag is read and then reset, so the label reflects only the lookup before it, and a
        // second call returns DICT_BY_BD.
        boolean isChinese = mIsChinese;
        mIsChinese = false;
        // On newer versions a marked lookup shows DICT_BY_BD even for Chinese text: a plain
        // Chinese word gives DICT_BY_HY, but the same word with the marker gives DICT_BY_BD. Older
        // versions look only at the Chinese flag.
        return Util.isVersion721Above()
                ? isChinese && !mIsTranslateManually ? DICT_BY_HY : DICT_BY_BD
                : isChinese ? DICT_BY_HY : DICT_BY_BD;
    }

    @Override
    public String generateBaikeSearchUrl(String seacchWord) {
        // Null becomes an empty term and other input is trimmed, so " apple " and "apple" give the
        // same URL; Uri.encode then percent-encodes the term for the query string.
        if (seacchWord == null) {
            seacchWord = "";
        } else {
            seacchWord = seacchWord.trim();
        }
        return String.format("http://baike.baidu.com/search/word?word=%s&pic=1&enc=utf8", Uri.encode(seacchWord));
    }

    @Override
    public void translateWord(String word, TranslateWordListener listener) {
        // Per-lookup state is reset before any early exit, so the previous word's task or timeout
        // flag cannot affect this one.
        mIsTranslateManually = false;
        isTimeOut = false;
        task = null;
        if (TextUtils.isEmpty(word)) {
            translateError(listener);
        } else {
            // Both flags are computed on the raw word, marker included, before the marker is
            // stripped.
            mIsChinese = Util.isChinese(word);
            mIsTranslateManually = word.contains(TRANSLATE_SUFFIX);
            // A net type of -1 ends the lookup at once with an error, and no timeout is armed.
            if (PluginRely.getNetType() == -1) {
                translateError(listener);
            } else {
                performTranslateWord(word, listener);
            }
        }
    }

    /**
     * Does nothing at all when the listener is null, which leaves any pending timeout in place.
     * Otherwise it clears the Chinese flag, so the next label falls back to DICT_BY_BD, and
     * cancels the timeout so it cannot report a second error.
     */
    private void translateError(TranslateWordListener listener) {
        if (listener != null) {
            mIsChinese = false;
            listener.TranslateError();
            if (mHandler != null && mPendingUnHandled != null) {
                mHandler.removeCallbacks(mPendingUnHandled);
            }
        }
    }

    /**
     * Counterpart of translateError for a result: it delivers the result and cancels the pending
     * timeout, and leaves the Chinese flag for translateSupportBy.
     */
    private void translateOk(TranslateWordListener listener, DictParaphrasisInfo result) {
        if (listener != null) {
            listener.TranslateOk(result);
            if (mHandler != null && mPendingUnHandled != null) {
                mHandler.removeCallbacks(mPendingUnHandled);
            }
        }
    }

    /**
     * QueryTask of the current lookup, or null while none has been started; the timeout runnable
     * and resolveResponse use it to tell whether an answer is still pending.
     */
    private QueryTask task;

    /**
     * Arms a fresh timeout first so every route below can cancel it, then sends unmarked Chinese
     * text to the dictionary SDK and everything else to the translation API.
     */
    private void performTranslateWord(String queryKeys, TranslateWordListener listener) {
        createHandlerAndRunnable(listener);

        DictParaphrasisInfo info = new DictParaphrasisInfo();
        boolean hasSuffix = queryKeys.contains(TRANSLATE_SUFFIX);
        if (hasSuffix) {
            queryKeys = queryKeys.substring(0, queryKeys.lastIndexOf(TRANSLATE_SUFFIX));
        }
        // Chinese detection is redone on the stripped text, which is what the route choice and the
        // QueryTask use.
        boolean isChinese = Util.isChinese(queryKeys);
        if (isChinese && !hasSuffix) {
            //中文翻译
            if (!Util.isVersion721Above() && queryKeys.length() > 8) {
                // On older versions Chinese text longer than 8 characters is not looked up. info
                // has no meanings and task is null, so resolveResponse reports an error, and the
                // return skips arming the timeout.
                resolveResponse(info, queryKeys, listener);
                return;
            } else {
                performHanYuTranslate(info, queryKeys, listener);
            }
        } else {
            // Marked Chinese text and any non-Chinese text reach this branch; QueryTask picks the
            // target language from the two flags.
            if (mTransApi == null) {
                mTransApi = new TransApi(Constants.BD_APP_ID, Constants.BD_SECURITY_KEY);
            }
            //网络请求
            task = new QueryTask(mTransApi, queryKeys, listener, isChinese, hasSuffix);
            // The task gets the handler and runnable before execute so that its callbacks can
            // cancel the timeout.
            task.setUnhandleParam(mHandler, mPendingUnHandled);
            task.execute();
        }
        // Posted only on the SDK and API routes; if neither route answers within 3000 ms, the
        // runnable reports an error.
        mHandler.postDelayed(mPendingUnHandled, 3000);
    }

    private Handler mHandler;
    private Runnable mPendingUnHandled;

    /**
     * The handler is bound to the main looper, so the timeout runs on the same thread as
     * QueryTask.onPostExecute and their flag checks cannot interleave.
     */
    private void createHandlerAndRunnable(TranslateWordListener listener) {
        if (mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }
        // A new word replaces the earlier one, so the earlier timeout is removed and cannot answer
        // or mark this request.
        if (mPendingUnHandled != null) {
            mHandler.removeCallbacks(mPendingUnHandled);
        }
        mPendingUnHandled = new Runnable() {
            @Override
            public void run() {
                isTimeOut = true;
                // A null task means the SDK has not yet delivered a document, so nothing else can
                // report and the error is sent here.
                if (task == null) {
                    mIsChinese = false;
                    listener.TranslateError();
                } else {
                    // A false flag means the task's result has not been delivered; setting it true
                    // afterwards makes onPostExecute drop any late result.
                    final boolean hasAPIResponse = task.isHasAPIResponse();
                    if (!hasAPIResponse) {
                        mIsChinese = false;
                        listener.TranslateError();
                        task.setHasAPIResponse(true);
                    }
                }
            }
        };
    }

    /**
     * Asks the word-search SDK for the query. Both callbacks return early after a timeout. A
     * document goes to a QueryTask for parsing, while a failure or an empty answer becomes an
     * error through resolveResponse.
     */
    private void performHanYuTranslate(DictParaphrasisInfo info, String queryKeys, TranslateWordListener listener) {
        WordSearchManager.getInstance().sdkSearchContent(applicationContext, queryKeys, new WordSearchCallback() {
            @Override
            public void onFailed(int code, String message) {
                LOG.D(TAG, code + "====" + message);
                if (isTimeOut) {
                    return;
                }
                // With a null info, resolveResponse takes its error branch, which reports only
                // while task is null or still unanswered.
                resolveResponse(null, queryKeys, listener);
            }

            @Override
            public void onSuccess(WordSearchContentBean contentBean) {
                if (isTimeOut){
                    return;
                }
                if (contentBean != null && contentBean.docXml != null) {
                    LOG.D(TAG, "docSource:" + contentBean.docSource + "");
                    LOG.D(TAG, "docXml:" + contentBean.docXml + "");

                    // With a null API, the QueryTask parses the dictionary XML off the main thread
                    // and reports the word under HYDCD.
                    task = new QueryTask(null, queryKeys, listener, false, false);
                    task.mDocXml = contentBean.docXml;
                    // Success and failure events for this task are tagged DIC_HY.
                    task.mDictType = EventUtil.DIC_HY;
                    task.setUnhandleParam(mHandler, mPendingUnHandled);
                    task.execute();
                } else {
                    resolveResponse(null, queryKeys, listener);
                }
            }
        });

    }

    /**
     * Success is reported only when info carries meanings and an unanswered task exists. Otherwise
     * an error is reported unless an existing task has already been answered. Every event here is
     * tagged DIC_HY, with TRANSLATE_FAIL for net type -1 and TRANSLATE_NO_RESULT otherwise.
     */
    private void resolveResponse(DictParaphrasisInfo info, final String query, TranslateWordListener listener) {
        if (info != null && (info.mYbsInfos != null || info.mCCInfos != null)) {
            if (task != null && !task.isHasAPIResponse()) {
                translateOk(listener, info);
                EventUtil.exposeEvent(EventUtil.TRANSLATE_SUCCESS, query, EventUtil.DIC_HY);
            }
        } else {
            if (task == null || !task.isHasAPIResponse()) {
                translateError(listener);
                if (PluginRely.getNetType() == -1) {
                    EventUtil.exposeEvent(EventUtil.TRANSLATE_FAIL, query, EventUtil.DIC_HY);
                } else {
                    EventUtil.exposeEvent(EventUtil.TRANSLATE_NO_RESULT, query, EventUtil.DIC_HY);
                }
            }
        }
    }

    /**
     * Static, so it holds no engine reference. It runs one lookup on a worker thread, either
     * parsing dictionary XML or calling TransApi, and delivers the result on the main thread
     * unless the timeout answered first.
     */
    private static class QueryTask extends AsyncTask<Object, Object, DictParaphrasisInfo> {
        /**
         * Only the engine's timeout runnable sets this true; once it is set, onPostExecute reports
         * nothing.
         */
        boolean hasAPIResponse = false;
        boolean isChinese;
        String mQuery;
        String mDocXml;

        TranslateWordListener mListener;
        /**
         * Null selects parsing of mDocXml; non-null selects an online translation request.
         */
        TransApi API;

        boolean hasSuffix;
        /**
         * Tag for success and failure events: DIC_HY when a parsed document is set, and DIC_BD
         * once a Baidu request is made.
         */
        private String mDictType;
        Handler mHandler;
        Runnable mPendingUnHandled;

        QueryTask(TransApi transApi, String query, TranslateWordListener listener, boolean chinese, boolean isHasSuffix) {
            API = transApi;
            mQuery = query;
            mListener = listener;
            isChinese = chinese;
            hasSuffix = isHasSuffix;
        }

        public void setHasAPIResponse(boolean hasAPIResponse) {
            this.hasAPIResponse = hasAPIResponse;
        }

        public boolean isHasAPIResponse() {
            return hasAPIResponse;
        }

        /**
         * Must be called before execute; if either value is null, results are still delivered but
         * the timeout is not cancelled.
         */
        public void setUnhandleParam(Handler handler, Runnable runnable) {
            mHandler = handler;
            mPendingUnHandled = runnable;
        }

        @Override
        protected DictParaphrasisInfo doInBackground(Object[] objects) {
            // A new info is always returned; it is left without meanings when nothing is found,
            // which onPostExecute reports as an error.
            DictParaphrasisInfo p = new DictParaphrasisInfo();
            //如果是包含检测词,则只进行英文翻译
            if (API == null) {
                // The API is null only when mDocXml holds the dictionary XML for mQuery.
                TransResponse tr = new TransResponse();
                tr.fromHYXml(mDocXml);

                TransResponse.HYTransResult chTs = tr.getHYResult();
                // One CCMeanInfo per parsed entry, in order; an entry that fails its success check
                // leaves a null slot.
                if (chTs != null && chTs.size() > 0) {
                    p.mCCInfos = new DictParaphrasisInfo.CCMeanInfo[chTs.size()];
                    for (int k = 0; k < p.mCCInfos.length; k++) {
                        ChDictTranslate chT = chTs.get(k);
                        p.mCCInfos[k] = generateCCMeanInfo(chT);
                    }
                }
            } else {
                // Marked Chinese text is translated into English, so the marker moves Chinese
                // lookups from the dictionary to translation.
                if (isChinese && hasSuffix) {
                    performBaiduTranslate(p, LAN_EN);
                } else if (!isChinese) {
                    // On older versions non-Chinese text over 20 characters is not sent. "hello
                    // world" (11 characters) is translated, while a 25-character sentence returns
                    // an empty info and ends as an error.
                    if (Util.isVersion721Above() || mQuery.length() <= 20) {
                        //如果要检测的英文内容少于20个字符，则进行中文翻译。
                        performBaiduTranslate(p, LAN_ZH);
                    }
                }
            }
            return p;
        }

        @Override
        protected void onPostExecute(DictParaphrasisInfo info) {
            // Runs on the main thread; nothing is reported when there is no listener or once the
            // timeout has set hasAPIResponse.
            if (mListener != null) {
                if (info != null && (info.mYbsInfos != null || info.mCCInfos != null)) {
                    if (!hasAPIResponse) {
                        translateOk(info);
                        EventUtil.exposeEvent(EventUtil.TRANSLATE_SUCCESS, mQuery, mDictType);
                    }
                } else {
                    if (!hasAPIResponse) {
                        translateError();
                        if (PluginRely.getNetType() == -1) {
                            EventUtil.exposeEvent(EventUtil.TRANSLATE_FAIL, mQuery, mDictType);
                        } else {
                            EventUtil.exposeEvent(EventUtil.TRANSLATE_NO_RESULT, mQuery, mDictType);
                        }
                    }
                }
            }
        }

        /**
         * Mirrors the engine's translateError and writes the engine's static flag, so the next
         * label falls back to DICT_BY_BD.
         */
        private void translateError() {
            if (mListener != null) {
                mIsChinese = false;
                mListener.TranslateError();
                if (mHandler != null && mPendingUnHandled != null) {
                    mHandler.removeCallbacks(mPendingUnHandled);
                }
            }
        }

        private void translateOk(DictParaphrasisInfo result) {
            if (mListener != null) {
                mListener.TranslateOk(result);
                if (mHandler != null && mPendingUnHandled != null) {
                    mHandler.removeCallbacks(mPendingUnHandled);
                }
            }
        }

        /**
         * Builds one CCSpell per translation entry, each with a single meaning and its joined
         * examples; returns null for a null or unsuccessful entry.
         */
        private DictParaphrasisInfo.CCMeanInfo generateCCMeanInfo(ChDictTranslate chT) {
            DictParaphrasisInfo.CCMeanInfo cc = null;
            if (chT != null && chT.success()) {
                DictParaphrasisInfo.CCSpell[] sps;
                int len = chT.getTranslations().size();
                sps = new DictParaphrasisInfo.CCSpell[len];

                cc = new DictParaphrasisInfo().new CCMeanInfo();

                for (int i = 0; i < len; i++) {
                    sps[i] = new DictParaphrasisInfo().new CCSpell();
                    // Only the first spelling carries the pronunciation, so later entries show an
                    // empty one.
                    sps[i].mSpell = i == 0 ? chT.getPhone() : "";

                    String[] means = new String[1];//目前只展示一个词义
                    String[] sentences = new String[1];

                    for (int j = 0; j < means.length; j++) {
                        String m = chT.getTranslations().get(i).getTranslate();
                        if (m != null) {
                            // Html.fromHtml turns the markup into plain text. A leading '$' is
                            // then cut only when more text follows, so "$abc" becomes "abc" but
                            // "$" stays as it is.
                            m = String.valueOf(Html.fromHtml(m));
                            if (m.length() > 1 && m.charAt(0) == '$') {
                                // 剔除头部的'$'
                                m = m.substring(1, m.length());
                            }
                        }
                        means[j] = m;

                        List<ExamLine> lineList = chT.getTranslations().get(i).getExamLines();
                        // A null example list gives an empty sentence; otherwise the example texts
                        // are joined with no separator.
                        if (lineList == null) {
                            sentences[j] = "";
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (ExamLine line : lineList) {
                                sb.append(line.getText());
                            }
                            sentences[j] = sb.toString();
                        }
                    }
                    sps[i].mMeans = means;
                    sps[i].mWords = sentences;
                }
                cc.mSpells = sps;
            }
            return cc;
        }

        /**
         * Sets the event tag before the request, so failures are also counted under DIC_BD; the
         * source language is left to auto-detection.
         */
        private void performBaiduTranslate(DictParaphrasisInfo p, String toLan) {
            mDictType = EventUtil.DIC_BD;
            String BDResponse = API.getTransResult(mQuery, LAN_AUTO, toLan);

            // An empty response, or an empty result for toLan, leaves p without meanings.
            if (!TextUtils.isEmpty(BDResponse)) {
                TransResponse tr = new TransResponse();
                tr.fromBDJson(BDResponse);

                String fanYi = tr.getBDResult(toLan);
                if (!TextUtils.isEmpty(fanYi)) {

                    // 只创建一个词义
                    DictParaphrasisInfo.DictYbsInfo[] y = new DictParaphrasisInfo.DictYbsInfo[1];
                    DictParaphrasisInfo.DictCxsInfo[] cxs = {new DictParaphrasisInfo().new DictCxsInfo()};
                    y[0] = new DictParaphrasisInfo().new DictYbsInfo();
                    y[0].mCxsInfo = cxs;

                    // 每个词性只存一个释义
                    cxs[0].mJxs = new String[]{fanYi};
                    // Only here does p gain meanings, which is the condition onPostExecute tests
                    // for success.
                    p.mYbsInfos = y;
                }
            }
        }
    }
}
