package com.torrenix.wordsearchlib;

/**
 * 查词SDK常量
 */
public interface StringConst {
	/**
	 * 生成AES密钥所用的字符表
	 */
	char[] KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
}
