/*
 * A singleton that holds the app credentials and typeface, links TextViews to selection-driven
 * lookups, and runs each lookup on a new background thread. The thread uses a token cached for the
 * current day or fetches a new one with Basic auth, whose secret is an AES-encrypted, timestamped
 * form of the app key. It then sends the word to the search endpoint. The outcome, packed with
 * that lookup's own dialog and callback, is posted to a main-thread handler, which parses the
 * JSON, notifies the callback and fills the dialog or shows fallback text. sdkInit must run before
 * any lookup that has no cached token.
 */
package com.torrenix.wordsearchlib.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.torrenix.wordsearchlib.Base64Utils;
import com.torrenix.wordsearchlib.HttpConnectionUtils;
import com.torrenix.wordsearchlib.StringConst;
import com.torrenix.wordsearchlib.select.OnSearchClickListener;
import com.torrenix.wordsearchlib.select.SelectableTextHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查词管理类
 */
public class WordSearchManager implements StringConst {

    //单例
    private static WordSearchManager sSearchManager;

    private Typeface mTypeface;

    private WordSearchDialog mWordSearchDailog;

    private String mAppId;

    private String mAppKey;

    private WordSearchManager() {
    }

    /**
     * 获取单例的WordSearchManager
     *
     * @return
     */
    public static WordSearchManager getInstance() {
        // The instance is created on first use; the synchronized second check stops two threads
        // from both creating one.
        if (sSearchManager == null) {
            synchronized (WordSearchManager.class) {
                if (sSearchManager == null) {
                    sSearchManager = new WordSearchManager();
                }
            }
        }
        return sSearchManager;
    }

    /**
     * 获取TextView字体
     *
     * @return
     */
    public Typeface getTextTypeface() {
        return mTypeface;
    }

    /**
     * 初始化SDK
     *
     * @param appId
     * @param appKey
     */
    public void sdkInit(String appId, String appKey) {
        // Stored without checks; empty values make a token request end with ERROR_API_AUTH.
        mAppId = appId;
        mAppKey = appKey;
    }

    /**
     * 设置TextView字体
     *
     * @param typeface
     */
    public void sdkTextTypeface(Typeface typeface) {
        // Each dialog reads this in onCreateView, so a change only affects dialogs created
        // afterwards.
        mTypeface = typeface;
    }

    /**
     * 绑定文本
     *
     * @param textView
     */
    public void sdkTextViewBinding(final Activity activity, final TextView textView) {
        // Uses the default where the user has to select text before a search is offered.
        sdkTextViewBinding(activity, textView, false);
    }

    /**
     * 绑定文本
     * 是否直接长按进入查词
     *
     * @param textView
     */
    public void sdkTextViewBinding(final Activity activity, final TextView textView, boolean directSearch) {

            // The highlight colour is the cursor-handle colour with a translucent alpha.
            final SelectableTextHelper helper = new SelectableTextHelper.Builder(textView)
                    .setSelectedColor(Color.parseColor("#553A6DD8"))
                    .setCursorHandleSizeInDp(14)
                    .setCursorHandleColor(Color.parseColor("#3A6DD8"))
                    .setDirectSearch(directSearch)
                    .build();
            helper.setOnSearchClickListener(new OnSearchClickListener() {

                @Override
                public void onSearchClick(final CharSequence charSequence) {

                    // The dialog is built and shown 100 ms later on the TextView's thread, reading
                    // the selection offset and line height at that time.
                    textView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //开始搜索
                            String searchWord = charSequence.toString();
                            //获取偏移量
                            int offsetY = helper.getSelectedTextOffsetY();
                            //获取文本行高
                            int lineHeight = helper.getTextLineHeight();
                            //初始化Dialog
                            mWordSearchDailog = new WordSearchDialog(activity, searchWord, "数据加载中");
                            mWordSearchDailog.setTypeSelectTextParams(offsetY, lineHeight);
                            mWordSearchDailog.show(activity.getFragmentManager(), "word_search_dialog");

                            //查询释义
                            httpTextSearch(activity,searchWord, mWordSearchDailog, null);
                        }
                    }, 100);

            }
        });
    }

    /**
     * 长按触发查词
     *
     * @param text
     * @param offsetY
     * @param maxHeight
     */
    public void sdkTextSearch(Activity activity, String text, int offsetY, int maxHeight) {
        //开始搜索
        String searchWord = text;
        //初始化Dialog
        mWordSearchDailog = new WordSearchDialog(activity, searchWord, "数据加载中");
        // TYPE_TEXT mode places the popup directly at offsetY, with no line-height correction.
        mWordSearchDailog.setTypeTextParams(offsetY, maxHeight);
        mWordSearchDailog.show(activity.getFragmentManager(), "word_search_dialog");

        //查询释义
        httpTextSearch(activity, searchWord, mWordSearchDailog, null);
    }

    /**
     * 请求内容
     */
    public void sdkSearchContent(Context context, String text, WordSearchCallback callback) {
        // No dialog is used; the callback is called on the main thread through mHandler.
        httpTextSearch(context, text, null, callback);
    }

    /**
     * 在主线程处理查询结果
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message carries its own bean, so one handler can serve lookups that overlap.
            WordSearchMsgBean msgBean = (WordSearchMsgBean) msg.obj;
            //发起本次查询的回调与弹窗
            WordSearchCallback callback = msgBean.callback;
            WordSearchDialog dialog = msgBean.dialog;

            boolean isContent = false;

            // Authentication and search failures only notify the callback here; the dialog gets
            // the fallback text at the end because isContent stays false.
            if (msgBean.code == WordSearchErrorCode.ERROR_API_AUTH) {
                if (callback != null) {
                    callback.onFailed(msgBean.code , "SDK接口认证失败");
                }

            } else if (msgBean.code == WordSearchErrorCode.ERROR_API_SEARCH) {
                if (callback != null) {
                    callback.onFailed(msgBean.code , "SDK接口查询失败");
                }
            } else if (msgBean.code == 1) {
                //解析返回JSON，取出"body"对象中的"content"数组中的第一个对象
                try {
                    // The expected path is body.content[0]. Any missing level leaves isContent
                    // false without throwing.
                    JSONObject root = new JSONObject(msgBean.response);
                    if (root != null) {
                        JSONObject body = root.optJSONObject("body");
                        if (body != null) {
                            JSONArray content = body.optJSONArray("content");
                            if (content != null && content.length() > 0) {
                                JSONObject contentBean = content.optJSONObject(0);
                                if (contentBean != null) {
                                    WordSearchContentBean searchContent = new WordSearchContentBean();
                                    searchContent.docXml = contentBean.optString("docXml");
                                    String docSource = contentBean.optString("docSource");
                                    // The prefix makes docSource non-empty even when the field is
                                    // missing, so setHtmlContent always shows the source line.
                                    searchContent.docSource = "内容源自：聚典平台—《" + docSource + "》";

                                    // The callback runs before the dialog is updated, and a lookup
                                    // may have either one or both.
                                    if (callback != null) {
                                        callback.onSuccess(searchContent);
                                    }

                                    if (dialog != null) {
                                        dialog.setHtmlContent(searchContent);
                                    }

                                    isContent = true;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // ERROR_DATA_PARSE is reported only for a successful HTTP response that could not
                // be parsed into content.
                if (!isContent) {
                    if (callback != null) {
                        callback.onFailed(WordSearchErrorCode.ERROR_DATA_PARSE, "SDK数据解析失败");
                    }
                }

            }
            //如果没有找到数据，则设置默认提示内容
            if (!isContent) {
                if (dialog != null) {
                    dialog.setContent("未找到相关释义");
                }
            }
        }
    };


    /**
     * 查询释义
     *
     * @param searchWord
     */
    private void httpTextSearch(final Context context, final String searchWord, final WordSearchDialog dialog, final WordSearchCallback callback) {
        //开启线程发起接口调用

        new Thread(new Runnable() {
            @Override
            public void run() {

                //优先取本地Token
                String token = getLocalToken(context);
                if (TextUtils.isEmpty(token)) {
                    try {
                        // 获取Token
                        HashMap<String, String> headerMap = new HashMap<String, String>();

                        // Missing credentials post the error and return at once, so the
                        // empty-token check below does not post a second message.
                        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mAppKey)) {
                            Log.e("WordSearchLib", "!!!!!!未配置appId和appKey，无法使用查词SDK!!!!!!");
                            Message msg = new Message();
                            WordSearchMsgBean msgBean = new WordSearchMsgBean(dialog, callback);
                            msgBean.code = WordSearchErrorCode.ERROR_API_AUTH;
                            msg.obj = msgBean;
                            mHandler.sendMessage(msg);
                            return;
                        }

                        // The header value is "Basic " plus the Base64 of appId, a colon, and the
                        // encrypted app key.
                        headerMap.put("Authorization", "Basic " + Base64Utils.encodeWord(mAppId + ":" + encodeAppKey(mAppKey)));

                        HashMap<String, String> bodyMap = new HashMap<>();
                        bodyMap.put("grant_type", "client_credentials");
                        bodyMap.put("userId", "80");

                        String url = "https://www.jdapi.com/open/oauth/token";

                        // An empty response leaves token null, which is reported as ERROR_API_AUTH
                        // below.
                        String resultTokenStr = HttpConnectionUtils.doHttpConnectionPost(url, headerMap, bodyMap);

                        if (!TextUtils.isEmpty(resultTokenStr)) {
                            JSONObject tokenObj = new JSONObject(resultTokenStr);
                            //获取Token
                            token = tokenObj.optString("access_token");

                            //保存Token到本地
                            saveTokenToLocal(context, token);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Exceptions are only logged here; token stays empty and the auth error
                        // below is sent.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (TextUtils.isEmpty(token)) {
                    //获取Token失败
                    Message msg = new Message();
                    WordSearchMsgBean msgBean = new WordSearchMsgBean(dialog, callback);
                    msgBean.code = WordSearchErrorCode.ERROR_API_AUTH;
                    msg.obj = msgBean;
                    mHandler.sendMessage(msg);
                } else {
                    //获取Token成功
                    HashMap<String, String> headerMap = new HashMap<String, String>();

                    headerMap.put("Authorization", "Bearer " + token);

                    HashMap<String, String> bodyMap = new HashMap<>();
                    // The search word is sent as the q parameter.
                    bodyMap.put("q", searchWord);

                    String url = "https://www.jdapi.com/open/api/v1/book/exact-search";

                    String searchResultStr = HttpConnectionUtils.doHttpConnectionGet(url, headerMap, bodyMap);

                    Message msg = new Message();
                    WordSearchMsgBean msgBean = new WordSearchMsgBean(dialog, callback);
                    // An empty response body counts as a search failure. Otherwise the raw body is
                    // passed on with code 1 and parsed on the main thread.
                    if (TextUtils.isEmpty(searchResultStr)) {
                        //查询失败
                        msgBean.code = WordSearchErrorCode.ERROR_API_SEARCH;

                    } else {
                        //查询成功
                        msgBean.code = 1;
                        msgBean.word = searchWord;
                        msgBean.response = searchResultStr;
                    }
                    msg.obj = msgBean;
                    mHandler.sendMessage(msg);
                }

            }
        }).start();
    }

    /**
     * 检测本地Token，如果取出的Token日期与当前日期一致，则可以直接使用
     *
     * @return
     */
    private String getLocalToken(Context context) {
        // The stored value has the form "day,token", with the day written as yyyy-MM-dd in local
        // time. A missing context, missing value, wrong part count or a different day all return
        // null.
        String token = null;

        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("WordSearch", Context.MODE_PRIVATE);
            String authTime = sp.getString("token", "");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date currentDate = new Date(System.currentTimeMillis());
            String currentDay = formatter.format(currentDate);
            if (!TextUtils.isEmpty(authTime)) {
                String[] timeToken = authTime.split(",");
                // A token that itself contains a comma splits into more than two parts and is
                // never reused.
                if (timeToken.length == 2) {
                    String timeStr = timeToken[0];
                    if (currentDay.equals(timeStr)) {
                        //获取Token
                        token = timeToken[1];
                    }
                }
            }
        }
        return token;
    }

    /**
     * 保存认证信息到本地
     *
     * @param context
     */
    private void saveTokenToLocal(Context context, String authToken) {
        // Tokens are stamped with today's local date and saved asynchronously with apply(),
        // replacing any earlier entry.
        if (context != null && !TextUtils.isEmpty(authToken)) {
            SharedPreferences sp = context.getSharedPreferences("WordSearch", Context.MODE_PRIVATE);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date currentDate = new Date(System.currentTimeMillis());
            String currentDay = formatter.format(currentDate);
            sp.edit().putString("token", currentDay + "," + authToken).apply();
        }
    }

    /**
     * 加密AppKey得到AppSerect
     *
     * @param appKey
     * @return
     */
    private String encodeAppKey(String appKey) {

        //1.拼接字符串
        long timeStamp = System.currentTimeMillis() / 1000;
        // The plaintext pairs the current Unix time in seconds with the app key.
        String encodeStr = "timestamp=" + timeStamp + "&appSecret=" + appKey;

        //2.获取UTC时间的年月日时
        Calendar cd = Calendar.getInstance();
        int zoneOffset = cd.get(Calendar.ZONE_OFFSET);
        int dstOffset = cd.get(Calendar.DST_OFFSET);
        // Subtracting the zone and daylight-saving offsets makes the calendar fields below read as
        // UTC.
        cd.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
        int year = cd.get(Calendar.YEAR);
        int month = cd.get(Calendar.MONTH) + 1;
        int day = cd.get(Calendar.DATE);
        int hour = cd.get(Calendar.HOUR_OF_DAY);

        // Builds the number yyyyMMddHH with each field zero-padded to two digits (month 3 becomes
        // 03). It is ten digits long and fits easily in a long.
        StringBuilder sb = new StringBuilder();
        sb.append(year);

        if (month < 10) {
            sb.append("0" + month);
        } else {
            sb.append(month);
        }

        if (day < 10) {
            sb.append("0" + day);
        } else {
            sb.append(day);
        }

        if (hour < 10) {
            sb.append("0" + hour);
        } else {
            sb.append(hour);
        }

        long dateTime = Long.parseLong(sb.toString());

        //3.根据年月日时生成密钥
        StringBuilder sbKey = new StringBuilder();
        // Each of the 16 key characters is chosen by dividing the hour number by i+1 and taking
        // the remainder by the KEY_CHARS length. The key is therefore the same for everyone within
        // the same UTC hour.
        for (int i = 0; i < 16; i++) {

            long quotient = dateTime / (i + 1);

            int index = (int) (quotient % KEY_CHARS.length);

            sbKey.append(KEY_CHARS[index]);
        }
        String keyStr = sbKey.toString();

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyStr.getBytes("UTF-8"), "AES");
            // The same key string also serves as the CBC initialisation vector.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(keyStr.getBytes("UTF-8"));

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            byte[] result = cipher.doFinal(encodeStr.getBytes("UTF-8"));
            // The ciphertext is returned Base64-encoded for use in the auth header.
            return Base64Utils.encodeWord(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Any crypto or encoding failure ends up here and returns null.
        return null;
    }
}
