/*
 * Exposes the dictionary plugin through PluginRely.IDict by forwarding each of its four calls
 * unchanged to an OnlineDictEngine created in the constructor. initDict here supplies the context
 * that the engine later passes to its word-search SDK.
 */
package com.torbedor.dict;

import android.content.Context;

import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginRely;

public class DictProxy implements PluginRely.IDict {
	private PluginRely.IDict mDictEngine;

	public DictProxy() {
		mDictEngine = new OnlineDictEngine();
	}

	/**
	 * 划翻译中展示的支持由谁翻译的提示
	 */
	@Override
	public String translateSupportBy() {
		return mDictEngine.translateSupportBy();
	}

	/**
	 * 百度百科
	 */
	@Override
	public String generateBaikeSearchUrl(String seacchWord) {
		return mDictEngine.generateBaikeSearchUrl(seacchWord);
	}

	@Override
	public void initDict(Context context, String path) {
		mDictEngine.initDict(context, path);
	}

	@Override
	public void translateWord(String word, TranslateWordListener listener) {
		mDictEngine.translateWord(word, listener);
	}
}
