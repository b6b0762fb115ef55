// Stand-in for the app's cloud API (one API server under many *.example host names), for the XG push server
// and for the AnyChat voice server. One program on the JDK alone, state in memory:
//   java stubs/CloudServer.java [--port 80] [--tls-port 443 --keystore file --storepass pass] [--voice-port 8906]
//                               [--device-port 50099] phone:password ...
// It answers by path whatever the host. Accounts come from the command line; runs point the app at it through
// stubs/hosts (-Djdk.net.hosts.file). Scenes run on the device stand-in (stubs/DeviceServer.java): each command
// goes as "RUN <mac> <command>" to its state port (127.0.0.1:50099, --device-port).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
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
import java.util.Comparator;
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
    /** The device stand-in's state port, where "RUN <mac> <command>" runs a command on a device. */
    static int devicePort = 50099;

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
        String name, value, reply = "";
        int type;
    }

    static final List<Command> commands = new ArrayList<>();

    static Map<String, Object> commandJson(Command c) {
        return obj("equipmentDetailsId", c.edId, "commandId", c.id, "commandName", c.name, "commandValue", c.value, "orderValue", 0,
                "remark", "", "commandType", c.type, "userOrderValue", 0, "commandProperty", "", "commandReplyMatch", c.reply);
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
        /** Scenes, linkages and timed tasks; scenes is also their lock. */
        final List<Scene> scenes = new ArrayList<>();
        final List<Rule> linkages = new ArrayList<>(), timers = new ArrayList<>();
        /** Alarm history (member/nexthistory.do, prevhistory.do), oldest first; also its own lock. */
        final List<Map<String, Object>> history = new ArrayList<>();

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
        int port = 80, tlsPort = 0, voicePort = 8906;
        String keystore = null, storepass = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--tls-port": tlsPort = Integer.parseInt(args[++i]); break;
                case "--keystore": keystore = args[++i]; break;
                case "--storepass": storepass = args[++i]; break;
                case "--voice-port": voicePort = Integer.parseInt(args[++i]); break;
                case "--device-port": devicePort = Integer.parseInt(args[++i]); break;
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
        startVoiceServer(local, voicePort);
        System.out.println("cloud stand-in ready on " + port + (tlsPort != 0 ? " and " + tlsPort : "") + ", voice on " + voicePort);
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
            System.out.println(ex.getRequestMethod() + " " + path + " " + p + (ex instanceof HttpsExchange ? " tls" : ""));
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
            case "/app/communitycommunicate/findfamily.do":
            case "/app/communitycommunicate/register.do":
            case "/app/communitycommunicate/talkrequest.do":
            case "/app/communitycommunicate/getunitfamilies.do":
            case "/app/communitycommunicate/getbuildfamilies.do":
            case "/app/communitycommunicate/getspecialfamilies.do":
                return Intercom.answer(path.substring("/app/communitycommunicate/".length()), p);
            case "/dev/event.do": // a device's alarm: kept in its owners' history and pushed to their phones
                for (Account a : accounts.values()) {
                    List<String> names = new ArrayList<>();
                    synchronized (a) {
                        for (Member m : a.mes) if (m.ed != null && p.getOrDefault("mac", "").equalsIgnoreCase(m.ed.mac)) names.add(m.name);
                    }
                    for (String name : names) history(a, 1, name + ": " + p.getOrDefault("content", ""));
                }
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
            case "/app/member/nexthistory.do": // newest first: the count entries after id (0: the newest)
            case "/app/member/prevhistory.do": { // newest first: the count entries before id
                long id = Long.parseLong(p.getOrDefault("id", "0"));
                int count = Integer.parseInt(p.getOrDefault("count", "10"));
                boolean next = path.endsWith("nexthistory.do");
                List<Object> list = new ArrayList<>();
                synchronized (user.history) {
                    for (int i = user.history.size() - 1; i >= 0 && list.size() < count; i--) {
                        long e = (Long) user.history.get(i).get("id");
                        if (next ? e > id : e < id) list.add(user.history.get(i));
                    }
                }
                return new Reply(200, "ok").put("list", list);
            }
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
            case "/app/linkageoperate/listCommandByMember.do":
            case "/app/linkageoperate/listDeviceConditionByMember.do":
            case "/app/linkageoperate/checkEquipmentCompleter.do":
            case "/app/linkageoperate/listScene.do":
            case "/app/linkageoperate/createscene.do":
            case "/app/linkageoperate/editscene.do":
            case "/app/linkageoperate/deletescene.do":
            case "/app/linkageoperate/editsceneindex.do":
            case "/app/linkageoperate/actionScene.do":
            case "/app/linkageoperate/listLinkage.do":
            case "/app/linkageoperate/createLinkage.do":
            case "/app/linkageoperate/editLinkage.do":
            case "/app/linkageoperate/deleteLinkage.do":
            case "/app/linkageoperate/listOnTimeTask.do":
            case "/app/linkageoperate/createOnTimeTask.do":
            case "/app/linkageoperate/editOnTimeTask.do":
            case "/app/linkageoperate/deleteOnTimeTask.do":
            case "/app/linkageoperate/listGatewayByLinkageContent.do":
            case "/app/linkageoperate/listGatewayByOnTimeTask.do":
                return linkage(path.substring("/app/linkageoperate/".length()), p, user);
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

    // ---------------------------------------------------------------- scenes, linkages, timed tasks

    /** A scene (zaEquipmentScene): command ids, run in this order. */
    static class Scene {
        final long id = newId();
        String name, ico;
        List<Long> commandIds = new ArrayList<>();
    }

    /** A linkage (a trigger condition starts scenes within a daily window) or a timed task (a time starts scenes). */
    static class Rule {
        final long id = newId();
        String name, enableWeek = "";
        int beginTime, endTime, count, runInterval;
        boolean enable;
        long conditionId;
        List<Long> sceneIds = new ArrayList<>();
    }

    /** Commands and trigger conditions made from a device's model, one per device and value, so their ids stay. */
    static final Map<String, Command> made = new ConcurrentHashMap<>();

    static Command made(String kind, Ed ed, String name, String value, String reply) {
        Command c = made.computeIfAbsent(kind + "|" + ed.id + "|" + value, k -> new Command());
        c.edId = ed.id;
        c.name = name;
        c.value = value;
        c.reply = reply;
        return c;
    }

    /** The device that executes an Ed's commands: itself, or a sub-device's parent. */
    static Ed executor(Ed ed) {
        Ed parent = ed.parentId != 0 ? eds.get(ed.parentId) : null;
        return parent != null ? parent : ed;
    }

    static List<Member> members(Account user) {
        synchronized (user) {
            return new ArrayList<>(user.mes);
        }
    }

    /** A switch's key slots as KyPanel lays them out: "101NN01" turns slot NN on, "101NN00" off (the device echoes it). */
    static void keys(String kind, Member m, Object[] row, List<Command> into) {
        int relays = (Integer) row[4], virtuals = (Integer) row[5];
        for (int j = 0; j < Math.max(relays, virtuals); j++) {
            if (j < relays) {
                String slot = String.format("%02d", j * (virtuals > 0 ? 2 : 1) + 1);
                into.add(made(kind, m.ed, m.name + " 键" + Integer.parseInt(slot) + " 开", "101" + slot + "01", "101" + slot + "01"));
                into.add(made(kind, m.ed, m.name + " 键" + Integer.parseInt(slot) + " 关", "101" + slot + "00", "101" + slot + "00"));
            }
            if (j < virtuals) { // a scene key: pressed only
                String slot = String.format("%02d", (relays > 0 ? 1 : 0) + j * (relays > 0 ? 2 : 1) + 1);
                into.add(made(kind, m.ed, m.name + " 键" + Integer.parseInt(slot), "101" + slot + "01", "101" + slot + "01"));
            }
        }
    }

    /** The commands a device's model gives, as the device stand-in executes them: switch keys, dimmer levels, music. */
    static List<Command> modelCommands(Member m) {
        List<Command> list = new ArrayList<>();
        Object[] row = Catalogue.row(m.ed.ssid);
        if (row == null) return list;
        if (((String) row[6]).contains("K")) keys("command", m, row, list);
        if (((String) row[2]).startsWith("KYZDC3I0A1322") && m.ed.ssid.length() > 12) {
            // dimmers: the channel count and colour mode are the ssid's characters 11 and 12, as their panels read them
            int channels = m.ed.ssid.charAt(11) - '0', mode = m.ed.ssid.charAt(12) - '0';
            String[][] names = {{"调光灯"}, {"冷色", "暖色"}, {"红", "绿", "蓝"}};
            for (int ch = 0; ch < channels && ch < 10; ch++) {
                String n = mode >= 1 && mode <= 3 && ch < names[mode - 1].length ? names[mode - 1][ch] : "通道" + (ch + 1);
                for (int level : new int[]{0, 50, 100}) {
                    String v = "231" + ch + "&" + level;
                    list.add(made("command", m.ed, m.name + " " + n + " " + (level == 0 ? "关" : level + "%"), v, v));
                }
            }
        }
        if (row[2].equals("KyMusic")) { // the player answers with its status, not an echo
            String[][] music = {{"1", "播放"}, {"5", "暂停"}, {"2", "停止"}, {"3", "下一曲"}, {"4", "上一曲"}};
            for (String[] c : music) list.add(made("command", m.ed, m.name + " " + c[1], "601" + c[0], ""));
        }
        return list;
    }

    /** What a device's model can trigger on: a key slot turned on or off, a 315 MHz channel heard (codes 13..). */
    static List<Command> modelConditions(Member m) {
        List<Command> list = new ArrayList<>();
        Object[] row = Catalogue.row(m.ed.ssid);
        if (row == null) return list;
        if (((String) row[6]).contains("K")) keys("condition", m, row, list);
        if (((String) row[6]).contains("3")) {
            Map<String, String> rep = reports.getOrDefault(m.ed.mac == null ? "" : m.ed.mac, Map.of());
            int channels = Integer.parseInt(rep.getOrDefault("firmwareVersion", "0")) <= 1538 ? 3 : 16; // as KyDevice counts them
            for (int i = 0; i < channels; i++) list.add(made("condition", m.ed, m.name + " 通道" + (i + 1) + " 触发", "150" + (13 + i) + "01", ""));
        }
        return list;
    }

    /** Every command of the account's devices: their models' and their own (ed/createCommand). */
    static List<Command> allCommands(Account user) {
        List<Command> list = new ArrayList<>();
        for (Member m : members(user)) {
            list.addAll(modelCommands(m));
            synchronized (commands) {
                for (Command c : commands) if (c.edId == m.ed.id) list.add(c);
            }
        }
        return list;
    }

    static List<Command> allConditions(Account user) {
        List<Command> list = new ArrayList<>();
        for (Member m : members(user)) list.addAll(modelConditions(m));
        return list;
    }

    static Command find(List<Command> list, long id) {
        for (Command c : list) if (c.id == id) return c;
        return null;
    }

    static Map<String, Object> conditionJson(Command c) {
        return obj("id", c.id, "commandName", c.name, "commandValue", c.value, "orderValue", 0, "remark", "", "commandType", c.type,
                "userOrderValue", 0, "commandProperty", "", "commandReplyMatch", c.reply, "equipmentDetailsId", c.edId);
    }

    /** A comma list of ids as the app sends them ("1, 2", brackets allowed); null when a piece is not a number. */
    static List<Long> ids(String s) {
        List<Long> list = new ArrayList<>();
        for (String f : (s == null ? "" : s.replace("[", "").replace("]", "")).split(",")) {
            if (f.isBlank()) continue;
            try {
                list.add(Long.parseLong(f.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return list;
    }

    /** Ids as the app's parsers split them: "1,2". */
    static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
        return sb.toString();
    }

    static Scene scene(Account user, long id) {
        for (Scene s : user.scenes) if (s.id == id) return s;
        return null;
    }

    static long id(Map<String, String> p) {
        try {
            return Long.parseLong(p.getOrDefault("id", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> sceneJson(Scene s, List<Command> cmds) {
        List<Object> list = new ArrayList<>();
        for (long id : s.commandIds) {
            Command c = find(cmds, id);
            if (c != null) list.add(commandJson(c));
        }
        return obj("id", s.id, "name", s.name, "ico", s.ico, "equipmentCommand", list);
    }

    static Map<String, Object> ruleJson(Rule r, boolean linkage, List<Command> conds) {
        if (!linkage) return obj("id", r.id, "name", r.name, "beginTime", r.beginTime, "endTime", r.endTime, "enableWeek", r.enableWeek,
                "runInterval", r.runInterval, "enable", r.enable, "equipmentSceneIds", join(r.sceneIds), "remark", "");
        Command c = find(conds, r.conditionId);
        return obj("id", r.id, "name", r.name, "beginTime", r.beginTime, "endTime", r.endTime, "enableWeek", r.enableWeek, "count", r.count,
                "runInterval", r.runInterval, "enable", r.enable, "equipmentTriggerConditionId", r.conditionId,
                "equipmentSceneIds", join(r.sceneIds), "remark", c == null ? "" : c.name);
    }

    /** Fills a linkage or timed task from a create/edit form; an error message, or null when it is stored. */
    static String fill(Rule r, Map<String, String> p, boolean linkage, Account user, List<Command> conds) {
        Rule n = new Rule();
        try {
            n.beginTime = Integer.parseInt(p.getOrDefault("beginTime", String.valueOf(r.beginTime)).trim());
            n.endTime = Integer.parseInt(p.getOrDefault("endTime", String.valueOf(r.endTime)).trim());
            n.count = Integer.parseInt(p.getOrDefault("count", String.valueOf(r.count)).trim());
            n.runInterval = Integer.parseInt(p.getOrDefault("runInterval", String.valueOf(r.runInterval)).trim());
            n.conditionId = Long.parseLong(p.getOrDefault("equipmentTriggerConditionId", String.valueOf(r.conditionId)).trim());
        } catch (NumberFormatException e) {
            return "参数错误";
        }
        n.name = p.getOrDefault("name", r.name == null ? "" : r.name).trim();
        n.enableWeek = p.getOrDefault("enableWeek", r.enableWeek);
        n.enable = p.containsKey("enable") ? p.get("enable").equals("true") || p.get("enable").equals("1") : r.enable;
        n.sceneIds = p.containsKey("equipmentSceneIds") ? ids(p.get("equipmentSceneIds")) : r.sceneIds;
        if (n.name.isEmpty()) return "请输入名称";
        if (n.beginTime < 0 || n.beginTime >= 86400 || n.endTime < 0 || n.endTime >= 86400) return "时间无效";
        if (!n.enableWeek.matches("[01]{7}")) return "星期无效";
        if (n.sceneIds == null || n.sceneIds.isEmpty()) return "请选择最少一项执行场景";
        for (long id : n.sceneIds) if (scene(user, id) == null) return "场景不存在: " + id;
        if (linkage && find(conds, n.conditionId) == null) return "联动条件不存在";
        if (linkage && (n.count < 1 || n.count > 255)) return "次数无效";
        r.name = n.name;
        r.beginTime = n.beginTime;
        r.endTime = n.endTime;
        r.enableWeek = n.enableWeek;
        r.enable = n.enable;
        r.runInterval = n.runInterval;
        r.sceneIds = new ArrayList<>(n.sceneIds);
        if (linkage) {
            r.count = n.count;
            r.conditionId = n.conditionId;
        }
        return null;
    }

    /** The sn of the device that executes an Ed's commands, or null. */
    static String sn(long edId) {
        Ed ed = eds.get(edId);
        return ed == null ? null : executor(ed).sn;
    }

    /**
     * The rows the gateways store, from the enabled linkages: one per (trigger condition, command of its scenes),
     * or, for timed tasks, one per command of their scenes. The device whose sn is targetSerialNumber stores the
     * row (A_Mass "621"); a row travels '&'-joined, so a value holding '&' (a dimmer level) cannot be one.
     */
    static List<Object> gatewayRows(Account user, boolean linkages, List<Command> cmds, List<Command> conds) {
        List<Object> rows = new ArrayList<>();
        for (Rule r : linkages ? user.linkages : user.timers) {
            Command cond = find(conds, r.conditionId);
            if (!r.enable || linkages && (cond == null || sn(cond.edId) == null || cond.value.contains("&"))) continue;
            for (long sid : r.sceneIds) {
                Scene s = scene(user, sid);
                for (long cid : s == null ? List.<Long>of() : s.commandIds) {
                    Command c = find(cmds, cid);
                    if (c == null || sn(c.edId) == null || c.value.contains("&") || c.reply.contains("&") || c.value.isEmpty()) continue;
                    Map<String, Object> row = linkages
                            ? obj("serialNumber", sn(cond.edId), "targetSerialNumber", sn(c.edId), "filterCondition", cond.value)
                            : obj("targetSerialNumber", sn(c.edId));
                    row.putAll(obj("sendCommand", c.value, "checkCommand", c.reply, "weekEnable", r.enableWeek, "todayStartSec", r.beginTime,
                            "todayEndSec", r.endTime, "todayLinkageCount", linkages ? r.count : 1));
                    if (!rows.contains(row)) rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Runs a plaintext command on a device of the device stand-in; its reply, or "ERROR ..." when there is none. */
    static String runOnDevice(String mac, String command) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setSoTimeout(1500);
            byte[] b = ("RUN " + mac + " " + command).getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), devicePort));
            DatagramPacket in = new DatagramPacket(new byte[65535], 65535);
            s.receive(in);
            return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "ERROR " + e;
        }
    }

    static Reply linkage(String name, Map<String, String> p, Account user) {
        List<Command> cmds = allCommands(user), conds = allConditions(user);
        List<Command> run = new ArrayList<>();
        String ran;
        synchronized (user.scenes) {
            switch (name) {
                case "listCommandByMember.do": {
                    List<Object> list = new ArrayList<>();
                    for (Command c : cmds) list.add(commandJson(c));
                    return new Reply(200, "ok").put("list", list);
                }
                case "listDeviceConditionByMember.do": {
                    List<Object> list = new ArrayList<>();
                    for (Command c : conds) list.add(conditionJson(c));
                    return new Reply(200, "ok").put("list", list);
                }
                case "checkEquipmentCompleter.do": // drops what points at commands deleted since (ed/deleteCommand)
                    for (Scene s : user.scenes) s.commandIds.removeIf(id -> find(cmds, id) == null);
                    return new Reply(200, "ok");
                case "listScene.do": {
                    List<Object> list = new ArrayList<>();
                    for (Scene s : user.scenes) list.add(sceneJson(s, cmds));
                    return new Reply(200, "ok").put("list", list);
                }
                case "createscene.do":
                case "editscene.do": {
                    Scene s = name.equals("editscene.do") ? scene(user, id(p)) : new Scene();
                    if (s == null) return new Reply(400, "场景不存在");
                    List<Long> ids = ids(p.getOrDefault("equipmentCommandIds", ""));
                    String sceneName = p.getOrDefault("name", s.name == null ? "" : s.name).trim();
                    if (sceneName.isEmpty()) return new Reply(400, "请输入场景名称");
                    if (ids == null || ids.isEmpty()) return new Reply(400, "请选择最少一项执行动作");
                    for (long id : ids) if (find(cmds, id) == null) return new Reply(400, "命令不存在: " + id);
                    s.name = sceneName;
                    s.ico = p.getOrDefault("ico", s.ico == null ? "act_00" : s.ico);
                    s.commandIds = ids;
                    if (!user.scenes.contains(s)) user.scenes.add(s);
                    return new Reply(200, "保存成功").put("id", s.id);
                }
                case "deletescene.do": {
                    Scene s = scene(user, id(p));
                    if (s == null) return new Reply(400, "场景不存在");
                    user.scenes.remove(s);
                    for (List<Rule> rules : List.of(user.linkages, user.timers)) { // a rule left without scenes goes too
                        for (Rule r : rules) r.sceneIds.remove(s.id);
                        rules.removeIf(r -> r.sceneIds.isEmpty());
                    }
                    return new Reply(200, "删除成功");
                }
                case "editsceneindex.do": { // ids "5, 7, 9" with index "1, 2, 3": the scenes' new places
                    List<Long> ids = ids(p.get("ids")), index = ids(p.get("index"));
                    if (ids == null || index == null || ids.size() != index.size()) return new Reply(400, "参数错误");
                    Map<Long, Long> place = new LinkedHashMap<>();
                    for (int i = 0; i < ids.size(); i++) {
                        if (scene(user, ids.get(i)) == null) return new Reply(400, "场景不存在: " + ids.get(i));
                        place.put(ids.get(i), index.get(i));
                    }
                    user.scenes.sort(Comparator.comparingLong(s -> place.getOrDefault(s.id, Long.MAX_VALUE)));
                    return new Reply(200, "排序成功");
                }
                case "actionScene.do": {
                    Scene s = scene(user, id(p));
                    if (s == null) return new Reply(400, "场景不存在");
                    for (long id : s.commandIds) if (find(cmds, id) != null) run.add(find(cmds, id));
                    ran = s.name;
                    break; // run below, outside the lock
                }
                case "listLinkage.do":
                case "listOnTimeTask.do": {
                    List<Object> list = new ArrayList<>();
                    boolean linkage = name.equals("listLinkage.do");
                    for (Rule r : linkage ? user.linkages : user.timers) list.add(ruleJson(r, linkage, conds));
                    return new Reply(200, "ok").put("list", list);
                }
                case "createLinkage.do":
                case "editLinkage.do":
                case "createOnTimeTask.do":
                case "editOnTimeTask.do": {
                    boolean linkage = name.endsWith("Linkage.do");
                    List<Rule> rules = linkage ? user.linkages : user.timers;
                    Rule r = null;
                    if (name.startsWith("create")) r = new Rule();
                    else for (Rule x : rules) if (x.id == id(p)) r = x;
                    if (r == null) return new Reply(400, linkage ? "联动不存在" : "定时任务不存在");
                    String error = fill(r, p, linkage, user, conds);
                    if (error != null) return new Reply(400, error);
                    if (!rules.contains(r)) rules.add(r);
                    return new Reply(200, "保存成功").put("id", r.id);
                }
                case "deleteLinkage.do":
                case "deleteOnTimeTask.do": {
                    long id = id(p);
                    if (!(name.equals("deleteLinkage.do") ? user.linkages : user.timers).removeIf(r -> r.id == id))
                        return new Reply(400, name.equals("deleteLinkage.do") ? "联动不存在" : "定时任务不存在");
                    return new Reply(200, "删除成功");
                }
                case "listGatewayByLinkageContent.do":
                case "listGatewayByOnTimeTask.do":
                    return new Reply(200, "ok").put("list", gatewayRows(user, name.equals("listGatewayByLinkageContent.do"), cmds, conds));
                default:
                    return null;
            }
        }
        List<String> failed = new ArrayList<>();
        for (Command c : run) {
            Ed ed = eds.get(c.edId);
            String mac = ed == null ? null : executor(ed).mac;
            String reply = mac == null || mac.isEmpty() ? "ERROR no address" : runOnDevice(mac, c.value);
            System.out.println("RUN " + mac + " " + c.value + " -> " + reply);
            if (reply.startsWith("ERROR")) failed.add(c.name);
        }
        history(user, 2, "执行场景: " + ran + (failed.isEmpty() ? "" : ", 失败: " + String.join(", ", failed)));
        return failed.isEmpty() ? new Reply(200, "场景执行成功") : new Reply(400, "执行失败: " + String.join(", ", failed));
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

        static Object[] row(String ssid) {
            for (Object[] m : MODELS) if (m[0].equals(ssid)) return m;
            return null;
        }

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

    // ---------------------------------------------------------------- intercom

    /**
     * The community intercom: the families of the community (the same rows as src/main/sql/community.sql, which the
     * app's admin screen reads from the database), the phones registered to each by verification code and password,
     * and calls: a talk request is pushed to the phones of the families it addresses.
     */
    static class Intercom {
        static final Map<String, Object> COMMUNITY = obj("id", 1, "cityCode", "0755", "cityName", "深圳", "communityCode", "QSY",
                "communityName", "青松苑", "countryCode", "86", "countryName", "中国", "voiceServerIp", "127.0.0.1", "voiceServerPort", 8906);
        /** id, building, building name, unit, unit name, room, room name, verification code, password */
        static final Object[][] FAMILIES = {
                {1, 0, "管理中心", 0, "", 0, "管理中心", "QSY00000000000000000000000000000000000", "0000"},
                {2, 1, "1栋", 1, "1单元", 101, "101室", "QSY01010101000000000000000000000000000", "1010"},
                {3, 1, "1栋", 1, "1单元", 102, "102室", "QSY01010102000000000000000000000000000", "1020"},
                {4, 1, "1栋", 2, "2单元", 201, "201室", "QSY01020201000000000000000000000000000", "2010"}};
        /** push identifier -> family id */
        static final Map<String, Integer> phones = new ConcurrentHashMap<>();

        static Map<String, Object> family(Object[] f) {
            return obj("id", f[0], "community", COMMUNITY, "buildingCode", f[1], "buildingName", f[2], "unitCode", f[3], "unitName", f[4],
                    "familyCode", f[5], "familyName", f[6], "verificationCode", f[7], "verificationPassWord", f[8]);
        }

        static Object[] byId(Integer id) {
            for (Object[] f : FAMILIES) if (id != null && f[0].equals(id)) return f;
            return null;
        }

        static long num(Map<String, String> p, String key) {
            return Long.parseLong(p.getOrDefault(key, "-1"));
        }

        static Reply answer(String name, Map<String, String> p) {
            switch (name) {
                case "findfamily.do": { // 404: this identifier is registered to no family
                    Object[] f = byId(phones.get(p.getOrDefault("noticeIdentifier", "")));
                    return f == null ? new Reply(404, "未注册") : new Reply(200, "ok").put("object", family(f));
                }
                case "register.do": {
                    if (p.getOrDefault("noticeIdentifier", "").isEmpty()) return new Reply(400, "没有推送标识");
                    for (Object[] f : FAMILIES) {
                        if (f[7].equals(p.get("verificationCode")) && f[8].equals(p.get("verificationPassWord"))) {
                            phones.put(p.get("noticeIdentifier"), (Integer) f[0]);
                            return new Reply(200, "注册成功").put("object", family(f));
                        }
                    }
                    return new Reply(400, "验证码或密码错误");
                }
                case "talkrequest.do": { // to the families at that address (room 0: the whole unit; all 0: the centre)
                    Object[] caller = byId(phones.get(p.getOrDefault("srcIdentifier", "")));
                    List<String> to = new ArrayList<>();
                    boolean centre = num(p, "buildingCode") == 0 && num(p, "unitCode") == 0;
                    for (Map.Entry<String, Integer> e : phones.entrySet()) {
                        Object[] f = byId(e.getValue());
                        if (num(p, "community") == 1 && ((Integer) f[1]) == num(p, "buildingCode") && ((Integer) f[3]) == num(p, "unitCode")
                                && (num(p, "familyCode") == 0 && !centre || ((Integer) f[5]) == num(p, "familyCode")) && f != caller) to.add(e.getKey());
                    }
                    if (to.isEmpty()) return new Reply(400, "对方不在线");
                    String content = json(obj("title", "对讲呼叫", "description", caller == null ? "" : caller[6], "custom_content", obj("ip",
                            COMMUNITY.get("voiceServerIp"), "port", COMMUNITY.get("voiceServerPort"), "msgSrc", p.get("srcIdentifier"),
                            "roomId", num(p, "voiceRoom"), "talkId", num(p, "voiceId"))));
                    for (String id : to) push(id, "对讲呼叫", content, "");
                    return new Reply(200, "呼叫中");
                }
                default: { // the families of the caller's unit, building or community
                    List<Object> list = new ArrayList<>();
                    for (Object[] f : FAMILIES) {
                        boolean in = name.equals("getspecialfamilies.do") ? ((Integer) f[1]) == 0
                                : ((Integer) f[1]) == num(p, "buildingCode") && (name.equals("getbuildfamilies.do") || ((Integer) f[3]) == num(p, "unitCode"));
                        if (in) list.add(family(f));
                    }
                    return new Reply(200, "ok").put("list", list);
                }
            }
        }
    }

    // ---------------------------------------------------------------- push

    /** Adds an event to the account's history; an alarm (type 1) also goes to the account's phones by push. */
    static void history(Account a, int type, String content) {
        synchronized (a.history) {
            a.history.add(obj("id", newId(), "type", type, "content", content, "createDate", System.currentTimeMillis()));
        }
        List<String> phones;
        synchronized (a) {
            phones = new ArrayList<>(a.pushIdentifiers);
        }
        if (type == 1) for (String phone : phones) push(phone, "报警", content, "{\"soundFileName\":\"alarm\"}");
    }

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
