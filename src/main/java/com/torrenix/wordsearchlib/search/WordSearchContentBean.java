package com.torrenix.wordsearchlib.search;

/**
 * 查词结果：释义XML与来源
 */
public class WordSearchContentBean {
    public String docXml;
    public String docSource;
}
