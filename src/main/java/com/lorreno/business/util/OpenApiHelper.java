/*
 * Sends signed JSON POST requests to several "/openapi" endpoints (token lookup, SMS for binding,
 * binding with an SMS code, binding without SMS) and reports each outcome through an Android
 * Handler instead of a return value. Every public method builds the URL from the host, choosing
 * https only when the host ends in ":443". It then wraps a phone-based params string together with
 * a "system" object from SignHelper.getSystem and executes the request synchronously with 5-second
 * timeouts. The "result.code" of the reply is mapped onto the Message "what" field, with a message
 * or token as its "obj". The token methods share the private getToken; the three bind methods each
 * repeat the same request and response steps inline, so a change to one usually needs the same
 * change in the others.
 */
package com.lorreno.business.util;

import android.os.Handler;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <p>
 *  OpenApi接入工具类
 *  <p>
 *      地址以:443结尾时采用https，否则采用http
 */

public class OpenApiHelper {
    /**
     * Log tag used for every URL, request body and response body logged by the methods below.
     */
    public static final String tag = "OpenApiHelper";

    /**
     * 根据手机号获取token
     * @param host openapi地址,以:443结尾时使用https
     * @param phoneNo 手机号
     * @param appId 申请到的appId
     * @param key 申请到的key
     * @param handler
     */
    public static void getAccessToken(String host,final String phoneNo,final String appId,final String key,Handler handler) {
        /**
         * 以:443结尾时采用https，否则采用http
         */
        String url = "";
        if (host.endsWith(":443")) {
            url = "https://" + host + "/openapi/accessToken";
        } else {
            url = "http://" + host + "/openapi/accessToken";
        }

        Log.d(tag, url);
        // getAccessToken and getUserToken differ only in the path; getToken takes whichever of
        // "accessToken" or "userToken" the success data contains, so both share one reply format.
        getToken(url, phoneNo,appId,key, handler);
    }

    /**
     * 根据手机号获取usertoken
     * @param host
     * @param phoneNo
     * @param appId
     * @param key
     * @param handler
     */
    public static void getUserToken(String host,final String phoneNo,final String appId,final String key,Handler handler) {
        /**
         * 以:443结尾时采用https，否则采用http
         */
        String url = "";
        if (host.endsWith(":443")) {
            url = "https://" + host + "/openapi/userToken";
        } else {
            url = "http://" + host + "/openapi/userToken";
        }

        Log.d(tag, url);
        // Same request as getAccessToken against "/openapi/userToken"; the Handler receives the
        // token string as obj when what is 0.
        getToken(url, phoneNo,appId,key, handler);
    }

    /**
     * 用户绑定短信
     * @param host
     * @param phoneNo
     * @param appId
     * @param key
     * @param handler
     */
    public static void userBindSms(String host,final String phoneNo,String appId,String key,Handler handler) {
        String url = "";
        // Same scheme rule as the token methods: only a ":443" suffix selects https.
        if (host.endsWith(":443")) {
            url = "https://" + host + "/openapi/userBindSms";
        } else {
            url = "http://" + host + "/openapi/userBindSms";
        }

        Log.d(tag, url);
        HttpPost httpPost = new HttpPost(url);
        try {
            JSONObject jsonObject = new JSONObject();
            // The phone number is inserted verbatim between quotes. This exact text is both parsed
            // into the "params" object and passed to SignHelper.getSystem, so the signing input is
            // this hand-built string rather than the re-serialised JSON, which quotes the key.
            String params = "{phone: \"" + phoneNo + "\"}";
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("id", "1");
            // SignHelper.getSystem must return JSON text, because it is parsed here into the
            // "system" object; "1.1" is passed through unchanged to it.
            jsonObject.put("system", new JSONObject(SignHelper.getSystem(params, appId, key,
                    "1.1")));
            StringEntity entity = new StringEntity(jsonObject.toString(),"utf-8");//utf-8编码
            httpPost.setEntity(entity);
            Log.d(tag,jsonObject.toString());
            httpPost.setHeader("Content-Type", "application/json");
        } catch (Exception e) {
            // A failure while building the body is only printed; the method still goes on to
            // configure timeouts and send the request.
            e.printStackTrace();
        }
        //设置请求的超时时间
        HttpParams httpParams = new BasicHttpParams();
        // 5 * 1000 = 5000 ms to establish the connection.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
        // Also 5000 ms of socket inactivity while waiting for data, so a stalled reply ends in an
        // exception instead of blocking forever.
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
        // These params are read back below both for the connection manager and for the client, so
        // the timeouts apply to the whole call.
        httpPost.setParams(httpParams);

        HttpResponse httpResponse;
        String result = "";
        HttpEntity httpEntity;
        StatusLine statusLine;
        // Declared outside the try so the finally block can shut it down and release the
        // connection on every path.
        SingleClientConnManager mgr = null;//用于关闭连接
        int resultCode =-1;//0:成功，-1：失败，其他为HTTP状态码
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // The registry maps the two schemes to socket factories; the default ports apply only
            // when the URL carries none.
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = httpPost.getParams();
            // A fresh single-connection manager per call means no connection is reused between
            // calls.
            mgr = new SingleClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient(mgr, httpPost.getParams());
            // Blocks the calling thread until the reply arrives or a timeout or I/O exception is
            // thrown.
            httpResponse = client.execute(httpPost);
            statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Until the body is parsed, resultCode is the raw HTTP status; for example a 404 reply
            // is delivered as what = 404 with the reason phrase as obj.
            resultCode = statusCode;
            if (statusCode == 200) {
                httpEntity = httpResponse.getEntity();
                // A 200 reply with no entity leaves resultCode at 200 and result as the empty
                // string.
                if(httpEntity!=null){
                    result = EntityUtils.toString(httpEntity, "UTF-8");
                    Log.d(tag,result);
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getJSONObject("result").getString("code");
                    // Only "result.code" equal to "0" counts as success (what = 0); any other code
                    // gives -1. In both cases obj is the server's "result.msg".
                    if(!code.equals("0")){
                        resultCode = -1;
                        result = jsonObject.getJSONObject("result").getString("msg");
                    }else{
                        resultCode = 0;//返回0，表明发送成功了
                        result = jsonObject.getJSONObject("result").getString("msg");
                    }
                }
            } else {
                // For non-200 statuses the status line's reason phrase becomes the message.
                result = statusLine.getReasonPhrase();
            }
        } catch (Exception e) {
            // Unlike the other methods, result is not replaced here. If execute fails, result
            // stays "" with resultCode -1, but if the body was read and JSON parsing then failed,
            // result holds the raw body while resultCode is still 200.
            e.printStackTrace();
        }finally {
            mgr.shutdown();
        }
        // what is resultCode and obj is result; sendToTarget queues the Message for the Handler's
        // own thread, which is how the caller learns the outcome.
        handler.obtainMessage(resultCode,result).sendToTarget();
    }

    /**
     * 用户绑定
     * @param host
     * @param phoneNo
     * @param appId
     * @param key
     * @param code
     * @param handler
     */
    public static void userBind(String host,final String phoneNo,String appId,String key,String code,Handler handler) {
        String url = "";
        if (host.endsWith(":443")) {
            // Scheme rule identical to the other endpoints, here for "/openapi/userBind".
            url = "https://" + host + "/openapi/userBind";
        } else {
            url = "http://" + host + "/openapi/userBind";
        }

        Log.d(tag, url);
        HttpPost httpPost = new HttpPost(url);
        try {
            JSONObject jsonObject = new JSONObject();
            // Same hand-built params text as userBindSms plus "smsCode", taken from the code
            // parameter and inserted verbatim; this text is also what gets signed.
            String params = "{phone: \"" + phoneNo + "\",smsCode:\"" + code + "\"}";
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("id", "1");
            jsonObject.put("system", new JSONObject(SignHelper.getSystem(params, appId, key,
                    "1.1")));
            StringEntity entity = new StringEntity(jsonObject.toString(),"utf-8");//utf-8编码
            httpPost.setEntity(entity);
            Log.d(tag,jsonObject.toString());
            httpPost.setHeader("Content-Type", "application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置请求的超时时间
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
        httpPost.setParams(httpParams);

        HttpResponse httpResponse;
        String result = "";
        // Only errorMsg is delivered to the Handler, so unlike userBindSms the raw response body
        // never reaches the caller.
        String errorMsg = "";
        HttpEntity httpEntity;
        StatusLine statusLine;
        SingleClientConnManager mgr = null;//用于关闭连接
        int resultCode =-1;//0:成功，-1：失败，其他为HTTP状态码
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = httpPost.getParams();
            mgr = new SingleClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient(mgr, httpPost.getParams());
            httpResponse = client.execute(httpPost);
            statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            resultCode = statusCode;
            // Same status handling as userBindSms: 200 with a body is reduced to 0 or -1, other
            // statuses pass through as what.
            if (statusCode == 200) {
                httpEntity = httpResponse.getEntity();
                if(httpEntity!=null){
                    result = EntityUtils.toString(httpEntity, "UTF-8");
                    Log.d(tag,result);
                    JSONObject jsonObject = new JSONObject(result);
                    String codeResult = jsonObject.getJSONObject("result").getString("code");
                    // A non-"0" code gives -1 and a "0" code gives 0; obj is "result.msg" either
                    // way.
                    if(!codeResult.equals("0")){
                        resultCode = -1;
                        errorMsg = jsonObject.getJSONObject("result").getString("msg");
                    }else{
                        resultCode = 0;//返回0，表明发送成功了
                        errorMsg = jsonObject.getJSONObject("result").getString("msg");
                    }
                }
            } else {
                errorMsg = statusLine.getReasonPhrase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception obj becomes the exception's message, which may be null, while what
            // keeps whatever value it had reached.
            errorMsg=e.getMessage();
        }finally {
            mgr.shutdown();
        }
        // Delivers the outcome to the caller's Handler, as in the other methods.
        handler.obtainMessage(resultCode,errorMsg).sendToTarget();
    }

    /**
     * 用户绑定
     * @param host
     * @param phoneNo
     * @param appId
     * @param key
     * @param handler
     */
    public static void userBindNoSms(String host,final String phoneNo,String appId,String key,Handler handler) {
        String url = "";
        if (host.endsWith(":443")) {
            // Same scheme rule, here for "/openapi/userBindNoSms".
            url = "https://" + host + "/openapi/userBindNoSms";
        } else {
            url = "http://" + host + "/openapi/userBindNoSms";
        }

        Log.d(tag, url);
        HttpPost httpPost = new HttpPost(url);
        try {
            JSONObject jsonObject = new JSONObject();
            // Only the phone is sent, with no SMS code, and the same text is signed.
            String params = "{phone: \"" + phoneNo + "\"}";
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("id", "1");
            jsonObject.put("system", new JSONObject(SignHelper.getSystem(params, appId, key,
                    "1.1")));
            StringEntity entity = new StringEntity(jsonObject.toString(),"utf-8");//utf-8编码
            httpPost.setEntity(entity);
            Log.d(tag,jsonObject.toString());
            httpPost.setHeader("Content-Type", "application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置请求的超时时间
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
        httpPost.setParams(httpParams);

        HttpResponse httpResponse;
        String result = "";
        String errorMsg = "";
        HttpEntity httpEntity;
        StatusLine statusLine;
        SingleClientConnManager mgr = null;//用于关闭连接
        int resultCode =-1;//0:成功，-1：失败，其他为HTTP状态码
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = httpPost.getParams();
            mgr = new SingleClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient(mgr, httpPost.getParams());
            httpResponse = client.execute(httpPost);
            statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            resultCode = statusCode;
            if (statusCode == 200) {
                httpEntity = httpResponse.getEntity();
                if(httpEntity!=null){
                    result = EntityUtils.toString(httpEntity, "UTF-8");
                    Log.d(tag,result);
                    JSONObject jsonObject = new JSONObject(result);
                    String codeResult = jsonObject.getJSONObject("result").getString("code");
                    // The reply is mapped the same way as in userBind: 0 on code "0", otherwise
                    // -1, with "result.msg" as obj.
                    if(!codeResult.equals("0")){
                        resultCode = -1;
                        errorMsg = jsonObject.getJSONObject("result").getString("msg");
                    }else{
                        resultCode = 0;//返回0，表明发送成功了
                        errorMsg = jsonObject.getJSONObject("result").getString("msg");
                    }
                }
            } else {
                errorMsg = statusLine.getReasonPhrase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As in userBind, the exception message replaces any earlier message.
            errorMsg=e.getMessage();
        }finally {
            mgr.shutdown();
        }
        // Message what/obj follow the same convention as the other bind methods.
        handler.obtainMessage(resultCode,errorMsg).sendToTarget();
    }

    /**
     * 获取token
     * @param url
     * @param phoneNo
     * @param appId
     * @param key
     * @param handler
     */
    private static void getToken(String url,final String phoneNo,final String appId,final String key,Handler handler) {
        // The URL arrives fully built from getAccessToken or getUserToken, so this method does not
        // apply the ":443" rule itself.
        HttpPost httpPost = new HttpPost(url);
        try {
            JSONObject jsonObject = new JSONObject();
            // The params text is the same as in the bind methods but without the space after the
            // colon; it is signed exactly as written.
            String params = "{phone:\"" + phoneNo + "\"}";
            jsonObject.put("params", new JSONObject(params));
            jsonObject.put("id", "1");
            jsonObject.put("system", new JSONObject(SignHelper.getSystem(params, appId, key,
                    "1.1")));
            StringEntity entity = new StringEntity(jsonObject.toString(),"utf-8");//utf-8编码
            httpPost.setEntity(entity);
            Log.d(tag,jsonObject.toString());
            httpPost.setHeader("Content-Type", "application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置请求的超时时间
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);
        // Same 5000 ms connect and read timeouts as the bind methods.
        httpPost.setParams(httpParams);

        HttpResponse httpResponse;
        String result = "";
        String errorMsg = "";
        HttpEntity httpEntity;
        StatusLine statusLine;
        SingleClientConnManager mgr = null;//用于关闭连接
        int resultCode =-1;//0:成功，1：错误码TK1004或TK1006，-1：失败，其他为HTTP状态码
        // Response handling matches the bind methods except for the extra code 1 and the token on
        // success.
        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = httpPost.getParams();
            mgr = new SingleClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient(mgr, httpPost.getParams());
            httpResponse = client.execute(httpPost);
            statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            resultCode = statusCode;
            if (statusCode == 200) {
                httpEntity = httpResponse.getEntity();
                if(httpEntity!=null){
                    result = EntityUtils.toString(httpEntity, "UTF-8");
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getJSONObject("result").getString("code");
                    // A non-"0" code first gives -1 with "result.msg"; the checks below then raise
                    // TK1004 and TK1006 to 1, so a reply with code "TK1006" arrives as what = 1
                    // and lets the caller tell these two codes apart from other failures.
                    if(!code.equals("0")){
                        resultCode = -1;
                        errorMsg = jsonObject.getJSONObject("result").getString("msg");
                        //错误码TK1004时返回1
                        if(jsonObject.getJSONObject("result").getString("code").equals("TK1004")){
                            resultCode = 1;
                        }
                        //错误码TK1006时返回1
                        if (jsonObject.getJSONObject("result").getString("code").equals("TK1006")){
                            resultCode = 1;
                        }
                    }else{
                        resultCode = 0;//返回0，表明成功
                        // On success obj carries the token, not a message:
                        // "result.data.accessToken" if that key exists, otherwise
                        // "result.data.userToken".
                        errorMsg = jsonObject.getJSONObject("result").getJSONObject("data").has("accessToken")?jsonObject.getJSONObject("result").getJSONObject("data").getString("accessToken"):jsonObject.getJSONObject("result").getJSONObject("data").getString("userToken");
                    }
                }
            } else {
                // Non-200 replies pass the HTTP status through as what and the reason phrase as
                // obj.
                errorMsg = statusLine.getReasonPhrase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message becomes obj, and what keeps the value reached before the
            // exception.
            errorMsg=e.getMessage();
        }finally {
            // Always shuts down the single connection manager created for this call.
            mgr.shutdown();
        }
        // Callers read what (0 success, 1 TK1004/TK1006, -1 other failure, or an HTTP status) to
        // decide whether obj is a token or an error text.
        handler.obtainMessage(resultCode,errorMsg).sendToTarget();
    }
}
