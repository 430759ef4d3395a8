/*
 * Shared fixed values: two error codes, the credentials OnlineDictEngine passes to TransApi, and
 * the translation endpoint address.
 */
package com.torbedor.dict;

public class Constants {
    /** 错误码:接口失败 */
    public final static int NO_AD_INTERFACE_FAILURE = 505;
    /** 错误码:参数错误 */
    public final static int NO_AD_REQUEST_PARAM_ERROR = 218;

    public final static String BD_APP_ID = "YOUR_BD_APP_ID";
    public final static String BD_SECURITY_KEY = "YOUR_BD_SECURITY_KEY";

    public final static String TRANS_API_HOST = "http://api.fanyi.baidu.com/api/trans/vip/translate";
}
