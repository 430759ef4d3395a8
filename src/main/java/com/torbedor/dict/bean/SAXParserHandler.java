/*
 * Turns dictionary XML into a HYTransResult through SAX callbacks. Each definition element starts
 * a fresh ChDictTranslate and meaning list. Text inside pinyin is appended to the entry's phone,
 * and text inside defnum is dropped. All other text collects in a buffer that each sense start
 * resets. When a sense closes, its buffered text becomes a ChdictMeans if the sense id parses to a
 * number above zero and no consult of type phoneticloan appeared in it. When a definition closes,
 * the entry is added to the result only if it gathered at least one meaning. State is kept across
 * callbacks, so a reused handler adds to the same result.
 */
package com.torbedor.dict.bean;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserHandler extends DefaultHandler {

    public final static String TAG = "SAXParserHandler";

    /**
     * Created once per handler and never reset, so every definition with meanings from every parse
     * by this instance lands here.
     */
    private TransResponse.HYTransResult mHYTransResult = new TransResponse.HYTransResult();

    /**
     * Replaced at each definition start; pinyin and sense handling use them without null checks,
     * so those elements must sit inside a definition.
     */
    private ChDictTranslate mTranslate;
    private StringBuilder value = new StringBuilder();
    private List<ChdictMeans> mChildrenTranslateList;
    private String meanNum;//表示某个释义
    private boolean isPinYining; //是否正在解析拼音
    private boolean isDefNuming; //是否正在解析释义序号
    /**
     * Once a phoneticloan consult is seen, this stays true until the next sense start and makes
     * that sense be dropped at its end.
     */
    private boolean hasPhoneticloanTagInsideSenseTag = false;

    public TransResponse.HYTransResult getHYTransResult() {
        return mHYTransResult;
    }


    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        LOG.D(TAG, "xml解析开始");
    }


    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        LOG.D(TAG, "xml解析结束");
    }

    /**
     * 不加载外部实体
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // Each external entity reference reads as empty text, so nothing from systemId ever
        // reaches characters().
        return new InputSource(new StringReader(""));
    }

    /**
     * 解析到开始节点
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        LOG.D(TAG, "startElement localName=" + localName + ", qName=" + qName);
        // Matching uses qName, so a prefixed name such as x:sense would not match; unlisted
        // elements change no state.
        switch (qName) {
            case "definition":
                mTranslate = new ChDictTranslate();
                mChildrenTranslateList = new ArrayList<>();
                break;
            case "pinyin":
                isPinYining = true;
                // Starting from an empty string lets characters() append pinyin chunks without a
                // "null" prefix from string concatenation.
                mTranslate.setPhone("");
                break;
            case "sense":
                // The id, the phoneticloan flag and the text buffer belong to one sense, so all
                // reset at each sense start.
                hasPhoneticloanTagInsideSenseTag = false;
                value = new StringBuilder();
                meanNum = null;
                //解析出id
                for (int i = 0; i < attributes.getLength(); i++) {
                    // If id appears twice the last value wins; with no id, meanNum stays null and
                    // the sense is skipped at its end.
                    if (attributes.getQName(i).equals("id")) {     //本节点元素的属性名称
                        meanNum = attributes.getValue(i);   //本节点元素的属性值
                    }
                }
                break;
            case "defnum":
                isDefNuming = true;
                break;
            case "consult": // 忽略<consult type="phoneticloan"></consult>所在释义的结果
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (attributes.getQName(i).equals("type")) { // 已经有此标签，就不必再判断了
                        if (!hasPhoneticloanTagInsideSenseTag) {
                            // "phoneticloan" means 音译
                            hasPhoneticloanTagInsideSenseTag = "phoneticloan".equals(attributes.getValue(i));
                        }
                        // Only the first type attribute of a consult is checked.
                        break;
                    }
                }
                break;
        }
    }

    /**
     * 解析到结束节点
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        switch (qName) {
            case "definition":
                mTranslate.setTranslations(mChildrenTranslateList);
                // The list is created at every definition start, so this comes down to emptiness:
                // a definition whose senses were all skipped is not added.
                if (mChildrenTranslateList != null && !mChildrenTranslateList.isEmpty()) {
                    mHYTransResult.addTranslate(mTranslate);
                }
                break;
            case "sense":
                //释义的num是0或""，则表示不是需要的释义
                if (!TextUtils.isEmpty(meanNum)) {
                    // A non-numeric id makes parseInt throw, which ends the whole parse and is
                    // caught in parseHYXml; id "0" gives n = 0 and is skipped, id "3" is kept.
                    int n = Integer.parseInt(meanNum);
                    if (n > 0 && !hasPhoneticloanTagInsideSenseTag) {
                        ChdictMeans chdictMean = new ChdictMeans();
                        // The buffer holds all text since the sense start, including text of
                        // nested elements such as consult; whitespace-only text is not empty here
                        // and still makes a meaning.
                        String ret = value.toString();
                        if(!TextUtils.isEmpty(ret)){
                            chdictMean.setTranslate(ret);
                            mChildrenTranslateList.add(chdictMean);
                        }
                    }
                }
                break;
            case "pinyin":
                isPinYining = false;
                break;
            case "defnum":
                isDefNuming = false;
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        String w = new String(ch, start, length);
        // Pinyin text goes to phone instead of the buffer, every chunk of it. Defnum text is dropped
        // so sense numbers do not appear in the meaning.
        if (isPinYining) {
            mTranslate.setPhone(mTranslate.getPhone() + w);
        } else {
            if (!isDefNuming) {
                // Text outside any sense also lands here, but each sense start clears it before
                // use.
                value.append(w);
            }
            // Only chunks with visible characters are logged; whitespace between elements was
            // still appended above.
            if (!w.trim().equals("")) {
                LOG.D(TAG, "节点值：" + w);
            }
        }
    }

}
