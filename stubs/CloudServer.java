// Stand-in for the app's cloud API (one API server under many *.example host names), for the XG push server
// and for the AnyChat voice server. One program on the JDK alone, state in memory:
//   java stubs/CloudServer.java [--port 80] [--tls-port 443 --keystore file --storepass pass] phone:password ...
// It answers by path whatever the host. Accounts come from the command line; runs point the app at it through
// stubs/hosts (-Djdk.net.hosts.file).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    static final SecureRandom random = new SecureRandom();
    static KeyPair rsa;
    static final String keyId = Long.toHexString(random.nextLong());
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, Account> sessions = new ConcurrentHashMap<>();
    static final Map<String, List<Map<String, Object>>> pushQueues = new ConcurrentHashMap<>();
    /** SMS codes sent and not yet checked (uuid -> phone, code), and checked ones (uuid -> phone). */
    static final Map<String, String[]> smsCodes = new ConcurrentHashMap<>();
    static final Map<String, String> verified = new ConcurrentHashMap<>();

    /** Devices as they report themselves (the device stand-in, stubs/DeviceServer.java), by mac. */
    static final Map<String, Map<String, String>> reports = new ConcurrentHashMap<>();
    /** Device details the accounts own, by id. */
    static final Map<Long, Ed> eds = new ConcurrentHashMap<>();
    static long nextId = 100;

    static synchronized long newId() {
        return nextId++;
    }

    /** A device of an account: the cloud's EquipmentDetails. */
    static class Ed {
        final long id = newId();
        String mac, sn, ssid, configJson = "", bindAddress = "", parentMac = "";
        long parentId;
    }

    /** A device's command, usable in scenes (zaEquipmentCommand). */
    static class Command {
        final long id = newId();
        long edId;
        String name, value;
        int type;
    }

    static final List<Command> commands = new ArrayList<>();

    static Map<String, Object> commandJson(Command c) {
        return obj("equipmentDetailsId", c.edId, "commandId", c.id, "commandName", c.name, "commandValue", c.value, "orderValue", 0,
                "remark", "", "commandType", c.type, "userOrderValue", 0, "commandProperty", "", "commandReplyMatch", "");
    }

    static Reply commands(String path, Map<String, String> p, Account user) {
        synchronized (commands) {
            if (path.endsWith("listCommand.do") || path.endsWith("createCommand.do")) {
                Ed ed = eds.get(Long.parseLong(p.getOrDefault("edId", "0")));
                if (ed == null || owner(ed) != user) return new Reply(400, "设备不存在");
                if (path.endsWith("createCommand.do")) {
                    Command c = new Command();
                    c.edId = ed.id;
                    c.name = p.getOrDefault("commandName", "");
                    c.value = p.getOrDefault("commandValue", "");
                    commands.add(c);
                    return new Reply(200, "添加成功").put("id", c.id);
                }
                List<Object> list = new ArrayList<>();
                for (Command c : commands) if (c.edId == ed.id) list.add(commandJson(c));
                return new Reply(200, "ok").put("list", list);
            }
            for (Iterator<Command> it = commands.iterator(); it.hasNext(); ) {
                Command c = it.next();
                if (c.id != Long.parseLong(p.getOrDefault("id", "0")) || owner(eds.get(c.edId)) != user) continue;
                if (path.endsWith("deleteCommand.do")) it.remove();
                else {
                    c.name = p.getOrDefault("commandName", c.name);
                    c.value = p.getOrDefault("commandValue", c.value);
                }
                return new Reply(200, "操作成功");
            }
            return new Reply(400, "命令不存在");
        }
    }

    static class Member {
        final long id = newId();
        String name;
        long groupId;
        Ed ed;
    }

    static class Group {
        final long id = newId();
        String name;
    }

    static class Account {
        final long id;
        final String phone;
        String password;
        final List<String> pushIdentifiers = new ArrayList<>();
        final List<Member> mes = new ArrayList<>();
        final List<Group> groups = new ArrayList<>();

        Account(long id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
        }
    }

    /** A handler's answer: the JSON body, and a session cookie to set. */
    static class Reply {
        final Map<String, Object> json;
        String cookie;

        String html;

        Reply(int statusCode, String statusMessage) {
            json = obj("statusCode", statusCode, "statusMessage", statusMessage);
        }

        Reply put(String key, Object value) {
            json.put(key, value);
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 80, tlsPort = 0;
        String keystore = null, storepass = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--tls-port": tlsPort = Integer.parseInt(args[++i]); break;
                case "--keystore": keystore = args[++i]; break;
                case "--storepass": storepass = args[++i]; break;
                default:
                    String[] a = args[i].split(":", 2);
                    accounts.put(a[0], new Account(accounts.size() + 1, a[0], a[1]));
            }
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        rsa = g.generateKeyPair();
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 50);
        http.createContext("/", CloudServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (tlsPort != 0) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, tlsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", CloudServer::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
        startVoiceServer(local, 8906);
        System.out.println("cloud stand-in ready on " + port + (tlsPort != 0 ? " and " + tlsPort : "") + ", voice on 8906");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/openapi/")) {
                System.out.println("POST " + path + " " + body);
                send(ex, 200, "application/json;charset=UTF-8", json(OpenApi.call(path.substring(9), (Map<?, ?>) parse(body))));
                return;
            }
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(body, p);
            Account user = sessionUser(ex.getRequestHeaders().getFirst("Cookie"));
            System.out.println(ex.getRequestMethod() + " " + path + " " + p);
            Reply r = route(path, p, user);
            if (r == null) {
                send(ex, 404, "text/plain", "not found: " + path);
                return;
            }
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.cookie + "; Path=/");
            if (r.html != null) send(ex, 200, "text/html;charset=UTF-8", r.html);
            else send(ex, 200, "application/json;charset=UTF-8", json(r.json));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static Account sessionUser(String cookie) {
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            c = c.trim();
            if (c.startsWith("JSESSIONID=")) {
                Account a = sessions.get(c.substring("JSESSIONID=".length()));
                if (a != null) return a;
            }
        }
        return null;
    }

    static String decrypt(String hex) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            return new String(c.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- the API

    static Reply route(String path, Map<String, String> p, Account user) throws Exception {
        switch (path) {
            case "/app/commons/public_key.do": {
                RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
                return new Reply(200, "ok").put("modulus", pub.getModulus().toString(16))
                        .put("exponent", pub.getPublicExponent().toString(16)).put("fn", keyId);
            }
            case "/app/login_validate.do": {
                Account a = accounts.get(p.getOrDefault("username", ""));
                String pass = decrypt(p.getOrDefault("password", ""));
                if (a == null || pass == null || !pass.equals(a.password)) return new Reply(400, "用户名或密码错误");
                Reply r = new Reply(200, "登录成功").put("id", a.id).put("username", a.phone);
                r.cookie = UUID.randomUUID().toString().replace("-", "");
                sessions.put(r.cookie, a);
                return r;
            }
            case "/app/sms_validate_code.do":
            case "/app/find_pass.do": {
                String phone = decrypt(p.getOrDefault("phone", ""));
                boolean register = path.equals("/app/sms_validate_code.do");
                if (phone == null || !phone.matches("1\\d{10}")) return new Reply(400, "手机号码无效");
                if (register == accounts.containsKey(phone)) return new Reply(400, register ? "该手机号已注册" : "该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000)), uuid = UUID.randomUUID().toString();
                smsCodes.put(uuid, new String[]{phone, code});
                System.out.println("SMS " + phone + " 【示例平台】验证码" + code);
                return new Reply(200, uuid);
            }
            case "/app/commons/validate_sms_code.do": {
                String[] sent = smsCodes.get(p.getOrDefault("generatedUuid", ""));
                if (sent == null || !sent[1].equals(decrypt(p.getOrDefault("code", "")))) return new Reply(400, "验证码错误");
                smsCodes.remove(p.get("generatedUuid"));
                String uuid = UUID.randomUUID().toString();
                verified.put(uuid, sent[0]);
                return new Reply(200, uuid);
            }
            case "/app/register.do":
            case "/app/rset_pass.do": {
                String phone = verified.get(p.getOrDefault("uuid", "")), pass = decrypt(p.getOrDefault("pass", ""));
                if (phone == null || pass == null) return new Reply(400, "验证已失效");
                verified.remove(p.get("uuid"));
                Account a = accounts.get(phone);
                if (path.equals("/app/register.do")) {
                    if (a != null) return new Reply(400, "该手机号已注册");
                    accounts.put(phone, new Account(accounts.size() + 1, phone, pass));
                    return new Reply(200, "注册成功");
                }
                if (a == null) return new Reply(400, "该手机号未注册");
                a.password = pass;
                return new Reply(200, "密码已重设");
            }
            case "/dev/report.do":
                p.put("time", String.valueOf(System.currentTimeMillis()));
                reports.put(p.get("mac"), p);
                return new Reply(200, "ok");
            case "/app/ed/hb.do":
                return heartbeat(p.getOrDefault("mac", ""));
            case "/xg/register.do": {
                String token = p.containsKey("token") ? p.get("token") : UUID.randomUUID().toString().replace("-", "");
                pushQueues.putIfAbsent(token, new ArrayList<>());
                return new Reply(200, "ok").put("token", token);
            }
            case "/xg/unregister.do":
                pushQueues.remove(p.get("token"));
                return new Reply(200, "ok");
            case "/xg/poll.do":
                return new Reply(200, "ok").put("messages", takePush(p.get("token"), 30000));
        }
        if (user == null) return new Reply(401, "未登录");
        switch (path) {
            case "/app/push/register.do":
                synchronized (user) {
                    if (!user.pushIdentifiers.contains(p.get("identifier"))) user.pushIdentifiers.add(p.get("identifier"));
                }
                return new Reply(200, "注册成功");
            case "/app/push/logout.do":
                synchronized (user) {
                    user.pushIdentifiers.remove(p.get("identifier"));
                }
                return new Reply(200, "注销成功");
            case "/app/member/editPass.do": {
                if (!keyId.equals(p.get("fn"))) return new Reply(400, "密钥已过期");
                if (!user.password.equals(decrypt(p.getOrDefault("pass", "")))) return new Reply(400, "原密码不正确");
                String pass = decrypt(p.getOrDefault("newPass", ""));
                if (pass == null || pass.length() < 6) return new Reply(400, "新密码无效");
                user.password = pass;
                return new Reply(200, "密码修改成功");
            }
            case "/app/linkageoperate/convertEquipmentLinkage.do":
                return new Reply(200, "ok");
            case "/app/factory/list.do":
                return new Reply(200, "ok").put("factoryList", List.of(obj("id", 1, "name", "示例厂商")));
            case "/app/equipment/list.do":
                return new Reply(200, "ok").put("equipmentList", Catalogue.list(false));
            case "/app/equipment/listsub.do":
                return new Reply(200, "ok").put("equipmentList", Catalogue.list(true));
            case "/app/ir/getType.do":
                return new Reply(200, "ok").put("List", Catalogue.irTypes());
            case "/app/ir/getModel.do":
                return new Reply(200, "ok").put("List", Catalogue.irModels(Integer.parseInt(p.getOrDefault("identifyType", "0"))));
            case "/app/group/list.do":
                synchronized (user) {
                    List<Object> list = new ArrayList<>();
                    for (Group g : user.groups) list.add(obj("id", g.id, "name", g.name));
                    return new Reply(200, "ok").put("groupList", list);
                }
            case "/app/group/add.do":
                synchronized (user) {
                    Group g = new Group();
                    g.name = p.getOrDefault("groupName", "");
                    user.groups.add(g);
                    return new Reply(200, "添加成功").put("id", g.id);
                }
            case "/app/group/edit.do":
            case "/app/group/delete.do":
                synchronized (user) {
                    for (Iterator<Group> it = user.groups.iterator(); it.hasNext(); ) {
                        Group g = it.next();
                        if (g.id != Long.parseLong(p.getOrDefault("id", "0"))) continue;
                        if (path.endsWith("edit.do")) g.name = p.getOrDefault("name", g.name);
                        else {
                            it.remove();
                            for (Member m : user.mes) if (m.groupId == g.id) m.groupId = 0;
                        }
                        return new Reply(200, "操作成功");
                    }
                    return new Reply(400, "分组不存在");
                }
            case "/app/me/change_group.do":
                synchronized (user) {
                    long groupID = Long.parseLong(p.getOrDefault("groupID", "0"));
                    for (Member m : user.mes) {
                        if (m.id == Long.parseLong(p.getOrDefault("id", "0"))) {
                            m.groupId = Math.max(groupID, 0);
                            return new Reply(200, "操作成功");
                        }
                    }
                    return new Reply(400, "设备不存在");
                }
            case "/app/me/list.do":
                synchronized (user) {
                    long groupID = Long.parseLong(p.getOrDefault("groupID", "0"));
                    List<Object> list = new ArrayList<>();
                    for (Member m : user.mes) if (groupID == 0 || m.groupId == groupID) list.add(memberJson(user, m));
                    return new Reply(200, "ok").put("mes", list);
                }
            case "/app/me/add.do": {
                Map<String, String> rep = reports.get(p.getOrDefault("mac", "").toUpperCase());
                if (rep == null) return new Reply(400, "设备不在线: " + p.get("mac"));
                Ed ed = new Ed();
                ed.mac = rep.get("mac");
                ed.sn = rep.get("sn");
                ed.ssid = rep.get("model");
                ed.bindAddress = p.getOrDefault("bssid", "");
                ed.configJson = Catalogue.configJson(ed.ssid);
                return new Reply(200, "添加成功").put("id", addMember(user, p.getOrDefault("name", ""), ed).id);
            }
            case "/app/me/add_third_party.do": {
                Map<?, ?> desc = (Map<?, ?>) parse(new String(Base64.getDecoder().decode(p.getOrDefault("edJSON", "")), StandardCharsets.UTF_8));
                Map<?, ?> equipment = (Map<?, ?>) desc.get("equipment");
                if (equipment == null || Catalogue.get((String) equipment.get("ssid")) == null) return new Reply(400, "设备类型不存在");
                Ed ed = new Ed();
                ed.ssid = (String) equipment.get("ssid");
                ed.mac = p.getOrDefault("bindMac", "");
                ed.sn = desc.get("sn") == null ? ed.mac : (String) desc.get("sn");
                ed.configJson = desc.get("configJson") == null ? "" : (String) desc.get("configJson");
                return new Reply(200, "添加成功").put("id", addMember(user, p.getOrDefault("deviceName", ""), ed).id);
            }
            case "/app/ed/updateDeviceConfigJson.do": {
                Ed ed = eds.get(Long.parseLong(p.getOrDefault("id", "0")));
                if (ed == null || owner(ed) != user) return new Reply(400, "设备不存在");
                ed.configJson = new String(Base64.getDecoder().decode(p.getOrDefault("config", "")), StandardCharsets.UTF_8);
                return new Reply(200, "保存成功");
            }
            case "/app/ir/getCode.do": {
                int type = Integer.parseInt(p.getOrDefault("identifyType", "0")), index = Integer.parseInt(p.getOrDefault("codeIndex", "0"));
                if (type < 1 || type > Catalogue.IR_TYPES.length) return new Reply(400, "没有这种红外设备");
                return new Reply(200, "ok").put("Code", obj("id", type * 1000 + index, "identify_type", type, "index", String.valueOf(index), "code", Catalogue.irCode(type, index)));
            }
            case "/app/ed/addChildDeviceJson.do": {
                Ed parent = eds.get(Long.parseLong(p.getOrDefault("edId", "0")));
                Map<String, Object> model = null;
                for (Object e : Catalogue.list(true)) if (String.valueOf(((Map<?, ?>) e).get("id")).equals(p.get("equipmentId"))) model = (Map<String, Object>) e;
                if (parent == null || owner(parent) != user || model == null) return new Reply(400, "设备不存在");
                Ed ed = new Ed();
                ed.ssid = (String) model.get("ssid");
                ed.parentId = parent.id;
                ed.parentMac = parent.mac;
                ed.configJson = new String(Base64.getDecoder().decode(p.getOrDefault("config", "")), StandardCharsets.UTF_8);
                return new Reply(200, "添加成功").put("id", addMember(user, p.getOrDefault("name", ""), ed).id);
            }
            case "/app/ed/listCommand.do":
            case "/app/ed/createCommand.do":
            case "/app/ed/updateCommand.do":
            case "/app/ed/deleteCommand.do":
                return commands(path, p, user);
            case "/app/linkageoperate/listGatewayByLinkageContent.do":
            case "/app/linkageoperate/listGatewayByOnTimeTask.do":
                return new Reply(200, "ok").put("list", new ArrayList<>());
            case "/app/linkageoperate/listScene.do":
                return new Reply(200, "ok").put("list", new ArrayList<>());
            case "/app/service.do": {
                Reply r = new Reply(200, "ok");
                r.html = "<html><head><title>服务支持</title></head><body><h3>服务支持</h3><p>账号: " + user.phone
                        + "</p><script>if (window.jsObj) jsObj.subMenu('service', '服务支持');</script></body></html>";
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- devices

    static Member addMember(Account user, String name, Ed ed) {
        Member m = new Member();
        m.name = name;
        m.ed = ed;
        eds.put(ed.id, ed);
        synchronized (user) {
            user.mes.add(m);
        }
        return m;
    }

    static Account owner(Ed ed) {
        for (Account a : accounts.values()) {
            synchronized (a) {
                for (Member m : a.mes) if (m.ed == ed) return a;
            }
        }
        return null;
    }

    static Map<String, Object> memberJson(Account user, Member m) {
        Map<String, Object> group = null;
        for (Group g : user.groups) if (g.id == m.groupId) group = obj("id", g.id, "name", g.name);
        // a sub-device is reached through its parent: it has the parent's address and keys
        String mac = m.ed.parentMac.isEmpty() ? m.ed.mac : m.ed.parentMac;
        Map<String, String> rep = reports.getOrDefault(mac == null ? "" : mac, Map.of());
        Map<String, Object> ed = obj("id", m.ed.id, "sn", m.ed.sn, "mac", m.ed.mac, "random", rep.getOrDefault("random", ""),
                "ip", rep.getOrDefault("ip", ""), "port", Integer.parseInt(rep.getOrDefault("port", "0")),
                "remoteIP", rep.getOrDefault("remoteIP", ""), "remotePort", Integer.parseInt(rep.getOrDefault("remotePort", "0")),
                "bindAddress", m.ed.bindAddress, "parentId", m.ed.parentId, "parentMac", m.ed.parentMac, "configJson", m.ed.configJson,
                "firmwareVersion", Integer.parseInt(rep.getOrDefault("firmwareVersion", "0")), "equipment", Catalogue.get(m.ed.ssid));
        return obj("id", m.id, "name", m.name, "group", group, "equipmentDetails", ed);
    }

    /** hb.do: where a device was last heard from; a gateway's "FF" address is its relay endpoint. */
    static Reply heartbeat(String mac) {
        Map<String, String> rep = reports.get(mac.endsWith("FF") && mac.length() == 14 ? mac.substring(0, 12) : mac);
        long now = System.currentTimeMillis();
        if (rep == null || now - Long.parseLong(rep.get("time")) > 90000) return new Reply(404, "设备不在线");
        return new Reply(200, "ok").put("index", rep.get("index")).put("remoteIP", rep.get("remoteIP"))
                .put("hbDate", Long.parseLong(rep.get("time"))).put("remotePort", Integer.parseInt(rep.get("remotePort")))
                .put("mac", mac).put("localIP", rep.get("ip")).put("serverDate", now);
    }

    // ---------------------------------------------------------------- camera vendor's open API (LeCheng cameras)

    /**
     * The camera vendor's open API for the app's LeCheng screen: user tokens for bound phones, binding a phone
     * with or without an SMS code. Requests carry a signature (see the app's SignHelper) that is checked.
     */
    static class OpenApi {
        static final String APP_ID = "cloudplatform", APP_KEY = "cloudplatform-openapi-key";
        static final Map<String, String> bound = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>();

        static Map<String, Object> result(String code, String msg, Map<String, Object> data) {
            return obj("result", obj("code", code, "msg", msg, "data", data));
        }

        static Map<String, Object> call(String name, Map<?, ?> req) throws Exception {
            Map<?, ?> params = (Map<?, ?>) req.get("params"), system = (Map<?, ?>) req.get("system");
            List<String> names = new ArrayList<>();
            for (Object k : params.keySet()) names.add((String) k);
            java.util.Collections.sort(names);
            StringBuilder text = new StringBuilder();
            for (String n : names) text.append(n).append(':').append(params.get(n)).append(',');
            text.append("time:").append(system.get("time")).append(",nonce:").append(system.get("nonce")).append(",appSecret:").append(APP_KEY);
            StringBuilder sign = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) sign.append(String.format("%02x", b & 0xff));
            if (!APP_ID.equals(system.get("appId")) || !sign.toString().equals(system.get("sign"))) return result("SN1001", "签名错误", null);
            String phone = (String) params.get("phone");
            switch (name) {
                case "accessToken":
                    return result("0", "ok", obj("accessToken", "at" + Long.toHexString(random.nextLong())));
                case "userToken":
                    if (!bound.containsKey(phone)) return result("TK1004", "手机号未绑定", null);
                    return result("0", "ok", obj("userToken", bound.get(phone)));
                case "userBindSms": {
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(phone, code);
                    System.out.println("SMS " + phone + " 【乐橙】验证码" + code);
                    return result("0", "验证码已发送", null);
                }
                case "userBind":
                    if (!String.valueOf(params.get("smsCode")).equals(codes.remove(phone))) return result("OP1009", "验证码错误", null);
                case "userBindNoSms":
                    bound.putIfAbsent(phone, "ut" + Long.toHexString(random.nextLong()));
                    return result("0", "绑定成功", null);
            }
            return result("OP1000", "未知接口", null);
        }
    }

    // ---------------------------------------------------------------- catalogue of device models

    static class Catalogue {
        /** ssid, name, panel (equipmentAdapter), icon, relay slots, virtual slots, capabilities, sub-device (1), config keys. */
        static final Object[][] MODELS = {
                {"KYWLC3A0A1451", "门厅开关", "KyPanel", "eq_switch.png", 2, 2, "WK", 0, ""},
                {"KYWLC3A0A1113", "厕所单路", "KyPanel", "eq_switch.png", 1, 0, "WK", 0, ""},
                {"KYQKC3A0A1160", "三路开关", "KyPanel", "eq_switch.png", 3, 0, "WK", 0, ""},
                {"KYZKC3A0A1110", "厨房单路", "KyPanel", "eq_switch.png", 1, 0, "WK", 0, ""},
                {"KYQKC3A0A1150", "两路开关", "KyPanel", "eq_switch.png", 2, 0, "WK", 0, ""},
                {"KYKTC3A0A1260", "客厅面板", "KyPanel", "eq_switch.png", 2, 6, "WKTB", 0, ""},
                {"KYWSC3A0A1260", "卧室面板", "KyPanel", "eq_switch.png", 2, 6, "WKT", 0, ""},
                {"KYCLC3A0A1120", "智能窗帘", "KyPanel", "eq_curtain.png", 2, 0, "WC", 0, ""},
                {"KYCZC3A0A1110", "智能插座", "KyPanel", "eq_socket.png", 1, 0, "WK", 0, ""},
                {"KYHWC3A0A1100", "红外遥控器", "KyPanel", "eq_ir.png", 0, 0, "WISTB3", 0, ""},
                {"KY485C3A0A1100", "485网关", "KyPanel", "eq_bus.png", 0, 0, "W4", 0, ""},
                {"KYHLSC3A0A1100", "门锁网关", "KyPanel", "eq_bus.png", 0, 0, "WH", 0, ""},
                {"KYZDC3I0A1322", "双路调光器", "KYZDC3I0A1322_new", "eq_dimmer.png", 0, 0, "W", 0, ""},
                {"KYZDC3I0A1232", "三路调光器", "KYZDC3I0A1322", "eq_dimmer.png", 0, 0, "W", 0, ""},
                {"KYZWC3F000400", "智能主机", "KYZWC3F000400", "eq_host.png", 0, 0, "W", 0, ""},
                {"KYMUC3A0A1100", "背景音乐", "KyMusic", "eq_music.png", 0, 0, "W", 0, ""},
                {"KYGATEWAY", "云网关", "", "eq_host.png", 0, 0, "", 0, ""},
                {"GOWILD_GZXB", "公子小白", "", "eq_robot.png", 0, 0, "W", 0, ""},
                {"IPCAM", "摄像机", "VstcShowActivity", "eq_camera.png", 0, 0, "W", 0, ""},
                {"IPBELL", "可视门铃", "VstcLinkActivity", "eq_camera.png", 0, 0, "W", 0, ""},
                {"IRTV", "电视", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRSTB", "机顶盒", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRNETBOX", "网络盒子", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRDLP", "投影仪", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRFAN", "风扇", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRDVD", "DVD", "IrPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"IRAIR", "空调", "IrAirPanel", "eq_ir.png", 0, 0, "", 1, ""},
                {"RS485KK01", "智能断路器", "RS485KK01", "eq_bus.png", 0, 0, "", 1, "addr:地址:01"},
                {"RS485WK01", "空调温控器", "RS485WK01", "eq_bus.png", 0, 0, "", 1, "addr:地址:01"},
                {"RS485MUSIC_YJY", "背景音乐主机", "RS485MUSIC_YJY", "eq_music.png", 0, 0, "", 1, "addr:地址:01"},
                {"HSLZNMS", "智能门锁", "HSL_LockPanel", "eq_lock.png", 0, 0, "", 1, "addr:地址:01,pwd:远程密码:123456,panID:网络号:0001,chn:信道:11"},
                {"HSLEXZNMS", "智能门锁(增强)", "HSL_LockExPanel", "eq_lock.png", 0, 0, "", 1, "addr:地址:01,pwd:远程密码:123456,panID:网络号:0001,chn:信道:11"},
        };
        /** IR appliance types; their identify numbers are their place here, counted from 1 (the panels rely on them). */
        static final String[] IR_TYPES = {"IRAIR", "IRTV", "IRSTB", "IRNETBOX", "IRDLP", "IRFAN", "IRDVD"};

        static Map<String, Object> get(String ssid) {
            for (int i = 0; i < MODELS.length; i++) if (MODELS[i][0].equals(ssid)) return json(i);
            return null;
        }

        static List<Object> list(boolean sub) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < MODELS.length; i++) if (((Integer) MODELS[i][7] == 1) == sub) list.add(json(i));
            return list;
        }

        static Map<String, Object> json(int i) {
            Object[] m = MODELS[i];
            String c = (String) m[6];
            Map<String, Object> prop = obj("IosStoryBoardName", m[2], "IosIco", m[3], "RegexMatch", "^" + m[0], "IsWiFi", c.contains("W"),
                    "SwitchRelayCount", m[4], "SwitchVirtualCount", m[5], "Is485", c.contains("4"), "Is315", c.contains("3"),
                    "IsHaoLiShi", c.contains("H"), "HaoLiShiId", c.contains("H") ? 1 : 0, "IsTemp", c.contains("T"),
                    "IsBrightness", c.contains("B"), "IsIrSend", c.contains("I"), "IsIrStudy", c.contains("S"),
                    "IsCurtain", c.contains("C"), "IsSwitch", c.contains("K"));
            return obj("id", i + 1, "name", m[1], "ssid", m[0], "wifiPass", "12345678", "iconBig", m[3], "iconSmall", m[3], "icon", m[3],
                    "port", 50007, "equipmentAdapter", m[2], "firmwareLog", "", "firmwareName", m[0] + ".bin", "firmwareVersion", 1900,
                    "firmwareUrl", "", "configJson", configJson((String) m[0]), "nodeFlag", m[7], "parentId", 0, "parentName", "",
                    "property", CloudServer.json(prop));
        }

        /** The configuration items a model starts with. */
        static String configJson(String ssid) {
            List<Object> items = new ArrayList<>();
            for (Object[] m : MODELS) {
                if (!m[0].equals(ssid) || ((String) m[8]).isEmpty()) continue;
                for (String item : ((String) m[8]).split(",")) {
                    String[] f = item.split(":");
                    items.add(obj("name", f[1], "key", f[0], "mode", "1", "value", f[2], "type", "input", "range", ""));
                }
            }
            return CloudServer.json(items);
        }

        /**
         * The IR code set number `index` of a type, as comma-separated hex bytes: for the air conditioner a count
         * and that many bytes (IrAirCode), for the others a device byte, a byte pair per key, and four timing bytes.
         */
        static String irCode(int type, int index) {
            int n = type == 1 ? 11 : 1 + 2 * 25 + 4;
            StringBuilder sb = new StringBuilder(type == 1 ? "0A" : String.format("%02X", index & 0xFF));
            for (int i = 1; i < n; i++) sb.append(String.format(",%02X", (index * 31 + type * 17 + i * 7) & 0xFF));
            return sb.toString();
        }

        static List<Object> irTypes() {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < IR_TYPES.length; i++) list.add(obj("id", i + 1, "identify", i + 1, "displayindex", String.valueOf(i + 1), "name", get(IR_TYPES[i]).get("name")));
            return list;
        }

        /** Two brands per IR type, each with a few code sets (code_index lists the set numbers). */
        static List<Object> irModels(int type) {
            List<Object> list = new ArrayList<>();
            for (int b = 1; b <= 2; b++) {
                list.add(obj("id", type * 10 + b, "identify_type", type, "name", "品牌" + b, "name_remark", "",
                        "code_count", 3, "code_index", (b * 10 + 1) + "," + (b * 10 + 2) + "," + (b * 10 + 3)));
            }
            return list;
        }
    }

    // ---------------------------------------------------------------- push

    /** Queues a message for a push identifier and wakes its poll. */
    static void push(String identifier, String title, String content, String customContent) {
        List<Map<String, Object>> q = pushQueues.get(identifier);
        if (q == null) return;
        synchronized (q) {
            q.add(obj("title", title, "content", content, "customContent", customContent));
            q.notifyAll();
        }
    }

    static List<Map<String, Object>> takePush(String token, long waitMs) throws InterruptedException {
        List<Map<String, Object>> q = pushQueues.get(token);
        List<Map<String, Object>> out = new ArrayList<>();
        if (q == null) return out;
        synchronized (q) {
            if (q.isEmpty()) q.wait(waitMs);
            out.addAll(q);
            q.clear();
        }
        return out;
    }

    // ---------------------------------------------------------------- voice server (AnyChat stand-in peer)

    static class VoiceUser {
        final int id;
        final PrintWriter out;
        String name = "";
        int room = -1, camera = 1, mic = 0;

        VoiceUser(int id, PrintWriter out) {
            this.id = id;
            this.out = out;
        }
    }

    static final List<VoiceUser> voiceUsers = new ArrayList<>();

    static void startVoiceServer(InetAddress local, int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, local);
        Thread t = new Thread(() -> {
            int next = 1000;
            while (true) {
                try {
                    Socket s = ss.accept();
                    int id = next++;
                    new Thread(() -> voiceSession(s, id)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void voiceSession(Socket s, int id) {
        VoiceUser me = null;
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            me = new VoiceUser(id, new PrintWriter(s.getOutputStream(), true));
            synchronized (voiceUsers) {
                voiceUsers.add(me);
            }
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(" ");
                synchronized (voiceUsers) {
                    switch (f[0]) {
                        case "LOGIN":
                            me.name = f[1];
                            me.out.println("NAME " + id + " " + me.name);
                            me.out.println("LOGIN " + id + " 0");
                            break;
                        case "ENTER":
                            leave(me);
                            me.room = Integer.parseInt(f[1]);
                            me.out.println("ENTER " + me.room + " 0");
                            int n = 0;
                            for (VoiceUser u : voiceUsers) {
                                if (u == me || u.room != me.room) continue;
                                n++;
                                me.out.println("NAME " + u.id + " " + u.name);
                                me.out.println("CAM " + u.id + " " + u.camera);
                                u.out.println("NAME " + id + " " + me.name);
                                u.out.println("USER " + id + " 1");
                            }
                            me.out.println("ONLINE " + n + " " + me.room);
                            break;
                        case "CAM":
                        case "MIC":
                            if (f[0].equals("CAM")) me.camera = Integer.parseInt(f[1]);
                            else me.mic = Integer.parseInt(f[1]);
                            for (VoiceUser u : voiceUsers) {
                                if (u.room == me.room && me.room >= 0) u.out.println(f[0] + " " + id + " " + f[1]);
                            }
                            break;
                        case "LEAVE":
                        case "LOGOUT":
                            leave(me);
                            break;
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (me != null) {
                synchronized (voiceUsers) {
                    leave(me);
                    voiceUsers.remove(me);
                }
            }
        }
    }

    static void leave(VoiceUser me) {
        if (me.room < 0) return;
        for (VoiceUser u : voiceUsers) {
            if (u != me && u.room == me.room) u.out.println("USER " + me.id + " 0");
        }
        me.room = -1;
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Reads JSON text into maps, lists, strings, numbers (Long or Double), booleans and null. */
    static Object parse(String text) {
        int[] pos = {0};
        return value(text, pos);
    }

    static void skip(String t, int[] p) {
        while (p[0] < t.length() && Character.isWhitespace(t.charAt(p[0]))) p[0]++;
    }

    static Object value(String t, int[] p) {
        skip(t, p);
        char c = t.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skip(t, p);
            if (t.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                String k = (String) value(t, p);
                skip(t, p);
                p[0]++; // ':'
                m.put(k, value(t, p));
                skip(t, p);
                if (t.charAt(p[0]++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skip(t, p);
            if (t.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(t, p));
                skip(t, p);
                if (t.charAt(p[0]++) == ']') return l;
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (p[0]++; t.charAt(p[0]) != '"'; p[0]++) {
                char ch = t.charAt(p[0]);
                if (ch == '\\') {
                    char e = t.charAt(++p[0]);
                    if (e == 'u') { sb.append((char) Integer.parseInt(t.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; }
                    else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                } else sb.append(ch);
            }
            p[0]++;
            return sb.toString();
        }
        int start = p[0];
        while (p[0] < t.length() && ",}] \t\r\n".indexOf(t.charAt(p[0])) < 0) p[0]++;
        String word = t.substring(start, p[0]);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word.contains(".") || word.contains("e") || word.contains("E") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                if (it.hasNext()) sb.append(',');
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
