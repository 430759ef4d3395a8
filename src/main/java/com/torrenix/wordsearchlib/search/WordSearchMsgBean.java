package com.torrenix.wordsearchlib.search;

class WordSearchMsgBean {
    public int code;
    public String word;
    public String response;
}
