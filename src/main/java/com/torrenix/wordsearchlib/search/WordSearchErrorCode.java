/*
 * Negative failure codes passed to WordSearchCallback.onFailed; a successful search uses code 1
 * internally.
 */
package com.torrenix.wordsearchlib.search;

/**
 * API请求错误码
 */
public class WordSearchErrorCode {
    public static final int ERROR_API_AUTH = -1000;
    public static final int ERROR_API_SEARCH = -1001;
    public static final int ERROR_DATA_PARSE = -1002;
}
