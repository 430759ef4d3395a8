package com.torbedor.iReader.dict;

/**
 * Stand-in for the host's listener of a look-up (the host app can't be had here).
 */
public interface TranslateWordListener {
	void TranslateOk(DictParaphrasisInfo info);

	void TranslateError();
}
