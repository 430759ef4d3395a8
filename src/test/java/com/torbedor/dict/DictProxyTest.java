package com.torbedor.dict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torrenix.wordsearchlib.search.WordSearchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the plug-in does when the host calls it, against the running server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DictProxyTest {
    private static final String BY_DICTIONARY = "来源：聚典数据开放平台";
    private static final String BY_TRANSLATOR = "在「百度翻译」中查看更多释义";

    private final Application app = RuntimeEnvironment.getApplication();
    private final DictProxy dict = new DictProxy();
    /** What the listener got: a DictParaphrasisInfo, or "error". */
    private final List<Object> answers = new ArrayList<>();
    private final TranslateWordListener listener = new TranslateWordListener() {
        @Override
        public void TranslateOk(DictParaphrasisInfo info) {
            answers.add(info);
        }

        @Override
        public void TranslateError() {
            answers.add("error");
        }
    };

    @Before
    public void setUp() {
        dict.initDict(app, app.getFilesDir().getPath());
        dict.translateSupportBy();
    }

    private DictParaphrasisInfo translate(String word) throws InterruptedException {
        dict.translateWord(word, listener);
        MainLooper.runUntil(() -> !answers.isEmpty(), 5000);
        MainLooper.run(200);
        assertEquals(1, answers.size());
        return answers.get(0) instanceof DictParaphrasisInfo ? (DictParaphrasisInfo) answers.get(0) : null;
    }

    private static String translation(DictParaphrasisInfo info) {
        return info.mYbsInfos[0].mCxsInfo[0].mJxs[0];
    }

    /** The ext of the last event the host was handed: status, word, dic. */
    private static List<String> lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PluginRely");
        if (logs.isEmpty()) {
            return null;
        }
        JSONObject ext = JSON.parseObject(logs.get(logs.size() - 1).msg.substring("event ".length())).getJSONObject("ext");
        return List.of(ext.getString("status"), ext.getString("word"), String.valueOf(ext.getString("dic")));
    }

    @Test
    public void initDictGivesTheSearchSdkItsAppIdAndKey() throws InterruptedException {
        WordSearchManager.getInstance().sdkInit(null, null);
        dict.initDict(app, app.getFilesDir().getPath());
        translate("好");
        assertEquals("hǎo", ((DictParaphrasisInfo) answers.get(0)).mCCInfos[0].mSpells[0].mSpell);
    }

    @Test
    public void chineseWordIsLookedUpInTheDictionary() throws InterruptedException {
        DictParaphrasisInfo.CCSpell[] spells = translate("书").mCCInfos[0].mSpells;
        // The sense with id 0 and the phoneticloan sense are left out; only the first carries the pinyin.
        assertEquals(3, spells.length);
        assertEquals("shū", spells[0].mSpell);
        assertArrayEquals(new String[]{"写字；记载。如：书写。"}, spells[0].mMeans);
        assertEquals("", spells[2].mSpell);
        assertArrayEquals(new String[]{"书信。如：家书。"}, spells[2].mMeans);
        assertEquals(List.of("success", "书", "HYDCD"), lastEvent());
        assertEquals(BY_DICTIONARY, dict.translateSupportBy());
        assertEquals(BY_TRANSLATOR, dict.translateSupportBy());
    }

    @Test
    public void otherTextIsTranslatedIntoChinese() throws InterruptedException {
        assertEquals("你好。", translation(translate("hello")));
        assertEquals(List.of("success", "hello", "BD"), lastEvent());
        assertEquals(BY_TRANSLATOR, dict.translateSupportBy());
    }

    @Test
    public void chineseIsTranslatedIntoEnglishOnRequest() throws InterruptedException {
        assertEquals("book.", translation(translate("书##_TRANSLATE_PREFIX_##")));
        assertEquals(List.of("success", "书", "BD"), lastEvent());
        assertEquals(BY_TRANSLATOR, dict.translateSupportBy());
    }

    @Test
    public void baikeLinkCarriesTheTrimmedEncodedWord() {
        assertEquals("http://baike.baidu.com/search/word?word=%E4%B9%A6&pic=1&enc=utf8", dict.generateBaikeSearchUrl(" 书 "));
        assertEquals("http://baike.baidu.com/search/word?word=&pic=1&enc=utf8", dict.generateBaikeSearchUrl(null));
    }

    @Test
    public void emptyWordFails() throws InterruptedException {
        assertNull(translate(""));
    }

    @Test
    public void wordFoundNowhereFailsWithNoNote() throws InterruptedException {
        assertNull(translate("天"));
        assertEquals(List.of("no_note", "天", "HYDCD"), lastEvent());
        answers.clear();
        assertNull(translate("xyzzy"));
        assertEquals(List.of("no_note", "xyzzy", "BD"), lastEvent());
    }

    @Test
    public void noNetworkFails() throws InterruptedException {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(translate("书"));
        assertEquals(BY_TRANSLATOR, dict.translateSupportBy());
    }

    @Test
    public void noAnswerWithinThreeSecondsFailsOnceAndTheLateAnswerStaysSilent() throws InterruptedException {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        dict.translateWord("hello", listener);
        MainLooper.run(3100);
        assertEquals(List.of("error"), answers);
        held.forEach(task -> new Thread(task).start());
        MainLooper.run(1000);
        assertEquals(List.of("error"), answers);
    }

    @Test
    public void aNewWordWithinThreeSecondsGetsItsOwnAnswer() throws InterruptedException {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        dict.translateWord("xyzzy", listener);
        MainLooper.run(2000);
        dict.translateWord("hello", listener);
        MainLooper.run(1500);
        new Thread(held.get(1)).start();
        MainLooper.runUntil(() -> !answers.isEmpty(), 1000);
        assertEquals(1, answers.size());
        assertEquals("你好。", translation((DictParaphrasisInfo) answers.get(0)));
    }

    @Test
    public void aDictionaryFailureAfterTheTimeoutStaysSilent() throws InterruptedException {
        WordSearchManager.getInstance().sdkInit("someone-else", OnlineDictEngine.HY_APP_KEY);
        dict.translateWord("书", listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(List.of("error"), answers);
        MainLooper.run(1500);
        assertEquals(List.of("error"), answers);
    }

    @Test
    public void eventIsDroppedForHostsBelowApi7210000() throws InterruptedException {
        System.setProperty("host.api.version", "7200000");
        try {
            translate("hello");
        } finally {
            System.clearProperty("host.api.version");
        }
        assertNull(lastEvent());
    }
}
