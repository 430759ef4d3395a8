/*
 * Reports the exposure event for the word-lookup popup on the reading page. exposeEvent packs one
 * window block and an ext map of status, word and dictionary into an EventMapData. It then
 * converts that to JSON with fastjson and passes the string to PluginRely.showEventNoRealtime. The
 * javadoc names the constants below as the accepted status and dictionary values.
 */
package com.torbedor.dict.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 事件相关功能
 */
public class EventUtil {

    public static final String DIC_HY = "HYDCD";//欢太词典
    public static final String DIC_BD = "BD";//百度翻译

    /**
     * 翻译成功（包括混合翻译）
     */
    public static final String TRANSLATE_SUCCESS = "success";
    /**
     * 翻译失败
     */
    public static final String TRANSLATE_FAIL = "fail";
    /**
     * 有翻译，但是展现内容为空（浮窗白板也属于此状态）
     * 例： 欢太词典返回了结果，但是格式有异常不能被浮窗使用时。
     *      百度返回了结果，但是为空时。
     */
    public static final String TRANSLATE_NO_RESULT = "no_note";


    /**
     * 浮窗曝光事件
     * @param translateStatus   翻译结果：{@link #TRANSLATE_SUCCESS}、{@link #TRANSLATE_FAIL}、{@link #TRANSLATE_NO_RESULT}
     * @param realWords         选中的词
     * @param dictType          翻译使用的词典。{@link #DIC_BD}、{@link #DIC_HY}
     */
    public static void exposeEvent(String translateStatus, String realWords, String dictType) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_key = "";
        eventMapData.page_name = "";
        eventMapData.cli_res_type = "expose";
        //创建块位置
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.type = "window";
        block.name = "划线词典弹窗";
        block.pos = "";
        // The block carries an empty resource list rather than null.
        block.res = new ArrayList<>();
        //创建块位置集合
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(block);
        //上报事件集合
        HashMap<String, String> map = new HashMap<>();
        map.put("status", translateStatus);//翻译结果
        map.put("word", realWords);//选中的词
        map.put("dic", dictType);//翻译使用的词典
        eventMapData.ext = map;
        int versionCode = PluginRely.getAPIVersion();
        // The event is reported only when PluginRely.getAPIVersion() returns at least 7210000;
        // below that it is built and discarded.
        if (versionCode >= 7210000) {
            //上传埋点
            JSONObject json = (JSONObject) JSON.toJSON(eventMapData);
            // Reporting is skipped if fastjson returns no object for the bean.
            if (json != null) {
                PluginRely.showEventNoRealtime(json.toString());
            }
        }
    }
}
