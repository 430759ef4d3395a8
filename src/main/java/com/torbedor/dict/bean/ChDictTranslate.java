/*
 * Holds one dictionary entry as a serializable bean: its list of meanings, the queried text, an
 * error code, the pinyin kept in phone, and a speech URL. SAXParserHandler fills the meanings and
 * phone while parsing XML, and success() tells whether at least one meaning was collected.
 */
package com.torbedor.dict.bean;

import java.io.Serializable;
import java.util.List;

public class ChDictTranslate implements Serializable {
    /**
     * 查询结果
     */
    private List<ChdictMeans> translations;
    /**
     * 查询字符
     */
    private String query;
    /**
     * 错误码
     */
    private int errorCode;
    /**
     * 音标
     */
    private String phone;
    /**
     * 发音地址串
     */
    private String speakUrl;

    private static final long serialVersionUID = 1L;

    public List<ChdictMeans> getTranslations() {
        return translations;
    }

    public void setTranslations(List<ChdictMeans> translations) {
        this.translations = translations;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    private String getSpeakUrl() {
        return "http://dict.youdao.com/dictvoice?&rate=4&le=chn&channel=";
    }

    public void setSpeakUrl(String speakUrl) {
        this.speakUrl = speakUrl;
    }

    /**
     * True only when translations is non-null and holds at least one meaning; a null list and an
     * empty list both give false.
     */
    public boolean success() {
        return translations != null ? (translations.size() > 0 ? true : false) : false;

    }


}
