package com.torbedor.dict.bean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules that turn the servers' answers into what the plug-in shows. */
@RunWith(RobolectricTestRunner.class)
public class TransResponseTest {

    private static String bd(String target, String... dsts) {
        StringBuilder json = new StringBuilder("{\"from\":\"auto\",\"to\":\"" + target + "\",\"trans_result\":[");
        for (int i = 0; i < dsts.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"src\":\"s\",\"dst\":\"").append(dsts[i]).append("\"}");
        }
        TransResponse response = new TransResponse();
        response.fromBDJson(json.append("]}").toString());
        return response.getBDResult(target);
    }

    @Test
    public void translationEndsEachLineWithTheTargetsFullStop() {
        assertEquals("Hello.\nHi!", bd("en", "Hello", "Hi!"));
        assertEquals("你好。\n你好吗？", bd("zh", "你好", "你好吗？"));
        assertEquals("bonjour", bd("fr", "bonjour"));
        assertEquals("Hi.", bd("en", "", "Hi"));
        assertEquals("", bd("en"));
    }

    @Test
    public void dictionaryXmlKeepsNumberedSensesOnly() {
        TransResponse response = new TransResponse();
        response.fromHYXml("<entry><definition><pinyin>shū</pinyin><sense id=\"0\">形声字。</sense>"
                + "<sense id=\"1\"><defnum>1</defnum>写字。</sense><sense id=\"\">无号。</sense>"
                + "<sense id=\"2\"><defnum>2</defnum><consult type=\"phoneticloan\">音译。</consult></sense>"
                + "<sense id=\"3\"><defnum>3</defnum>书信。<consult type=\"see\">见</consult></sense></definition>"
                + "<definition><pinyin>x</pinyin><sense id=\"0\">只有0号。</sense></definition></entry>");
        TransResponse.HYTransResult result = response.getHYResult();
        assertEquals(1, result.size());
        assertEquals("shū", result.get(0).getPhone());
        List<String> means = new ArrayList<>();
        for (ChdictMeans mean : result.get(0).getTranslations()) {
            means.add(mean.getTranslate());
        }
        assertEquals(List.of("写字。", "书信。见"), means);
    }
}
