package com.torrenix.wordsearchlib.select;

/**
 * 点击查词的监听
 */
public interface OnSearchClickListener {
    void onSearchClick(CharSequence charSequence);
}
