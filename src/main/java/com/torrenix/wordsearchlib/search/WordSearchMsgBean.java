/*
 * Carries one lookup's outcome from the worker thread to the main-thread handler: result code,
 * word, raw response body, and the lookup's own targets.
 */
package com.torrenix.wordsearchlib.search;

class WordSearchMsgBean {
    public int code;
    public String word;
    public String response;
    //发起本次查询的弹窗与回调，结果只交给它们
    public WordSearchDialog dialog;
    public WordSearchCallback callback;

    WordSearchMsgBean(WordSearchDialog dialog, WordSearchCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }
}
