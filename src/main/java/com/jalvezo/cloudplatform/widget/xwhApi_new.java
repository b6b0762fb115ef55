/*
 * Static network helpers for the cloud server, the gateway (ed_p) and devices. The HTTP helpers
 * build a fresh client with 10 s timeouts and send the cookie and user agent stored in the app
 * config. On HTTP 200 they save any new cookies back to the config and parse the body as JSON. The
 * async wrappers each run on a new thread and report through myBackJson or myBackStr callbacks on
 * that thread. sendML_new picks a UDP route from the device's isLinked state (1 local, ≤0 local
 * then cloud, 2 cloud), and the getHB methods refresh heartbeats. These methods share static state
 * in xwhApplication: ed_p, P_remoteIP, P_remotePort and the config.
 */
package com.jalvezo.cloudplatform.widget;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.jalvezo.cloudplatform.bean.DeviceHbData;
import com.jalvezo.cloudplatform.bean.EquipmentDetails;
import com.jalvezo.cloudplatform.bean.StringUtils;
import com.jalvezo.cloudplatform.common.xwhCommon;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class xwhApi_new {

    /**
     * Logging happens only when both this flag and xwhApplication.isDebug are true.
     */
    public static boolean debug = true;

    public static void xMsg(String msg) {
        if (debug) {if (xwhApplication.isDebug) Log.i("CLOUDHOME", msg);} //DEBUG
    }

    /**
     * Value in milliseconds (10000 = 10 s); used as the connect timeout, while TIMEOUT_SOCKET is
     * the read timeout for both the client and each request.
     */
    private static final int TIMEOUT_CONNECTION = 10000;//超时时间
    private static final int TIMEOUT_SOCKET = 10000;

    /**
     * A new client is built for each request, so no connection or cookie state carries over
     * between calls. The cookies a server sets are read back from this client's state after the
     * call. The library's default retry handler is installed, so a failed method execution may be
     * retried inside executeMethod.
     */
    private static HttpClient myHttpClient() {
        HttpClient myHttpClient = new HttpClient();
        myHttpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
        myHttpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
        myHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
        myHttpClient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
        myHttpClient.getParams().setContentCharset("UTF-8");
        return myHttpClient;
    }

    /**
     * GET请求URL获取json内容
     */

    private static GetMethod getHttpGet(String url, String cookie, String ua) {
        // The Host header is set to the fixed cloud name whatever host the url names. The Cookie
        // header carries the whole string saved from the last successful response.
        final GetMethod getRequest = new GetMethod(url);
        getRequest.getParams().setSoTimeout(TIMEOUT_SOCKET);
        getRequest.setRequestHeader("Host", "www.cloudhome.example");
        getRequest.setRequestHeader("Connection", "Keep-Alive");
        getRequest.setRequestHeader("Cookie", cookie);
        getRequest.setRequestHeader("User-Agent", ua);
        return getRequest;
    }

    /**
     * Same headers as the GET request, plus a UTF-8 charset header and a form-encoded content type
     * for the name/value body.
     */
    private static PostMethod getHttpPost(String url, String cookie, String ua) {
        final PostMethod postRequest = new PostMethod(url);
        postRequest.getParams().setSoTimeout(TIMEOUT_SOCKET);
        postRequest.setRequestHeader("Charset", "UTF-8");
        postRequest.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        postRequest.setRequestHeader("Host", "www.cloudhome.example");
        postRequest.setRequestHeader("Connection", "Keep-Alive");
        postRequest.setRequestHeader("Cookie", cookie);
        postRequest.setRequestHeader("User-Agent", ua);

        return postRequest;
    }


    /**
     * Blocking call, so it is only used inside the threads started by GetJson. It returns null on
     * a non-200 status, an IOException or a body that is not valid JSON. It never throws those
     * exceptions to the caller.
     */
    public static JSONObject json_get(final String geturl) {
        xMsg("get "+geturl);

        final HttpClient httpClient = myHttpClient();
        final GetMethod getRequest = getHttpGet(geturl,
                xwhApplication.getInstant().getConfig().appCookie,
                xwhApplication.getInstant().getConfig().appUserAgent);

        JSONObject json = null;
        int statusCode;
        StringBuilder result = new StringBuilder();
        try {
            statusCode = httpClient.executeMethod(getRequest);
            // The body is read before the status check, so a non-200 body is consumed and then
            // discarded. InputStreamReader without a charset decodes with the platform default.
            InputStream instream = getRequest.getResponseBodyAsStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(instream));
            String temp;
            while ((temp = bf.readLine()) != null) {
                result.append(temp);
            }
            if (statusCode == 200) {
                // Every cookie the client now holds is joined, each followed by ';', into one
                // string that replaces the stored appCookie.
                final Cookie[] cookies = httpClient.getState().getCookies();
                String tmpcookies = "";
                for (Cookie c : cookies) {
                    tmpcookies += c.toString() + ";";
                }
                // The config is overwritten and saved only when at least one cookie came back, so
                // an empty cookie state never clears the stored session.
                if (!tmpcookies.equals("")) {
                    xwhApplication.getInstant().getConfig().appCookie = tmpcookies;
                    xwhApplication.getInstant().saveConfig();
                }
                xMsg(result.toString());
                // An HTML or otherwise non-JSON body throws JSONException here and leaves json
                // null.
                json = new JSONObject(result.toString());

            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (getRequest != null) {
                // Runs on every path, including exceptions, so the connection is always handed
                // back.
                getRequest.releaseConnection();
            }
        }

        return json;
    }

    /**
     * issuc comes from isOK, i.e. the body's statusCode field, not the HTTP status.
     */
    public interface myBackJson {
        void doBack(boolean issuc, JSONObject json);
    }

    /**
     * GET请求URL获取内容
     */
    public static void GetJson(final String url, final myBackJson myBack) {
        // A new thread per call, so the callback runs off the UI thread and callers must switch
        // threads themselves before touching views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = json_get(url);
                // With a null callback the request still runs and cookies are still saved; only
                // the result is dropped.
                if (myBack != null) {
                    // Only a successful GET sets isLinkToInternet; nothing here ever resets it to
                    // false, and PostJson never sets it.
                    if (isOK(json)) xwhApplication.isLinkToInternet = true;
                    myBack.doBack(isOK(json), json);
                }
            }
        }).start();
    }

    /**
     * POST请求URL获取内容
     */
    public static void PostJson(final String url, final Map<String, Object> params, final Map<String, File> files, final myBackJson myBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = json_post(url, params, files);
                if (myBack != null) {
                    myBack.doBack(isOK(json), json);
                }
            }
        }).start();
    }


    /**
     * Success means the body holds an integer statusCode equal to 200. Null json leaves status 0,
     * so the result is false. A missing or non-integer key throws JSONException, so the result is
     * false. Example: {"statusCode":500} returns false, while {"statusCode":200} returns true
     * whatever else the body holds.
     */
    private static boolean isOK(JSONObject json) {
        int status = 0;
        try {
            if (json != null) status = json.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return status == 200;
    }

    private static JSONObject json_post(final String posturl, final Map<String, Object> params, final Map<String, File> files) {
        xMsg("post "+posturl);

        // The array is sized for params plus files, but this loop fills only the first
        // params.size() slots. The array and the files map then go together to
        // xwhApi.setRequestBody.
        NameValuePair[] data = new NameValuePair[(params == null ? 0 : params.size()) + (files == null ? 0 : files.size())];
        if (params != null) {
            int i = 0;
            // Field order follows HashMap iteration order, which is unspecified.
            for (String key : params.keySet()) {
                data[i] = new NameValuePair(key, String.valueOf(params.get(key)));
                i++;
            }
        }

        final HttpClient httpClient = myHttpClient();
        final PostMethod postRequest = getHttpPost(posturl,
                xwhApplication.getInstant().getConfig().appCookie,
                xwhApplication.getInstant().getConfig().appUserAgent);

        JSONObject json = null;
        int statusCode;
        StringBuilder result = new StringBuilder();

        try {

            /**************************发送数据**************************/
            xwhApi.setRequestBody(postRequest, data, files);
            statusCode = httpClient.executeMethod(postRequest);
            InputStream instream = postRequest.getResponseBodyAsStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(instream));
            String temp;
            while ((temp = bf.readLine()) != null) {
                result.append(temp);
            }
            // Cookie capture and JSON parsing are the same as in json_get, so the same null rules
            // apply.
            if (statusCode == 200) {
                final Cookie[] cookies = httpClient.getState().getCookies();
                String tmpcookies = "";
                for (Cookie c : cookies) {
                    tmpcookies += c.toString() + ";";
                }
                if (!tmpcookies.equals("")) {
                    xwhApplication.getInstant().getConfig().appCookie = tmpcookies;
                    xwhApplication.getInstant().saveConfig();
                }
                xMsg(result.toString());
                json = new JSONObject(result.toString());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            if (postRequest != null) {
                postRequest.releaseConnection();
            }
        }

        return json;
    }


    /**
     * issuc is true exactly when the reply string is non-empty.
     */
    public interface myBackStr {
        void doBack(boolean issuc, String str);
    }

    /**
     * Uses a 5000 ms timeout per attempt, and udp tries twice, so the callback can take about 10 s
     * on failure.
     */
    public static void UDPSend(final String ip, final int port, final String ML, final myBackStr myBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String _rs = udp(ip, port, ML, 5000);
                if (myBack != null) myBack.doBack(!TextUtils.isEmpty(_rs), _rs);
            }
        }).start();
    }

    /**
     * Blocking UDP request/reply. It sends ML in the platform default charset from a new socket
     * and waits up to timeout ms for one datagram. Any IOException, including a timeout, triggers
     * one more attempt. It returns null when both attempts fail. Replies longer than 1024 bytes
     * are cut to the buffer size.
     */
    public static String udp(String ip, int udpport, String ML, int timeout) {
        byte[] lMsg = new byte[1024];
        DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);
        DatagramSocket ds = null;
        String rs = null;
        for (int i = 0; i < 2; i++) {
            try {
                ds = new DatagramSocket();
                ds.setSoTimeout(timeout);
                InetSocketAddress sa = new InetSocketAddress(ip, udpport);
                byte[] buf = ML.getBytes();
                DatagramPacket ps = new DatagramPacket(buf, buf.length, sa);
                ds.setSoTimeout(timeout);
                ds.send(ps);
                // receive shrinks the packet length to the last datagram's size, so the full
                // buffer length is restored before each receive.
                dp.setLength(lMsg.length);
                ds.receive(dp);
                rs = new String(dp.getData(), 0, dp.getLength());
                // Closing here and again in finally is harmless, since closing an already closed
                // DatagramSocket has no effect.
                ds.close();
                break;
            } catch (IOException e) {
                // timeout or send failure: try once more
            } finally {
                // rs has already been copied out of the buffer, so resetting the length here
                // cannot change the result.
                dp.setLength(0);
                if (ds != null) ds.close();
            }
        }
        return rs;
    }


    /**
     * Same as UDPSend but with a 1 s timeout, about 2 s worst case; used for LAN probes, where a
     * quick answer is expected.
     */
    private static void UDPSend_1S(final String ip, final int port, final String ML, final myBackStr myBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String _rs = udp(ip, port, ML, 1000);
                if (myBack != null) myBack.doBack(!TextUtils.isEmpty(_rs), _rs);
            }
        }).start();
    }

    /**
     * Uses a 2 s connect timeout and a 2 s read timeout, with a single read of at most 1024 bytes;
     * a reply split over several segments keeps only the first read. Any IOException leaves the
     * reply empty, so the callback gets false. myBack is called without a null check, so callers
     * must pass one.
     */
    public static void TCPSend(final String ip, final int port, final String ML, final myBackStr myBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String _rs = "";
                Socket socket = null;
                try {
                    socket = new Socket();
                    socket.setSoTimeout(2000);
                    InetSocketAddress _sa = new InetSocketAddress(ip, port);
                    socket.connect(_sa, 2000);
                    DataOutputStream dso = new DataOutputStream(socket.getOutputStream());
                    dso.write(ML.getBytes());
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    if ((in.read(buffer, 0, buffer.length)) > 0) {
                        _rs = new String(buffer, "UTF-8");
                    }
                } catch (IOException e) {
                    SystemClock.sleep(1);
                } finally {
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                myBack.doBack(!TextUtils.isEmpty(_rs), _rs);
            }
        }).start();
    }


    /**
     * Encrypts M with the device's index and random key, then routes it by ed.isLinked(). State 1
     * goes over the LAN, through the gateway if the gateway is also local, otherwise straight to
     * device port 50007. A state of 0 or below tries direct first, then the cloud relay. State 2
     * goes through the cloud relay. The three checks are separate ifs read in order on the
     * caller's thread, while the state changes happen later inside callbacks on the send threads.
     */
    public static void sendML_new(final EquipmentDetails ed, final String M, final myBackStr myBack) {
        xMsg("发送命令："+M);
        String cmd = xwhCommon.makeAes256Command(M, true, ed.getIndex(), ed.getRandom());

        if (ed.isLinked() == 1) {
            if (xwhApplication.ed_p != null && xwhApplication.ed_p.isLinked() == 1) {
                String cmd2 = "forward&" + ed.getIp() + "&" + ed.getRemotePort() + "&" + cmd;
                // The gateway's port 8888 accepts the same "forward&ip&port&cmd" form as the
                // cloud; the reply is still decoded with the device's own key, because the gateway
                // only relays the payload.
                UDPSend(xwhApplication.ed_p.getIp(), 8888, cmd2, new myBackStr() {
                    @Override
                    public void doBack(boolean issuc, String str) {
                        if (issuc) {
                            str = xwhCommon.resolveAes256Command(str, ed.getIndex(), ed.getRandom());
                        } else {
                            // Setting -1 means the next sendML_new call takes the ≤0 path: a
                            // direct probe first, then the cloud relay through
                            // RelayFallbackCallback.
                            ed.setIsLinked(-1);
                        }
                        myBack.doBack(issuc, str);
                    }
                });
            } else {
                UDPSend_1S(ed.getIp(), 50007, cmd, new myBackStr() {
                    @Override
                    public void doBack(boolean issuc, String str) {
                        if (issuc) {
                            str = xwhCommon.resolveAes256Command(str, ed.getIndex(), ed.getRandom());
                        } else {
                            ed.setIsLinked(-1);
                        }
                        myBack.doBack(issuc, str);
                    }
                });
            }
        }

        if (ed.isLinked() <= 0) {
            // RelayFallbackCallback raises the state to 1 if the device answers directly, or to 2
            // if only the cloud relay answers.
            UDPSend_1S(ed.getIp(), 50007, cmd, new RelayFallbackCallback(ed, myBack, cmd));
        }

        if (ed.isLinked() == 2) {
            // The route through the gateway's public endpoint needs GW_Mode non-zero, a linked
            // gateway and a non-zero P_remotePort. getHB_Y_ZJ sets that port, and it is reset to 0
            // when that lookup fails.
            if (xwhApplication.ed_p != null && xwhApplication.getInstant().getConfig().GW_Mode != 0
                    && xwhApplication.ed_p.isLinked() > 0 && xwhApplication.P_remotePort != 0) {
                // The plaintext is the device serial number followed by M, encrypted with the
                // gateway's keys rather than the device's. The gateway receives it, and its reply
                // is decoded with the gateway's keys.
                String cmd2 = xwhCommon.makeAes256Command(ed.getSn() + M, true, xwhApplication.ed_p.getIndex(), xwhApplication.ed_p.getRandom());
                xMsg(cmd2);
                cmd2 = "forward&" + xwhApplication.P_remoteIP + "&" + xwhApplication.P_remotePort + "&" + cmd2;
                UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, cmd2, new myBackStr() {
                    @Override
                    public void doBack(boolean issuc, String str) {
                        if (issuc) {
                            str = xwhCommon.resolveAes256Command(str, xwhApplication.ed_p.getIndex(), xwhApplication.ed_p.getRandom());
                        } else {
                            ed.setIsLinked(-1);
                        }
                        myBack.doBack(issuc, str);
                    }
                });
            } else {
                String cmd_f = cmd;
                ed.getIp().split("\\.");
                xwhApplication.getInstant().getLocalIP().split("\\.");
                // Without a usable gateway, the cloud forwards straight to the device's own public
                // IP and port.
                cmd_f = "forward&" + ed.getRemoteIP() + "&" + ed.getRemotePort() + "&" + cmd_f;
                UDPSend(xwhApplication.getInstant().getConfig().cloud_IP, 8888, cmd_f, new myBackStr() {
                    @Override
                    public void doBack(boolean issuc, String str) {
                        if (issuc) {
                            ed.setIsLinked(2);
                            str = xwhCommon.resolveAes256Command(str, ed.getIndex(), ed.getRandom());
                        } else {
                            ed.setIsLinked(-1);
                        }
                        myBack.doBack(issuc, str);
                    }
                });
            }
        }
    }

    /**
     * Fetches a device heartbeat. With no gateway it asks the cloud only. Otherwise it first
     * refreshes the gateway heartbeat with getHB_P_ZJ, which sets the gateway to -1 on failure,
     * then branches on the gateway's link state. State 1 asks the gateway's local HTTP service and
     * falls back to the cloud. State 2 with GW_Mode 1 asks the cloud for the gateway's record.
     * Every other case asks the cloud for the device.
     */
    public static void getHB(final EquipmentDetails ed, final myBackStr myBack) {
        xMsg("getHB");
        if (xwhApplication.ed_p != null) {
            getHB_P_ZJ(new myBackStr() {
                @Override
                public void doBack(boolean issuc, String str) {
                    if (!issuc) {
                        xwhApplication.ed_p.setIsLinked(-1);
                    }
                    if (xwhApplication.ed_p.isLinked() == 1) {
                        xMsg("getHB doBack 1 "+issuc);
                        getHBfromZNZJ_NW(ed, new myBackStr() {
                            @Override
                            public void doBack(boolean issuc, String str) {
                                // With a null myBack this test fails even on success, so getHB_Y
                                // is still queried.
                                if (issuc && myBack != null) {
                                    myBack.doBack(true, str);
                                } else {
                                    getHB_Y(ed, new myBackStr() {
                                        @Override
                                        public void doBack(boolean issuc, String str) {
                                            xMsg("getHB_Y doBack 2 "+issuc);
                                            if (myBack != null) {
                                                myBack.doBack(issuc, str);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (xwhApplication.ed_p.isLinked() == 2) {
                        if (xwhApplication.getInstant().getConfig().GW_Mode == 1) {
                            // Passing ed_p makes getHB_Y_ZJ store the gateway's public IP and port
                            // in P_remoteIP/P_remotePort. sendML_new needs these for its state-2
                            // route through the gateway, so success also marks the device as state
                            // 2.
                            getHB_Y_ZJ(xwhApplication.ed_p, new myBackStr() {//如果连接了云网关 获取上级网关ip和端口
                                @Override
                                public void doBack(boolean issuc, String str) {
                                    if (issuc) {
                                        ed.setIsLinked(2);
                                        if (myBack != null) {
                                            myBack.doBack(true, str);
                                        }
                                    } else {
                                        //否则按不在网关下处理
                                        getHB_Y(ed, new myBackStr() {
                                            @Override
                                            public void doBack(boolean issuc, String str) {
                                                xMsg("getHB_Y doBack 2 B "+issuc);
                                                if (myBack != null) {
                                                    myBack.doBack(issuc, str);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            //否则按不在网关下处理
                            getHB_Y(ed, new myBackStr() {
                                @Override
                                public void doBack(boolean issuc, String str) {
                                    xMsg("getHB_Y doBack 2 B "+issuc);
                                    if (myBack != null) {
                                        myBack.doBack(issuc, str);
                                    }
                                }
                            });
                        }
                    } else {
                        //否则按不在网关下处理
                        getHB_Y(ed, new myBackStr() {
                            @Override
                            public void doBack(boolean issuc, String str) {
                                xMsg("getHB_Y doBack 2 "+issuc);
                                if (myBack != null) {
                                    myBack.doBack(issuc, str);
                                }
                            }
                        });
                    }
                }
            });
        } else {
            getHB_Y(ed, new myBackStr() {
                @Override
                public void doBack(boolean issuc, String str) {//云端直接连接
                    if (myBack != null) {
                        // The cloud-only path always passes "" instead of the callback's string.
                        myBack.doBack(issuc, "");
                    }
                }
            });
        }
    }

    /**
     * Fails at once, on the calling thread, when ED_isSXJ accepts the equipment or the MAC is
     * empty. Otherwise it asks the gateway's HTTP service on port 50010 by MAC and stores the
     * result with the gateway's current link state. A setHB rejection also counts as failure.
     */
    public static void getHBfromZNZJ_NW(final EquipmentDetails ed, final myBackStr myBack) {//本地连接网关时从网关获取心跳
        String mac = ed.getMac();
        if (xwhApplication.ED_isSXJ(ed.getEquipment()) || TextUtils.isEmpty(mac)) {
            myBack.doBack(false, "");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("mac", mac);
        GetJson(StringUtils.makeURL("http://"+xwhApplication.ed_p.getIp()+":50010/app/ed/hb.do", params), new myBackJson() {
            @Override
            public void doBack(boolean issuc, JSONObject json) {
                DeviceHbData data = DeviceHbData.parse(json);
                if (issuc) issuc = xwhApplication.getInstant().setHB(data, xwhApplication.ed_p.isLinked());
                myBack.doBack(issuc, "");
            }
        });
    }


    /**
     * Tries in order: a UDP "GET" to the gateway's own IP on port 50008 (1 s), the same to the
     * multicast address, then the cloud through getHB_Y_ZJ. Each step runs only after the previous
     * one fails. The first two steps succeed only if setPHB accepts the reply, and they report
     * "1". Only failure of the last step sets the gateway to -1.
     */
    public static void getHB_P_ZJ(final myBackStr myBack) {
        // 1先获取上一次的心跳
        UDPSend_1S(xwhApplication.ed_p.getIp(), 50008, "GET", new myBackStr() {
            @Override
            public void doBack(boolean issuc, String rs) {
                // A non-empty reply that setPHB rejects is treated like no reply and moves on to
                // the next step.
                if (issuc) issuc = xwhApplication.getInstant().setPHB(rs);
                if (issuc && myBack != null) {
                    myBack.doBack(true, "1");
                } else {
                    // 2广播获取
                    UDPSend_1S(xwhApplication.getInstant().getMulticastSocketIP(), 50008, "GET", new myBackStr() {
                        @Override
                        public void doBack(boolean issuc, String str) {
                            if (issuc) issuc = xwhApplication.getInstant().setPHB(str);
                            if (issuc && myBack != null) {
                                myBack.doBack(true, "1");
                            } else {
                                // 3获取f5
                                getHB_Y_ZJ(xwhApplication.ed_p, new myBackStr() {
                                    @Override
                                    public void doBack(boolean issuc, String str) {
                                        if (!issuc) {
                                            xwhApplication.ed_p.setIsLinked(-1);
                                        }
                                        if (myBack != null) {
                                            myBack.doBack(issuc, "");
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Identical to getHB_P_ZJ except that the last step calls getHB_Y directly, so it never
     * updates P_remoteIP/P_remotePort.
     */
    public static void getHB_P(final myBackStr myBack) {
        // 1先获取上一次的心跳
        UDPSend_1S(xwhApplication.ed_p.getIp(), 50008, "GET", new myBackStr() {
            @Override
            public void doBack(boolean issuc, String rs) {
                if (issuc) issuc = xwhApplication.getInstant().setPHB(rs);
                if (issuc && myBack != null) {
                    myBack.doBack(true, "1");
                } else {
                    // 2广播获取
                    UDPSend_1S(xwhApplication.getInstant().getMulticastSocketIP(), 50008, "GET", new myBackStr() {
                        @Override
                        public void doBack(boolean issuc, String str) {
                            if (issuc) issuc = xwhApplication.getInstant().setPHB(str);
                            if (issuc && myBack != null) {
                                myBack.doBack(true, "1");
                            } else {
                                // 3获取f5
                                getHB_Y(xwhApplication.ed_p, new myBackStr() {
                                    @Override
                                    public void doBack(boolean issuc, String str) {
                                        if (!issuc) {
                                            xwhApplication.ed_p.setIsLinked(-1);
                                        }
                                        if (myBack != null) {
                                            myBack.doBack(issuc, "");
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Applies only when ed equals ed_p and GW_Mode is 1; any other case is handed to getHB_Y
     * unchanged. The cloud is queried with the gateway MAC plus the suffix "FF" (e.g. "AABB"
     * becomes "AABBFF"). The plain MAC is then put back on the data, so setHB stores it under the
     * gateway with state 2. The lookup's remote IP and port become the shared
     * P_remoteIP/P_remotePort. A failed lookup clears them, which turns off sendML_new's gateway
     * route.
     */
    private static void getHB_Y_ZJ(final EquipmentDetails ed, final myBackStr myBack) {//本地连接的P网时获取f5
        if (!ed.equals(xwhApplication.ed_p) || xwhApplication.getInstant().getConfig().GW_Mode != 1) {
            getHB_Y(ed, myBack);
            return;
        }

        String mac_p = ed.getMac() + "FF";
        Map<String, Object> params = new HashMap<>();
        params.put("mac", mac_p);
        GetJson(StringUtils.makeURL("http://www.cloudhome.example/app/ed/hb.do", params), new myBackJson() {
            @Override
            public void doBack(boolean issuc, JSONObject json) {
                if (issuc) {
                    DeviceHbData data = DeviceHbData.parse(json);
                    data.setMac(ed.getMac());
                    issuc = xwhApplication.getInstant().setHB(data, 2);
                    xwhApplication.P_remoteIP = data.getRemoteIP();
                    xwhApplication.P_remotePort = data.getRemotePort();
                } else {
                    xwhApplication.P_remoteIP = "";
                    xwhApplication.P_remotePort = 0;
                }
                if (myBack != null) {
                    myBack.doBack(issuc, "");
                }
            }
        });
    }


    /**
     * Queries the cloud by the device MAC. When the MAC is empty or the literal text "null", the
     * parent MAC is used instead. A heartbeat is stored with link state 2.
     */
    public static void getHB_Y(final EquipmentDetails ed, final myBackStr myBack) {
        String mac_p = ed.getMac();
        if (TextUtils.isEmpty(mac_p) || mac_p.equals("null")) {
            mac_p = ed.getParentMac();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("mac", mac_p);
        GetJson(StringUtils.makeURL("http://www.cloudhome.example/app/ed/hb.do", params), new myBackJson() {
            @Override
            public void doBack(boolean issuc, JSONObject json) {
                if (issuc) {
                    DeviceHbData data = DeviceHbData.parse(json);
                    // The setHB result becomes the success flag, so a rejected heartbeat reports
                    // failure without setting the device to -1; only a failed HTTP call or
                    // statusCode does that.
                    issuc = xwhApplication.getInstant().setHB(data, 2);
                } else {
                    ed.setIsLinked(-1);
                }
                if (myBack != null) {
                    myBack.doBack(issuc, "");
                }
            }
        });
    }


}
