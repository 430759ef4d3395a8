/*
 * Holds the result of one translation request in one of two formats. fromBDJson reads a JSON
 * object with from, to and a trans_result array of src/dst pairs into BdTransResult items.
 * getBDResult joins their dst texts line by line, adding a closing full stop where one is missing.
 * fromHYXml runs dictionary XML through SAXParserHandler and keeps the handler's HYTransResult for
 * getHYResult. Parse failures are logged and leave earlier state in place.
 */
package com.torbedor.dict.bean;

import android.text.TextUtils;
import android.util.Log;

import com.torbedor.dict.util.Util;
import com.torbedor.iReader.tools.LOG;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class TransResponse implements Serializable {

    private ArrayList<BdTransResult> transResult = new ArrayList<>();

    public String to;
    private String from;
    private HYTransResult mHYTransResult;

    /**
     * Items are appended, so two calls on one object keep both sets; an exception partway keeps
     * the items read before it.
     */
    public void fromBDJson(String jsonStr) {
        try {
            JSONObject obj = new JSONObject(jsonStr);
            from = obj.optString("from");
            to = obj.optString("to");

            JSONArray resultArr = obj.optJSONArray("trans_result");
            if (resultArr != null) {
                for (int i = 0; i < resultArr.length(); i++) {
                    JSONObject trans = resultArr.optJSONObject(i);
                    BdTransResult result = new BdTransResult();
                    result.src = trans.optString("src");
                    result.dst = trans.optString("dst");
                    transResult.add(result);
                }
            }
        } catch (Exception e) {
            LOG.E("OnlineDictEngine", e.getMessage());
        }
    }

    /**
     * Example with dst "Hello" and "World!" and target "en": "Hello" gets "." since 'o' is not
     * punctuation, then "\nWorld!" ends in '!', giving "Hello.\nWorld!". A target other than "en"
     * or "zh" adds no mark.
     */
    public String getBDResult(String target) {
        StringBuilder output = new StringBuilder();
        if (!transResult.isEmpty()) {
            for (int i = 0; i < transResult.size(); i++) {
                if (output.length() > 0) {
                    output.append("\n");
                }
                output.append(transResult.get(i).dst);
                // Only reachable while every dst so far is empty; those are skipped and the later
                // items are read.
                if (output.length() == 0) {
                    continue;//已经没有符号添加
                }
                char lastChar = output.charAt(output.length() - 1);
                if (!Util.isPunctuation(lastChar)) { //最后一个字符，如果符号则不用添加
                    if ("en".equals(target)) {
                        output.append(".");
                    } else if ("zh".equals(target)) {
                        output.append("。");
                    }
                }
            }
        }
        return output.toString();
    }

    public static class BdTransResult implements Serializable {
        public String src;
        public String dst;
    }


    public void fromHYXml(String xmlString) {
        // Null or empty input is ignored and leaves mHYTransResult unchanged.
        if (!TextUtils.isEmpty(xmlString)) {
            try {
                parseHYXml(xmlString);
            } catch (Exception e) {
                Log.d("OnlineDictEngine", "fromHYXml exception " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void parseHYXml(String xmlString) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser saxParser = factory.newSAXParser();
            SAXParserHandler handler = new SAXParserHandler();
            Log.d("OnlineDictEngine", "parseHYXml ############ \n\n\n\n" + xmlString + "\n\n\n");
            saxParser.parse(new InputSource(new StringReader(xmlString)), handler);
            // Only reached when the parse finishes; on any exception mHYTransResult keeps its
            // earlier value, null on a fresh object.
            mHYTransResult = handler.getHYTransResult();
        } catch (Exception e) {
            Log.e("OnlineDictEngine", "parseHYXml exception " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Null until a parse has completed without exception.
     */
    public HYTransResult getHYResult() {
        return mHYTransResult;
    }

    /**
     * The list is created on first add, so size() gives 0 before that, but get() then has no list
     * to read; callers check size() first.
     */
    public static class HYTransResult implements Serializable {

        private List<ChDictTranslate> mTranslateList;

        public void addTranslate(ChDictTranslate translate) {
            if (mTranslateList == null) {
                mTranslateList = new ArrayList<>();
            }
            mTranslateList.add(translate);
        }

        public int size() {
            return mTranslateList == null ? 0 : mTranslateList.size();
        }

        public ChDictTranslate get(int i) {
            return mTranslateList.get(i);
        }
    }

}
