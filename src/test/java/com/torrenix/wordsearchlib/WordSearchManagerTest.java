package com.torrenix.wordsearchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.dict.MainLooper;
import com.torbedor.dict.OnlineDictEngine;
import com.torrenix.wordsearchlib.search.WordSearchCallback;
import com.torrenix.wordsearchlib.search.WordSearchContentBean;
import com.torrenix.wordsearchlib.search.WordSearchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A caller's search against the dictionary server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WordSearchManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WordSearchManager manager = WordSearchManager.getInstance();
    private final SharedPreferences prefs = app.getSharedPreferences("WordSearch", Context.MODE_PRIVATE);
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /** What the callback got: a WordSearchContentBean, or the error code. */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        manager.sdkInit(OnlineDictEngine.HY_APP_ID, OnlineDictEngine.HY_APP_KEY);
    }

    /** A caller's callback: what it gets goes into results. */
    private static WordSearchCallback into(List<Object> results) {
        return new WordSearchCallback() {
            @Override
            public void onFailed(int code, String message) {
                results.add(code);
            }

            @Override
            public void onSuccess(WordSearchContentBean contentBean) {
                results.add(contentBean);
            }
        };
    }

    private Object search(String word) throws InterruptedException {
        results.clear();
        manager.sdkSearchContent(app, word, into(results));
        MainLooper.runUntil(() -> !results.isEmpty(), 5000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void searchGivesTheEntryAndItsSource() throws InterruptedException {
        WordSearchContentBean bean = (WordSearchContentBean) search("书");
        assertTrue(bean.docXml.startsWith("<entry><definition><pinyin>shū</pinyin>"));
        assertEquals("内容源自：聚典平台—《现代汉语词典》", bean.docSource);
    }

    @Test
    public void overlappingSearchesEachAnswerTheirOwnCaller() throws InterruptedException {
        List<Object> other = new ArrayList<>();
        manager.sdkSearchContent(app, "书", into(results));
        manager.sdkSearchContent(app, "好", into(other));
        MainLooper.runUntil(() -> results.size() + other.size() >= 2, 5000);
        MainLooper.run(200);
        assertEquals(1, results.size());
        assertTrue(((WordSearchContentBean) results.get(0)).docXml.contains("shū"));
        assertEquals(1, other.size());
        assertTrue(((WordSearchContentBean) other.get(0)).docXml.contains("hǎo"));
    }

    @Test
    public void tokenIsFetchedOnceADayAndKept() throws InterruptedException {
        search("书");
        String saved = prefs.getString("token", "");
        assertTrue(saved.startsWith(today + ","));
        search("好");
        assertEquals(saved, prefs.getString("token", ""));

        // Yesterday's token is not used: a new one is fetched.
        prefs.edit().putString("token", "2000-01-01,stale").commit();
        assertTrue(search("书") instanceof WordSearchContentBean);
        assertNotEquals(saved, prefs.getString("token", ""));
        assertTrue(prefs.getString("token", "").startsWith(today + ","));
    }

    @Test
    public void todaysTokenIsUsedAsItIsAndTheServersRefusalFailsTheSearch() throws InterruptedException {
        prefs.edit().putString("token", today + ",revoked").commit();
        assertEquals(-1001, search("书"));
    }

    @Test
    public void wrongAppIdFailsAuth() throws InterruptedException {
        manager.sdkInit("someone-else", OnlineDictEngine.HY_APP_KEY);
        assertEquals(-1000, search("书"));
    }

    @Test
    public void wordNotFoundFailsParse() throws InterruptedException {
        assertEquals(-1002, search("天"));
    }
}
