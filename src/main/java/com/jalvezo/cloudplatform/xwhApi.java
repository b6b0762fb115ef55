package com.jalvezo.cloudplatform;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.json.JSONException;
import org.json.JSONObject;

public class xwhApi
{
    private static final int TIMEOUT_CONNECTION = 1000*10;// 10秒超时
    private static final int TIMEOUT_SOCKET = 1000*10;// 10秒超时
    private static final int RETRY_TIME = 0;//重试次数

    /**
     * Connect and read timeouts are both 10 seconds.
     */
    private static HttpClient myHttpClient()
    {
        HttpClient httpClient=new HttpClient();
        //设置 Cookie 策略
        httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        //设置请求重试处理，用的是默认的重试处理
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());
        //设置连接超时时间
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
        //设置读数据超时时间
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
        //设置字符集
        httpClient.getParams().setContentCharset("UTF-8");
        return httpClient;
    }

    private static GetMethod getHttpGet(String getUrl,String cookie,String userAgent)
    {
        GetMethod getMethod = new GetMethod(getUrl);
        getMethod.getParams().setSoTimeout(TIMEOUT_SOCKET);
        getMethod.setRequestHeader("Host","www.cloudapp.example");
        getMethod.setRequestHeader("Connection","Keep-Alive");
        // The session cookie comes from the saved config string rather than the client state,
        // because each request uses a fresh client.
        getMethod.setRequestHeader("Cookie", cookie);
        getMethod.setRequestHeader("User-Agent", userAgent);
        return getMethod;
    }

    private static PostMethod getHttpPost(String getUrl,String cookie,String userAgent)
    {
        PostMethod postMethod = new PostMethod(getUrl);
        postMethod.getParams().setSoTimeout(TIMEOUT_SOCKET);

        postMethod.setRequestHeader("Charset","UTF-8");
        postMethod.setRequestHeader("Content-Type","application/x-www-form-urlencoded");
        postMethod.setRequestHeader("Host","www.cloudapp.example");
        postMethod.setRequestHeader("Connection","Keep-Alive");
        postMethod.setRequestHeader("Cookie", cookie);
        postMethod.setRequestHeader("User-Agent", userAgent);
        return postMethod;
    }

    private static JSONObject json_get(String url)
    {
        xwhMsg("get " + url);
        HttpClient httpClient = null;
        GetMethod getMethod = null;
        BufferedReader reader = null;
        JSONObject jsonObject=null;
        int statusCode=0;

        StringBuilder sb = new StringBuilder();
        String body="";


        try
        {
            httpClient = myHttpClient();
            getMethod = getHttpGet(url, xwhApplication.getInstant().getConfig().appCookie, xwhApplication.getInstant().getConfig().appUserAgent);

            statusCode = httpClient.executeMethod(getMethod);

            //数据通信
            InputStream inputStream = getMethod.getResponseBodyAsStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }

            body= sb.toString();

            // The body is read before the status check, so for a non-200 reply it still reaches
            // the fallback as statusMessage while jsonObject stays null.
            if (statusCode == HttpStatus.SC_OK)
            {
                // A new HttpClient is built per call and the Cookie header is set by hand, so this
                // state holds only cookies set by the server during this request. The stored
                // string is replaced with exactly these, joined as "a;b;".
                Cookie[] co=httpClient.getState().getCookies();
                StringBuilder sb2 = new StringBuilder();
                for(Cookie c:co)
                {
                    sb2.append(c.toString());
                    sb2.append(";");
                }
                if(! TextUtils.isEmpty(sb2.toString()))
                {
                    // The config is saved only when the cookie string changes, so repeated
                    // identical replies cause no write.
                    if(! sb2.toString().equals(xwhApplication.getInstant().getConfig().appCookie))
                    {
                        xwhApplication.getInstant().getConfig().appCookie=sb2.toString();
                        xwhApplication.getInstant().saveConfig();//保存
                    }
                }
                xwhMsg(sb.toString());
                jsonObject=new JSONObject(sb.toString());
            }
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            xwhMsg(e.getMessage());
        }
        finally
        {
            // Releasing the connection in finally frees it even when reading or parsing throws.
            if (getMethod != null)
            {
                getMethod.releaseConnection();
            }
        }

        //看看返回结果是什么
        if (jsonObject==null)
        {
            try {
                jsonObject = new JSONObject();
                // a reply that could not be read as JSON is no success, whatever its HTTP status
                jsonObject.put("statusCode", statusCode == HttpStatus.SC_OK ? 0 : statusCode);
                jsonObject.put("statusMessage", body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Runs the request on a new thread and posts the result to handler with arg1 1 on success, 0
     * otherwise.
     */
    public static void GetJson(final String url,final int what,final  Handler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jo= json_get(url);
                System.out.println(jo.toString());
                if(handler!=null) {
                    System.out.println("handler="+handler);
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = jo;
                    msg.arg1 = isOK(jo) ? 1 : 0;
                    // The flag is only ever set to true here, never cleared.
                    if(isOK(jo))xwhApplication.isLinkToInternet=true;//监控到网站
                    handler.sendMessage(msg);
                }else
                {
                    System.out.println("handler=....................");
                }
            }
        }).start();
    }

    /**
     * Same as GetJson but as a form POST. Only paramsMap values are placed in the body.
     */
    public static void PostJson(final String url,final Map<String,Object> paramsMap,final Map<String,File> files,final int what,final  Handler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //post
                JSONObject jo= json_post(url, paramsMap, files);
                if(handler!=null) {
                    Message msg = new Message();
                    msg.what = what;
                    msg.obj = jo;
                    msg.arg1 = isOK(jo) ? 1 : 0;
                    if(isOK(jo))xwhApplication.isLinkToInternet=true;//监控到网站
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    //判断json返回是否正常
    private  static boolean isOK(JSONObject o)
    {
        int st=0;
        try
        {
            if(o!=null)
            {
                if(o.has("statusCode"))
                {
                    st=o.getInt("statusCode");
                }
                if(o.has("errCode"))
                {
                    st=o.getInt("errCode");
                    // Any errCode overrides statusCode, and errCode 100 counts as success the same
                    // as 200. A missing object, neither key, or a non-integer value all yield
                    // false.
                    if(st==100)
                    {
                        st=200;
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }

        return st==200;
    }

    /**
     * The fields as a form; with files, the fields (the pairs before the empty slots left for the
     * files) and the files as a multipart form.
     */
    public static void setRequestBody(PostMethod postMethod, NameValuePair[] params, Map<String,File> files) throws FileNotFoundException
    {
        if (files == null || files.isEmpty())
        {
            postMethod.setRequestBody(params);
            return;
        }
        Part[] parts = new Part[params.length];
        int i = 0;
        for (; params[i] != null; i++)
        {
            parts[i] = new StringPart(params[i].getName(), params[i].getValue(), "UTF-8");
        }
        for (String key : files.keySet())
        {
            parts[i++] = new FilePart(key, files.get(key));
        }
        postMethod.removeRequestHeader("Content-Type"); // the entity gives multipart/form-data and its boundary
        postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));
    }

    public static JSONObject json_post(String url,Map<String,Object> paramsMap,Map<String,File> files)
    {
        xwhMsg("post " + url);
        HttpClient httpClient = null;
        PostMethod postMethod = null;
        BufferedReader reader = null;
        JSONObject jsonObject=null;
        int statusCode=0;

        //参数
        NameValuePair[] params = new NameValuePair[ (paramsMap==null?0:paramsMap.size()) + (files==null?0:files.size()) ];
        if(paramsMap!=null)
        {
            int i = 0;
            Iterator<String> it = paramsMap.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                // Pairs follow the map's key iteration order. A null value is sent as the text
                // "null" by String.valueOf.
                params[i] = new NameValuePair(key, String.valueOf(paramsMap.get(key)));
                i ++;
            }
        }

        StringBuilder sb = new StringBuilder();
        String body="";

        try
        {
            httpClient = myHttpClient();
            postMethod = getHttpPost(url, xwhApplication.getInstant().getConfig().appCookie, xwhApplication.getInstant().getConfig().appUserAgent);
            setRequestBody(postMethod, params, files);
            statusCode = httpClient.executeMethod(postMethod);
            //数据通信
            InputStream inputStream = postMethod.getResponseBodyAsStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }

            xwhMsg(sb.toString());
            xwhMsg("statusCode="+statusCode);
            body= sb.toString();

            if (statusCode == HttpStatus.SC_OK)
            {
                Cookie[] co=httpClient.getState().getCookies();
                StringBuilder sb2 = new StringBuilder();
                for(Cookie c:co)
                {
                    sb2.append(c.toString());
                    sb2.append(";");
                }
                if(! TextUtils.isEmpty(sb2.toString()))
                {
                    if(! sb2.toString().equals(xwhApplication.getInstant().getConfig().appCookie))
                    {
                        xwhApplication.getInstant().getConfig().appCookie=sb2.toString();
                        xwhApplication.getInstant().saveConfig();//保存
                    }
                }
                xwhMsg(sb.toString());
                jsonObject=new JSONObject(sb.toString());
            }
        }
        catch (IOException | JSONException e)
        {
            e.printStackTrace();
            xwhMsg(e.getMessage());
        }
        finally
        {
            if (postMethod != null)
            {
                postMethod.releaseConnection();
            }
        }

        //看看返回结果是什么
        if (jsonObject==null)
        {
            try {
                jsonObject = new JSONObject();
                // a reply that could not be read as JSON is no success, whatever its HTTP status
                jsonObject.put("statusCode", statusCode == HttpStatus.SC_OK ? 0 : statusCode);
                jsonObject.put("statusMessage", body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Blocking; returns null on timeout (5 seconds) or any I/O error, so call it off the UI
     * thread.
     */
    public static String UDPSend_call(final String IP,final int port,String ML)
    {
        xwhMsg("UDP> " + IP+":" + port + " " + ML);
        DatagramSocket sk = null;
        // Replies longer than 1024 bytes are cut to this size. Text is encoded and decoded with
        // the platform default charset.
        byte[] buffer = new byte[1024];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
        String str = null;

        try {
            sk = new DatagramSocket();
            InetSocketAddress isa = new InetSocketAddress(IP, port);
            byte[] data = ML.getBytes();
            DatagramPacket dp2 = new DatagramPacket(data, data.length, isa);
            sk.setSoTimeout(5000);
            sk.send(dp2);
            sk.receive(dp);
            str = new String(dp.getData(), 0, dp.getLength());
            xwhMsg("UDP< " + str);
        } catch (IOException ex) {
            dp.setLength(0);
        }finally {
            if (sk != null) {
                sk.close();
            }
        }
        return str;
    }

    public static void UDPSend(final String IP,final int port,final String ML,final int what,final  Handler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                xwhMsg("UDP> " + IP + ":" + port + " " + ML);
                DatagramSocket sk = null;
                byte[] buffer = new byte[1024];
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                String str = null;
                // Each attempt uses a new socket with a 5 second timeout, so a failed exchange
                // takes about 10 seconds before arg1=0 is sent. A late reply to the first attempt
                // arrives at a closed socket and is not read as the second reply.
                for(int i=0;i<2;i++) {//2次
                    try {
                        sk = new DatagramSocket();
                        InetSocketAddress isa = new InetSocketAddress(IP, port);
                        byte[] data = ML.getBytes();
                        DatagramPacket dp2 = new DatagramPacket(data, data.length, isa);
                        sk.setSoTimeout(5000);//5秒
                        sk.send(dp2);
                        sk.receive(dp);
                        str = new String(dp.getData(), 0, dp.getLength());
                        xwhMsg("UDP< " + str);
                        sk.close();//正常得到UDP数据，就跳出
                        break;
                    } catch (IOException ex) {
                        dp.setLength(0);
                    } finally {
                        if (sk != null) {
                            sk.close();
                        }
                    }
                }

                Message msg = new Message();
                msg.what=what;
                msg.obj=str;
                // arg1 is 1 whenever a datagram arrived, even an empty one, and 0 only after every
                // attempt failed.
                msg.arg1=str==null?0:1;
                if(handler!=null)handler.sendMessage(msg);
            }
        }).start();
    }

    //1秒超时，只发送一次
    public static void UDPSend_1S(final String IP,final int port,final String ML,final int what,final  Handler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                xwhMsg("UDP> " + IP + ":" + port + " " + ML);
                DatagramSocket sk = null;
                byte[] buffer = new byte[1024];
                DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                String str = null;
                // A single attempt with a 1 second timeout, so failure is reported within about a
                // second.
                for(int i=0;i<1;i++) {//1次
                    try {
                        sk = new DatagramSocket();
                        InetSocketAddress isa = new InetSocketAddress(IP, port);
                        byte[] data = ML.getBytes();
                        DatagramPacket dp2 = new DatagramPacket(data, data.length, isa);
                        sk.setSoTimeout(1000);//1秒
                        sk.send(dp2);
                        sk.receive(dp);
                        str = new String(dp.getData(), 0, dp.getLength());
                        xwhMsg("UDP< " + str);
                        sk.close();//正常得到UDP数据，就跳出
                        break;
                    } catch (IOException ex) {
                        dp.setLength(0);
                    } finally {
                        if (sk != null) {
                            sk.close();
                        }
                    }
                }

                Message msg = new Message();
                msg.what=what;
                msg.obj=str;
                msg.arg1=str==null?0:1;
                // handler must not be null here.
                handler.sendMessage(msg);
            }
        }).start();
    }

    public static void TCPSend(final String IP,final int port,final String ML,final int what,final  Handler handler)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s=null;
                String result="";
                try
                {
                    s=new Socket();
                    // Both the connect and the read wait at most 2 seconds.
                    s.setSoTimeout(2000);
                    SocketAddress remoteAddr = new InetSocketAddress(IP, port);
                    s.connect(remoteAddr,2000);//超时2秒
                    DataOutputStream dos=new DataOutputStream(s.getOutputStream());
                    dos.write(ML.getBytes());//发送指令
                    InputStream in = s.getInputStream();//等待返回值
                    byte[] buf = new byte[1024];
                    // Only one read is made, so a reply split across segments or over 1024 bytes
                    // yields only its first chunk. The command is sent in the platform charset but
                    // the reply is decoded as UTF-8.
                    int len = in.read(buf, 0, buf.length);
                    if(len>0)
                    {
                        result = new String(buf, 0, len, "UTF-8");
                    }
                } catch (IOException e)
                {
                    SystemClock.sleep(1);

                } finally {
                    try {
                        if(s!=null)s.close();
                    } catch (IOException e) { e.printStackTrace();}
                }

                Message msg = new Message();
                msg.what=what;
                msg.obj=result;
                // An empty result stands for failure, so a peer that closes without replying also
                // gives arg1=0.
                msg.arg1=result.equals("")?0:1;//如果空，异常
                handler.sendMessage(msg);
            }
        }).start();
    }

    public static void xwhMsg(String s)
    {
        // Logging happens only in the XWH build or when debugging is on. null is replaced by a
        // placeholder so Log.i always gets text.
        if(xwhApplication.getInstant().isXWH() || xwhApplication.isDebug)
        {
            Log.i("CLOUDAPP",s ==null?"___null___":s);
        }
    }
}
