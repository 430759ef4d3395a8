/*
 * Converts text to and from Base64 with Android's Base64 and the NO_WRAP flag, so encoded output
 * has no line breaks. String input is encoded from its UTF-8 bytes, and decoded bytes are read
 * back as UTF-8.
 */
package com.torrenix.wordsearchlib;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64文字编解码工具类
 */
public class Base64Utils {

	/**
	 * base64编码文字
	 */
	public static String encodeWord(String word) throws UnsupportedEncodingException {
		return Base64.encodeToString(word.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	public static String encodeWord(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * base64解码文字
	 */
	public static String decodeWord(String encodeWord) throws UnsupportedEncodingException {
		// Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
		byte[] word = Base64.decode(encodeWord, Base64.NO_WRAP);
		return new String(word, "UTF-8");
	}

	public static String decodeWord(byte[] bytes) throws UnsupportedEncodingException {
		byte[] word = Base64.decode(bytes, Base64.NO_WRAP);
		return new String(word, "UTF-8");
	}
}
