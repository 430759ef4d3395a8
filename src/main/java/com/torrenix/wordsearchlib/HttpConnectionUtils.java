/*
 * Sends a GET or POST request with caller-supplied headers and form parameters, and returns the
 * response body as one string, or null on failure. Both methods URL-encode each parameter value as
 * UTF-8 and join the pairs as key=value separated by &. GET appends that string to the URL after
 * "?", while POST writes it as the request body. Each method sets 60-second connect and read
 * timeouts, turns off caching, applies every header, reads the whole response, and logs the URL
 * and body. In finally, each method closes the reader and disconnects the connection.
 */
package com.torrenix.wordsearchlib;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpConnectionUtils
 */
public class HttpConnectionUtils implements StringConst {

	/**
	 * 功能：封装HttpURLConnection的Get请求方式
	 */
	public static String doHttpConnectionGet(String baseUrl, HashMap<String, String> headParams, HashMap<String, String> bodyParams) {
		URL url = null;
		BufferedReader reader = null;
		URLConnection httpConnection = null;
		String lineData;
		StringBuilder result = new StringBuilder();
		// A null or empty URL, or a null header or parameter map, returns null before any
		// connection is opened; empty maps are allowed.
		if (TextUtils.isEmpty(baseUrl) || headParams == null || bodyParams == null) {
			return null;
		}
		try {
			// 拼接URL
			StringBuilder params = new StringBuilder();
			// Pair order follows HashMap iteration, so the order of query parameters is not fixed.
			List<String> keys = new ArrayList<String>(bodyParams.keySet());
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				String value = bodyParams.get(key);
				// URLEncoder uses form encoding, so the value "a b" becomes "a+b" and appends
				// "q=a+b&"; keys are appended without encoding.
				params.append(key + "=").append(URLEncoder.encode(value, "UTF-8")).append("&");// 将每对参数拼接到一起
			}
			// The guard keeps deleteCharAt off an empty builder; a single pair "q=a+b&" becomes
			// "q=a+b".
			if (params.length() > 0) {
				params.deleteCharAt(params.length() - 1);// 删除最后的&
			}
			// With an empty parameter map the URL still gains a bare trailing "?".
			baseUrl = baseUrl + "?" + params.toString();// 将参数加在url后边
			url = new URL(baseUrl);
			httpConnection = url.openConnection();
			//C 设置连接超时为60秒
			httpConnection.setConnectTimeout(60000);
			//C 设置请求类型为Get类型
			if (baseUrl.startsWith("http://")) {
				//B HTTP
				((HttpURLConnection) httpConnection).setRequestMethod("GET");// Get请求
			} else if (baseUrl.startsWith("https://")) {
				((HttpsURLConnection) httpConnection).setRequestMethod("GET");// Get请求
			}
			//C 设置从主机读取数据超时60秒
			httpConnection.setReadTimeout(60000);
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			//B 添加请求头集合
			List<String> keyList = new ArrayList<String>(headParams.keySet());
			// Headers must be set before connect(), and setRequestProperty replaces an earlier
			// value for the same key.
			for (int i = 0; i < keyList.size(); i++) {
				String key = keyList.get(i);
				String value = headParams.get(key);
				//以键值对的方式添加请求头
				httpConnection.setRequestProperty(key, value);
			}
			//B 开始访问连接
			httpConnection.connect();
			//C 数据读取
			reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			// readLine strips line terminators, so a body "a\nb" is returned as "ab".
			while ((lineData = reader.readLine()) != null) {
				result.append(lineData);
			}
			// The full URL, including the encoded query, and the whole response are written to the
			// log at info level.
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			Log.i("WordSearchLib", "请求URL：\n" + baseUrl);
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			Log.i("WordSearchLib", "响应结果：\n" + result.toString());
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			return result.toString();
		} catch (MalformedURLException e) {
			// Exceptions are only printed; control passes through finally to the final return
			// null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//C 关闭所有资源
			if (reader != null) {
				// A failure while closing is printed and does not change the returned value.
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpConnection != null) {
				if (baseUrl.startsWith("http://")) {
					((HttpURLConnection) httpConnection).disconnect();
				} else if (baseUrl.startsWith("https://")) {
					((HttpsURLConnection) httpConnection).disconnect();
				}
			}
		}
		// Reached only when an exception was caught, because the success path returns inside the
		// try block.
		return null;
	}

	/**
	 * 功能：HttpURLConnection的Post请求方式
	 */
	public static String doHttpConnectionPost(String baseUrl, HashMap<String, String> headParams, HashMap<String, String> bodyParams) {
		URL url = null;
		BufferedReader reader = null;
		URLConnection connection = null;
		String lineData;
		StringBuilder result = new StringBuilder();
		if (TextUtils.isEmpty(baseUrl) || headParams == null || bodyParams == null) {
			return null;
		}
		try {
			// Unlike GET, the URL is used unchanged, because the parameters travel in the body.
			url = new URL(baseUrl);
			//C 打开连接
			connection = url.openConnection();
			//C 设置连接超时为60秒
			connection.setConnectTimeout(60000);
			//C 设置从主机读取数据超时60秒
			connection.setReadTimeout(60000);
			//C 设置可以从服务器读取数据
			connection.setDoInput(true);
			//C 设置可以向服务器写数据
			connection.setDoOutput(true);
			//C 设置请求类型为POST类型
			if (baseUrl.startsWith("http://")) {
				//B HTTP
				((HttpURLConnection) connection).setRequestMethod("POST");
			} else if (baseUrl.startsWith("https://")) {
				((HttpsURLConnection) connection).setRequestMethod("POST");
			}
			//C 不使用缓存
			connection.setUseCaches(false);
			//B 添加请求头集合
			List<String> headKeys = new ArrayList<String>(headParams.keySet());
			// Headers are set before getOutputStream, which opens the connection, after which
			// request properties can no longer be changed.
			for (int i = 0; i < headKeys.size(); i++) {
				String key = headKeys.get(i);
				String value = headParams.get(key);
				//以键值对的方式添加请求头
				connection.setRequestProperty(key, value);
			}
			//C 获得输出流
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			//B 设置请求体
			//C 将参数转换为主机接收的字符串格式
			StringBuilder content = new StringBuilder();
			// The body is built the same way as the GET query, so {k: "v w"} becomes "k=v+w".
			List<String> keys = new ArrayList<String>(bodyParams.keySet());
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				String value = bodyParams.get(key);
				content.append(key + "=").append(URLEncoder.encode(value, "UTF-8")).append("&");
			}
			if (content.length() > 0) {
				content.deleteCharAt(content.length() - 1);// 删除最后的&
			}
			//C 将要传递的数据写入数据输出流
			out.writeBytes(content.toString());
			// writeBytes writes only the low byte of each char, which keeps URL-encoded values
			// intact, so keys must be ASCII. Flushing sends the body before the response is read.
			out.flush();
			//B 开始访问连接
			connection.connect();
			//C 数据读取
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Lines are joined without separators, as in the GET method.
			while ((lineData = reader.readLine()) != null) {
				result.append(lineData);
			}
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			Log.i("WordSearchLib", "请求URL：\n" + baseUrl);
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			Log.i("WordSearchLib", "响应结果：\n" + result.toString());
			Log.i("WordSearchLib", "----------------------------------------------------------------------");
			return result.toString();
		} catch (MalformedURLException e) {
			// The exception is only printed, and the method then returns null.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//C 关闭所有资源
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				if (baseUrl.startsWith("http://")) {
					((HttpURLConnection) connection).disconnect();
				} else if (baseUrl.startsWith("https://")) {
					((HttpsURLConnection) connection).disconnect();
				}
			}
		}
		// Reached only after a caught exception.
		return null;
	}
}
