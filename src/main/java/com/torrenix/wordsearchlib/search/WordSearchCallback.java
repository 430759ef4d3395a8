package com.torrenix.wordsearchlib.search;

/**
 * 查词结果回调
 */
public interface WordSearchCallback {
    void onFailed(int code, String message);

    void onSuccess(WordSearchContentBean contentBean);
}
