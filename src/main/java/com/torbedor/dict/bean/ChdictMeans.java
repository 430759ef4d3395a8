/*
 * Holds one meaning of a dictionary entry: its text and its example lines. SAXParserHandler sets
 * only the text when it closes a sense, so examLines stays null there.
 */
package com.torbedor.dict.bean;

import java.io.Serializable;
import java.util.List;

public class ChdictMeans implements Serializable {


    /**
     * 一条释义结果
     */
    private String translate;

    /**
     * 对应的例句
     */
    private List<ExamLine> examLines;

    private static final long serialVersionUID = 1L;

    public String getTranslate() {
        return translate;
    }

    public void setTranslate(String translate) {
        this.translate = translate;
    }

    public List<ExamLine> getExamLines() {
        return examLines;
    }

    public void setExamLines(List<ExamLine> examLines) {
        this.examLines = examLines;
    }
}
