package com.torbedor.dict.net;

import com.torbedor.dict.Constants;
import com.torrenix.wordsearchlib.HttpConnectionUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * 翻译接口：签名后发送查询，返回服务器的JSON，失败时为null
 */
public class TransApi {

    private final String appid;
    private final String securityKey;

    public TransApi(String appId, String securityKey) {
        this.appid = appId;
        this.securityKey = securityKey;
    }

    public String getTransResult(String query, String from, String to) {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        params.put("appid", appid);
        // 随机数
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);
        // 签名：appid+q+salt+密钥的MD5
        params.put("sign", md5(appid + query + salt + securityKey));
        return HttpConnectionUtils.doHttpConnectionGet(Constants.TRANS_API_HOST, new HashMap<String, String>(), params);
    }

    private static String md5(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
