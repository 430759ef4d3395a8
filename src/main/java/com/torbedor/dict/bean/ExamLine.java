/*
 * Holds one example sentence for a meaning, with a flag for whether it is highlighted; a plain
 * serializable bean with a getter and setter per field.
 */
package com.torbedor.dict.bean;

import java.io.Serializable;

public class ExamLine implements Serializable {
    /**
     * 是否高亮
     */
    private boolean highlight;
    /**
     * 句子内容
     */
    private String text;

    private static final long serialVersionUID = 1L;

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


}
