/*
 * Stand-in for the app's backend, written for this project: the data (in memory) and every route of
 * user.php, member.php, community.php, response.php and system.php, plus the two routes for the
 * stand-ins (system.php/upload + files/{key}; system.php/checkchattoken/{token}).
 * Every answer is computed from what was stored; errors are {"message": "..."} with a non-2xx status.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Backend {

    /** Distance the app reads as "unknown". */
    static final double UNKNOWN_DISTANCE = 4007600;
    static final long QINIU_TOKEN_SECONDS = 3600;

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A non-JSON answer (a stored file). */
    static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** One request: method, decoded path segments after /AppServer/, headers the app sends, body. */
    static final class Req {
        String method = "GET";
        String token = "";
        String lat = "";
        String lng = "";
        String base = "";
        String[] seg = new String[0];
        final Map<String, String> query = new HashMap<>();
        byte[] raw = new byte[0];
        private JsonObject body;

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        JsonObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                JsonElement e = text.isEmpty() ? null : StubServer.GSON.fromJson(text, JsonElement.class);
                if (e != null && !e.isJsonNull() && !e.isJsonObject()) {
                    throw bad("请求数据格式错误");
                }
                body = e == null || e.isJsonNull() ? new JsonObject() : e.getAsJsonObject();
            }
            return body;
        }
    }

    static final class User {
        String id;
        String mobile;
        String password;
        String name;
        String avatar = "";
        String email = "";
        String realname = "";
        String regDevice = "";
        String ip = "";
        String monolog = "";
        int lovesort;
        int groupid = 1;
        int height;
        int weight;
        int provinceid;
        int cityid;
        int havechildren;
        LocalDate birth;
        long seq;
        Double lat;
        Double lng;
        final Map<String, Integer> single = new HashMap<>();
        final Map<String, String> multi = new HashMap<>();
    }

    static final class Comment {
        final String userid;
        final String content;
        final long created;

        Comment(String userid, String content, long created) {
            this.userid = userid;
            this.content = content;
            this.created = created;
        }
    }

    /** A diary, supply, weibo or response post; each kind uses the fields it needs. */
    static final class Post {
        int id;
        long seq;
        long created;
        String userid;
        String title = "";
        String content = "";
        int hits;
        final List<Comment> comments = new ArrayList<>();
        int type;
        int catid;
        int provinceid;
        int cityid;
        String money = "";
        String contact = "";
        String mobile = "";
        String qq = "";
        final List<String> photos = new ArrayList<>();
        int zans;
        String image = "";
    }

    static final class Party {
        int id;
        int provinceid;
        int cityid;
        int hits;
        String title;
        String fee;
        String hoster;
        String contact;
        String address;
        String traffic;
        String content;
        String partytime;
        long endsignup;
        long addtime;
        /** userid -> {mobile, qq} */
        final Map<String, String[]> joins = new LinkedHashMap<>();
    }

    // stored data
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** Relations keyed "from>to", valued by a sequence number (larger = newer). */
    private final Map<String, Long> zans = new HashMap<>();
    private final Map<String, Long> follows = new HashMap<>();
    private final Map<String, Long> blocks = new HashMap<>();
    private final Map<String, Long> visits = new HashMap<>();
    private final Map<Integer, Post> diaries = new LinkedHashMap<>();
    private final Map<Integer, Post> supplies = new LinkedHashMap<>();
    private final Map<Integer, Post> weibos = new LinkedHashMap<>();
    private final Map<Integer, Post> responses = new LinkedHashMap<>();
    private final Map<Integer, Party> parties = new LinkedHashMap<>();
    private final Map<String, Blob> files = new HashMap<>();
    private final Map<String, Long> qiniuTokens = new HashMap<>();
    private final Map<String, String> chatTokens = new HashMap<>();
    /** reg_device -> userid ("" when registered while logged out) */
    private final Map<String, String> devices = new LinkedHashMap<>();
    private long seq;
    private int nextUser = 10001;
    private int nextPost = 1;

    // reference data
    private final Map<Integer, String> provinces = new LinkedHashMap<>();
    private final Map<Integer, String> cities = new LinkedHashMap<>();
    private final Map<Integer, Integer> cityProvince = new HashMap<>();
    private final Map<Integer, Map<Integer, String>> options = new LinkedHashMap<>();
    /** profile field -> loveparamter id */
    private final Map<String, Integer> singleFields = new LinkedHashMap<>();
    private final Map<String, Integer> multiFields = new LinkedHashMap<>();

    Backend(JsonObject data) {
        for (JsonElement pe : data.getAsJsonArray("areas")) {
            JsonObject p = pe.getAsJsonObject();
            int pid = p.get("areaid").getAsInt();
            provinces.put(pid, p.get("areaname").getAsString());
            for (JsonElement ce : p.getAsJsonArray("cities")) {
                JsonObject c = ce.getAsJsonObject();
                cities.put(c.get("areaid").getAsInt(), c.get("areaname").getAsString());
                cityProvince.put(c.get("areaid").getAsInt(), pid);
            }
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("loveparamter").entrySet()) {
            JsonObject list = e.getValue().getAsJsonObject();
            Map<Integer, String> opts = new LinkedHashMap<>();
            for (JsonElement o : list.getAsJsonArray("options")) {
                opts.put(opts.size() + 1, o.getAsString());
            }
            int id = Integer.parseInt(e.getKey());
            options.put(id, opts);
            boolean multi = list.has("multi") && list.get("multi").getAsBoolean();
            (multi ? multiFields : singleFields).put(list.get("field").getAsString(), id);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("pages").entrySet()) {
            files.put(e.getKey(), new Blob("text/html; charset=utf-8", e.getValue().getAsString().getBytes(StandardCharsets.UTF_8)));
        }
        LocalDate today = LocalDate.now();
        for (JsonElement pe : data.getAsJsonArray("parties")) {
            JsonObject o = pe.getAsJsonObject();
            Party p = new Party();
            p.id = o.get("partyid").getAsInt();
            p.title = str(o, "title");
            p.fee = str(o, "fee");
            p.hoster = str(o, "hoster");
            p.contact = str(o, "contact");
            p.provinceid = o.get("provinceid").getAsInt();
            p.cityid = o.get("cityid").getAsInt();
            p.address = str(o, "partyaddress");
            p.traffic = str(o, "traffic");
            p.content = str(o, "content");
            LocalDate end = today.plusDays(o.get("daysToEnd").getAsInt());
            p.endsignup = end.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
            p.partytime = end.plusDays(2) + " " + str(o, "time");
            p.addtime = now() - o.get("addedDaysAgo").getAsLong() * 86400;
            parties.put(p.id, p);
            files.put(partyImage(p), new Blob("image/png", picture(Color.decode(str(o, "color")))));
        }
    }

    synchronized Object handle(Req r) {
        User me = caller(r);
        String arg = r.seg(2);
        if (r.method.equals("GET") && (r.seg(0).equals("files") || r.seg(0).equals("html"))) {
            Blob f = files.get(r.seg(1));
            if (f == null) {
                throw new ApiError(404, "文件不存在");
            }
            return f;
        }
        JsonObject b = r.method.equals("POST") && !r.seg(1).equals("upload") ? r.body() : new JsonObject();
        switch (r.method + " " + r.seg(0) + "/" + r.seg(1)) {
            // ---- user.php
            case "GET user.php/checkphone":
                if (byMobile(arg) != null) {
                    throw bad("该手机号已注册");
                }
                return done();
            case "GET user.php/checkphoneforpassword":
                if (byMobile(arg) == null) {
                    throw bad("该手机号未注册");
                }
                return done();
            case "POST user.php/register_v_1_3":
                return register(r, b);
            case "POST user.php/login": {
                String name = str(b, "username").trim();
                String password = str(b, "password");
                User u = byMobile(name) != null ? byMobile(name) : byName(name);
                if (u == null || password.isEmpty() || !u.password.equalsIgnoreCase(password)) {
                    throw bad("用户名或密码错误");
                }
                remember(u, r);
                return loginModel(u);
            }
            case "GET user.php/logout":
                tokens.remove(r.token);
                return done();
            case "POST user.php/findpassword": {
                User u = byMobile(str(b, "phone").trim());
                if (u == null) {
                    throw bad("该手机号未注册");
                }
                if (str(b, "password").isEmpty()) {
                    throw bad("请输入新密码");
                }
                u.password = str(b, "password");
                return done();
            }
            case "POST user.php/uploadprofile": {
                User u = need(me);
                u.avatar = store(r, "avatar-" + u.id, image(str(b, "profile")));
                return done("avatar", u.avatar);
            }
            case "GET user.php/userintro":
                return intro(user(arg));
            case "GET user.php/userprofile_v1_3":
                return profile(user(arg));
            case "POST user.php/edituserinfo_v_1_3":
                return editProfile(need(me), b);

            // ---- member.php
            case "POST member.php/nearbymembers":
                return nearby(r, me, b);
            case "GET member.php/memberdetail":
                return memberDetail(r, me, user(arg));
            case "GET member.php/zan":
            case "GET member.php/follow":
            case "GET member.php/unfollow":
            case "GET member.php/blackuser":
            case "GET member.php/removeblackuser":
                return relate(r.seg(1), need(me), user(arg));
            case "POST member.php/visitor":
                return members(slice(related(visits, user(arg), true), b), callerPos(r, me));
            case "POST member.php/getzans":
                return members(slice(related(zans, user(arg), true), b), callerPos(r, me));
            case "POST member.php/getfollower":
                return members(slice(related(follows, user(arg), true), b), callerPos(r, me));
            case "POST member.php/getfollowing":
                return members(slice(related(follows, user(arg), false), b), callerPos(r, me));
            case "POST member.php/getblock": {
                User u = user(arg);
                if (need(me) != u) {
                    throw new ApiError(403, "无权查看他人的黑名单");
                }
                return members(slice(related(blocks, u, false), b), callerPos(r, me));
            }

            // ---- community.php
            case "POST community.php/diarys": {
                JsonArray out = new JsonArray();
                for (Post p : slice(find(diaries, str(b, "userid"), str(b, "title")), b)) {
                    out.add(diary(p));
                }
                return out;
            }
            case "GET community.php/diary": {
                Post p = post(diaries, arg, "日记不存在");
                p.hits++;
                return diary(p);
            }
            case "GET community.php/diarycomments":
                return comments(post(diaries, arg, "日记不存在"), "content");
            case "POST community.php/adddiarycomment":
                return addComment(need(me), post(diaries, str(b, "diaryid"), "日记不存在"), str(b, "content"));
            case "POST community.php/adddiary": {
                User u = need(me);
                Post p = newPost(diaries, u);
                p.title = required(b, "title", "请输入标题");
                p.content = required(b, "content", "请输入内容");
                return done("diaryid", p.id);
            }
            case "POST community.php/supplys": {
                JsonArray out = new JsonArray();
                for (Post p : slice(find(supplies, str(b, "userid"), str(b, "title")), b)) {
                    out.add(supply(p));
                }
                return out;
            }
            case "GET community.php/supply": {
                Post p = post(supplies, arg, "供需信息不存在");
                p.hits++;
                return supply(p);
            }
            case "POST community.php/addSupply":
                return addSupply(need(me), b);
            case "POST community.php/partys": {
                List<Party> list = new ArrayList<>(parties.values());
                list.sort((x, y) -> Long.compare(y.addtime, x.addtime));
                JsonArray out = new JsonArray();
                for (Party p : slice(list, b)) {
                    out.add(party(r, p, me));
                }
                return out;
            }
            case "GET community.php/party": {
                Party p = party(arg);
                p.hits++;
                return party(r, p, me);
            }
            case "POST community.php/joinparty": {
                User u = need(me);
                Party p = party(str(b, "partyid"));
                if (p.endsignup < now()) {
                    throw bad("活动已经结束");
                }
                if (p.joins.containsKey(u.id)) {
                    throw bad("您已经报名了");
                }
                String mobile = required(b, "mobile", "请输入手机号码");
                p.joins.put(u.id, new String[]{mobile, str(b, "qq").trim()});
                return done("signupcount", p.joins.size());
            }
            case "POST community.php/hots":
                return hots(b);
            case "POST community.php/weibo": {
                JsonArray out = new JsonArray();
                for (Post p : slice(find(weibos, str(b, "userid"), ""), b)) {
                    out.add(weibo(p));
                }
                return out;
            }
            case "POST community.php/addweibo":
                return addWeibo(need(me), b);
            case "GET community.php/delweibo": {
                User u = need(me);
                Post p = post(weibos, arg, "碎碎念不存在");
                if (!p.userid.equals(u.id)) {
                    throw new ApiError(403, "只能删除自己的碎碎念");
                }
                weibos.remove(p.id);
                return done();
            }
            case "GET community.php/weibocomments":
                return comments(post(weibos, arg, "碎碎念不存在"), "cmcontent");
            case "POST community.php/addweibocomment": {
                String content = str(b, "content").trim().isEmpty() ? str(b, "cmcontent") : str(b, "content");
                return addComment(need(me), post(weibos, str(b, "wbid"), "碎碎念不存在"), content);
            }

            // ---- response.php
            case "POST response.php/responselist": {
                List<Post> list = new ArrayList<>(responses.values());
                list.sort((x, y) -> Long.compare(y.seq, x.seq));  // update_date, newest first
                JsonArray out = new JsonArray();
                for (Post p : slice(list, b)) {
                    out.add(merge(author(users.get(p.userid)), obj("responseid", p.id,
                            "respondContent", p.content, "imageUrl", p.image, "update_date", p.created)));
                }
                return out;
            }
            case "POST response.php/response": {
                User u = need(me);
                String content = required(b, "content", "请输入内容");
                String image = str(b, "imageurl").trim().isEmpty() ? str(b, "imageUrl").trim() : str(b, "imageurl").trim();
                if (image.isEmpty()) {
                    throw bad("请上传图片");
                }
                Post p = newPost(responses, u);
                p.content = content;
                p.image = image;
                return done("responseid", p.id);
            }

            // ---- system.php
            case "GET system.php/qiniutoken": {
                String token = UUID.randomUUID().toString().replace("-", "");
                qiniuTokens.put(token, now() + QINIU_TOKEN_SECONDS);
                return obj("token", token);
            }
            case "POST system.php/upload":
                return upload(r);
            case "POST system.php/rongcloudtoken": {
                User u = me != null ? me : users.get(str(b, "userid").trim());
                if (u == null) {
                    throw bad("用户不存在");
                }
                String token = "rc" + UUID.randomUUID().toString().replace("-", "");
                chatTokens.put(token, u.id);
                return obj("token", token, "userid", u.id);
            }
            case "GET system.php/checkchattoken": {
                String userid = chatTokens.get(arg);
                if (userid == null) {
                    throw new ApiError(401, "聊天令牌无效");
                }
                return obj("userid", userid);
            }
            case "POST system.php/registerdevice": {
                String device = required(b, "reg_device", "设备号不能为空");
                devices.put(device, me == null ? "" : me.id);
                if (me != null) {
                    me.regDevice = device;
                }
                return done();
            }
            case "GET system.php/loveparamter": {
                Map<Integer, String> opts = options.get(toInt(arg));
                if (opts == null) {
                    throw new ApiError(404, "参数不存在");
                }
                JsonArray out = new JsonArray();
                for (Map.Entry<Integer, String> e : opts.entrySet()) {
                    out.add(obj("typeId", e.getKey(), "typeName", e.getValue()));
                }
                return out;
            }
            case "GET system.php/area": {
                int id = toInt(arg);
                if (id != 0 && !provinces.containsKey(id)) {
                    throw new ApiError(404, "地区不存在");
                }
                JsonArray out = new JsonArray();
                for (Map.Entry<Integer, String> e : (id == 0 ? provinces : cities).entrySet()) {
                    if (id == 0 || cityProvince.get(e.getKey()) == id) {
                        out.add(obj("areaid", e.getKey(), "areaname", e.getValue()));
                    }
                }
                return out;
            }
            default:
                throw new ApiError(404, "接口不存在");
        }
    }

    // ---------------------------------------------------------------- users

    private Object register(Req r, JsonObject b) {
        String mobile = str(b, "mobile").trim();
        String password = str(b, "password");
        String nick = str(b, "nickName").trim();
        if (!mobile.matches("1\\d{10}")) {
            throw bad("请输入正确的手机号");
        }
        if (byMobile(mobile) != null) {
            throw bad("该手机号已注册");
        }
        if (password.isEmpty()) {
            throw bad("请输入密码");
        }
        if (nick.isEmpty()) {
            throw bad("请输入昵称");
        }
        if (byName(nick) != null || byMobile(nick) != null) {
            throw bad("该昵称已被使用");
        }
        int lovesort = num(b, "lovesort", -1);
        if (lovesort < 1 || lovesort > 3) {
            throw bad("请选择您的属性");
        }
        LocalDate birth;
        try {
            birth = LocalDate.of(num(b, "year", -1), num(b, "month", -1) + 1, num(b, "day", -1));
        } catch (DateTimeException e) {
            throw bad("请选择出生日期");
        }
        if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) {
            throw bad("请选择出生日期");
        }
        byte[] avatar = str(b, "profile").trim().isEmpty() ? null : image(str(b, "profile"));
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.seq = ++seq;
        u.mobile = mobile;
        u.password = password;
        u.name = nick;
        u.lovesort = lovesort;
        u.birth = birth;
        u.ip = str(b, "ipaddress");
        if (avatar != null) {
            u.avatar = store(r, "avatar-" + u.id, avatar);
        }
        users.put(u.id, u);
        remember(u, r);
        return loginModel(u);
    }

    private JsonObject loginModel(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return obj("userid", u.id, "username", u.name, "email", u.email, "avatar", u.avatar,
                "mobile", u.mobile, "realname", u.realname, "accessToken", token,
                "lovesort", u.lovesort, "groupid", u.groupid);
    }

    private JsonObject profile(User u) {
        JsonObject o = obj("userid", u.id, "username", u.name, "avatar", u.avatar, "lovesort", u.lovesort,
                "age", age(u), "astro", astro(u.birth), "provinceid", u.provinceid, "province", province(u.provinceid),
                "cityid", u.cityid, "city", city(u.cityid), "monolog", u.monolog,
                "height", u.height == 0 ? "" : "" + u.height, "weight", u.weight == 0 ? "" : "" + u.weight,
                "havechildren", "", "havechildrenValue", u.havechildren);
        for (Map.Entry<String, Integer> f : singleFields.entrySet()) {
            Integer v = u.single.get(f.getKey());
            o.addProperty(f.getKey(), v == null ? "" : options.get(f.getValue()).get(v));
            o.addProperty(f.getKey() + "Value", v == null ? 0 : v);
        }
        for (Map.Entry<String, Integer> f : multiFields.entrySet()) {
            String ids = u.multi.containsKey(f.getKey()) ? u.multi.get(f.getKey()) : "";
            StringBuilder names = new StringBuilder();
            for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
                names.append(names.length() > 0 ? "," : "").append(options.get(f.getValue()).get(Integer.parseInt(id)));
            }
            o.addProperty(f.getKey(), names.toString());
            o.addProperty(f.getKey() + "Value", ids);
        }
        return o;
    }

    /** The app sends the whole profile (0 / "" = unset); everything is checked before anything is kept. */
    private Object editProfile(User u, JsonObject b) {
        int lovesort = num(b, "loveSort", 0);
        if (lovesort < 0 || lovesort > 3) {
            throw bad("属性选择无效");
        }
        int height = num(b, "height", 0);
        int weight = num(b, "weight", 0);
        if (height != 0 && (height < 100 || height > 250) || weight != 0 && (weight < 30 || weight > 200)) {
            throw bad("身高或体重无效");
        }
        int pid = num(b, "provinceid", 0);
        int cid = num(b, "cityid", 0);
        if (pid != 0 && !provinces.containsKey(pid)) {
            throw bad("省份无效");
        }
        if (cid != 0 && (!cityProvince.containsKey(cid) || cityProvince.get(cid) != pid)) {
            throw bad("城市与省份不匹配");
        }
        Map<String, Integer> single = new HashMap<>();
        for (Map.Entry<String, Integer> f : singleFields.entrySet()) {
            int v = num(b, f.getKey(), 0);
            if (v != 0 && !options.get(f.getValue()).containsKey(v)) {
                throw bad("资料选项无效");
            }
            if (v != 0) {
                single.put(f.getKey(), v);
            }
        }
        Map<String, String> multi = new HashMap<>();
        for (Map.Entry<String, Integer> f : multiFields.entrySet()) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (String part : str(b, f.getKey()).split(",")) {
                if (!part.trim().isEmpty()) {
                    int v = toInt(part.trim());
                    if (!options.get(f.getValue()).containsKey(v)) {
                        throw bad("资料选项无效");
                    }
                    ids.add(v);
                }
            }
            StringBuilder s = new StringBuilder();
            for (Integer id : ids) {
                s.append(s.length() > 0 ? "," : "").append(id);
            }
            multi.put(f.getKey(), s.toString());
        }
        if (lovesort != 0) {
            u.lovesort = lovesort;
        }
        u.monolog = str(b, "monolog").trim();
        u.height = height;
        u.weight = weight;
        u.provinceid = pid;
        u.cityid = cid;
        u.havechildren = Math.max(num(b, "havechildren", 0), 0);
        u.single.clear();
        u.single.putAll(single);
        u.multi.clear();
        u.multi.putAll(multi);
        return done();
    }

    // ---------------------------------------------------------------- members

    private Object nearby(Req r, User me, JsonObject b) {
        final double[] pos = callerPos(r, me);
        int group = num(b, "group", 0);
        int lovesort = num(b, "lovesort", -1);
        int pid = num(b, "provinceid", -1);
        int cid = num(b, "cityid", -1);
        int from = num(b, "startage", -1);
        int to = num(b, "endage", -1);
        String userid = str(b, "userid").trim();
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || me != null && (blocks.containsKey(key(me, u)) || blocks.containsKey(key(u, me)))) {
                continue;
            }
            int age = age(u);
            if (lovesort > 0 && u.lovesort != lovesort || !userid.isEmpty() && !userid.equals(u.id)
                    || pid > 0 && u.provinceid != pid || cid > 0 && u.cityid != cid
                    || from > 0 && age < from || to > 0 && age > to || group == 1 && charms(u) <= 0) {
                continue;
            }
            list.add(u);
        }
        Comparator<User> near = (x, y) -> Double.compare(distance(pos, x), distance(pos, y));
        Comparator<User> newest = (x, y) -> Long.compare(y.seq, x.seq);
        Comparator<User> charm = (x, y) -> Integer.compare(charms(y), charms(x));
        list.sort(group == 1 ? charm.thenComparing(near).thenComparing(newest) : near.thenComparing(newest));
        return members(slice(list, b), pos);
    }

    private Object memberDetail(Req r, User me, User u) {
        if (me != null && me != u) {
            visits.put(key(me, u), ++seq);
        }
        JsonObject o = merge(profile(u), member(u, callerPos(r, me)));
        JsonArray photos = new JsonArray();
        for (Post p : find(weibos, u.id, "")) {
            for (String url : p.photos) {
                photos.add(obj("thumbfiles", url, "uploadfiles", url));
            }
        }
        JsonArray diaryList = new JsonArray();
        for (Post p : find(diaries, u.id, "")) {
            diaryList.add(obj("diaryid", p.id, "title", p.title));
        }
        JsonArray supplyList = new JsonArray();
        for (Post p : find(supplies, u.id, "")) {
            supplyList.add(obj("supid", p.id, "title", p.title));
        }
        o.add("photolist", photos);
        o.add("diarylist", diaryList);
        o.add("supplylist", supplyList);
        o.addProperty("followed", follows.containsKey(key(me, u)));
        return o;
    }

    private Object relate(String action, User me, User u) {
        String k = key(me, u);
        if (me == u) {
            throw bad("不能对自己进行此操作");
        }
        if ((action.equals("zan") || action.equals("follow")) && blocks.containsKey(key(u, me))) {
            throw new ApiError(403, "对方已将您加入黑名单");
        }
        switch (action) {
            case "zan":
                if (zans.containsKey(k)) {
                    throw bad("您已经赞过了");
                }
                zans.put(k, ++seq);
                break;
            case "follow":
                if (follows.containsKey(k)) {
                    throw bad("您已经关注过了");
                }
                follows.put(k, ++seq);
                break;
            case "unfollow":
                if (follows.remove(k) == null) {
                    throw bad("您还没有关注该用户");
                }
                break;
            case "blackuser":
                if (blocks.containsKey(k)) {
                    throw bad("该用户已在黑名单中");
                }
                blocks.put(k, ++seq);
                follows.remove(k);
                follows.remove(key(u, me));
                break;
            default:
                if (blocks.remove(k) == null) {
                    throw bad("该用户不在黑名单中");
                }
        }
        return done("zans", count(zans, u), "charms", charms(u));
    }

    /** Users related to u (incoming: rel points at u), newest relation first. */
    private List<User> related(Map<String, Long> rel, User u, boolean incoming) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(rel.entrySet());
        entries.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        List<User> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            String[] ft = e.getKey().split(">");
            if (ft[incoming ? 1 : 0].equals(u.id) && users.containsKey(ft[incoming ? 0 : 1])) {
                out.add(users.get(ft[incoming ? 0 : 1]));
            }
        }
        return out;
    }

    private JsonArray members(List<User> list, double[] pos) {
        JsonArray out = new JsonArray();
        for (User u : list) {
            out.add(member(u, pos));
        }
        return out;
    }

    private JsonObject intro(User u) {
        return obj("userid", u.id, "username", u.name, "avatar", u.avatar);
    }

    private JsonObject author(User u) {
        return merge(intro(u), obj("lovesort", u.lovesort, "age", age(u), "astro", astro(u.birth),
                "province", province(u.provinceid), "city", city(u.cityid)));
    }

    private JsonObject member(User u, double[] pos) {
        return merge(author(u), obj("monolog", u.monolog, "distance", distance(pos, u),
                "zans", count(zans, u), "charms", charms(u)));
    }

    /** Charm = zans received + followers. */
    private int charms(User u) {
        return count(zans, u) + count(follows, u);
    }

    private int count(Map<String, Long> rel, User u) {
        int n = 0;
        for (String k : rel.keySet()) {
            if (k.endsWith(">" + u.id)) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- community

    private Object addSupply(User u, JsonObject b) {
        int catid = num(b, "catid", 0);
        int type = num(b, "type", -1);
        if (catid < 1 || catid > 4) {
            throw bad("请选择分类");
        }
        if (type != 0 && type != 1) {
            throw bad("请选择供需类型");
        }
        String title = required(b, "title", "请输入标题");
        int pid = num(b, "provinceid", 0);
        int cid = num(b, "cityid", 0);
        if (!provinces.containsKey(pid) || !cityProvince.containsKey(cid) || cityProvince.get(cid) != pid) {
            throw bad("请选择所在地区");
        }
        String content = required(b, "content", "请输入内容");
        String contact = required(b, "contact", "请输入联系人");
        String mobile = required(b, "mobile", "请输入联系方式");
        Post p = newPost(supplies, u);
        p.catid = catid;
        p.type = type;
        p.title = title;
        p.provinceid = pid;
        p.cityid = cid;
        p.content = content;
        p.contact = contact;
        p.mobile = mobile;
        p.money = str(b, "money").trim();
        p.qq = str(b, "qq").trim();
        return done("supid", p.id);
    }

    private Object addWeibo(User u, JsonObject b) {
        List<String> photos = new ArrayList<>();
        JsonElement list = b.get("photo");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String url = e.isJsonObject() ? str(e.getAsJsonObject(), "url").trim() : "";
                if (!url.isEmpty()) {
                    photos.add(url);
                }
            }
        }
        String content = str(b, "content").trim();
        if (content.isEmpty() && photos.isEmpty()) {
            throw bad("请输入内容");
        }
        Post p = newPost(weibos, u);
        p.content = content;
        p.photos.addAll(photos);
        return done("wbid", p.id);
    }

    private Object hots(JsonObject b) {
        int category = num(b, "category", -1);
        List<Post> list = new ArrayList<>();
        if (category != 1) {
            list.addAll(find(diaries, str(b, "userid"), str(b, "title")));
        }
        if (category != 0) {
            list.addAll(find(supplies, str(b, "userid"), str(b, "title")));
        }
        list.sort((x, y) -> Long.compare(y.seq, x.seq));
        JsonArray out = new JsonArray();
        for (Post p : slice(list, b)) {
            User u = users.get(p.userid);
            out.add(obj("articleType", diaries.get(p.id) == p ? 0 : 1, "articleId", p.id, "title", p.title,
                    "userid", u.id, "username", u.name, "lovesort", u.lovesort, "createdatetime", p.created,
                    "content", p.content, "hits", p.hits));
        }
        return out;
    }

    private JsonObject diary(Post p) {
        return merge(author(users.get(p.userid)), obj("diaryid", p.id, "title", p.title, "content", p.content,
                "createdatetime", p.created, "hits", p.hits, "commentcount", p.comments.size()));
    }

    private JsonObject supply(Post p) {
        return merge(author(users.get(p.userid)), obj("supid", p.id, "title", p.title, "money", p.money,
                "content", p.content, "createdatetime", p.created, "hits", p.hits, "type", p.type, "catid", p.catid,
                "provinceid", p.provinceid, "province", province(p.provinceid), "cityid", p.cityid,
                "city", city(p.cityid), "contact", p.contact, "mobile", p.mobile, "qq", p.qq));
    }

    private JsonObject weibo(Post p) {
        JsonArray photos = new JsonArray();
        for (String url : p.photos) {
            photos.add(obj("photopath", url));
        }
        JsonObject o = merge(author(users.get(p.userid)), obj("wbid", p.id, "content", p.content,
                "createdatetime", p.created, "commentsCount", p.comments.size(), "zans", p.zans));
        o.add("photolist", photos);
        return o;
    }

    private JsonArray comments(Post p, String contentKey) {
        JsonArray out = new JsonArray();
        for (Comment c : p.comments) {
            out.add(merge(author(users.get(c.userid)), obj(contentKey, c.content, "createdatetime", c.created)));
        }
        return out;
    }

    private Object addComment(User u, Post p, String content) {
        if (content.trim().isEmpty()) {
            throw bad("请输入评论内容");
        }
        p.comments.add(new Comment(u.id, content.trim(), now()));
        return done("commentcount", p.comments.size());
    }

    private JsonObject party(Req r, Party p, User me) {
        int status = p.endsignup < now() ? 0 : me == null ? 1 : p.joins.containsKey(me.id) ? 3 : 2;
        return obj("partyid", p.id, "title", p.title, "uploadfiles", r.base + "files/" + partyImage(p),
                "signupcount", p.joins.size(), "fee", p.fee, "hits", p.hits, "hoster", p.hoster,
                "contact", p.contact, "province", province(p.provinceid), "city", city(p.cityid),
                "partyaddress", p.address, "partytime", p.partytime, "traffic", p.traffic,
                "endsignup", p.endsignup, "addtime", p.addtime, "content", p.content, "status", status);
    }

    private Party party(String id) {
        Party p = parties.get(toInt(id));
        if (p == null) {
            throw new ApiError(404, "活动不存在");
        }
        return p;
    }

    private static String partyImage(Party p) {
        return "party-" + p.id + ".png";
    }

    private List<Post> find(Map<Integer, Post> map, String userid, String title) {
        List<Post> out = new ArrayList<>();
        for (Post p : map.values()) {
            if ((userid.trim().isEmpty() || userid.trim().equals(p.userid))
                    && (title.trim().isEmpty() || p.title.contains(title.trim()))) {
                out.add(p);
            }
        }
        out.sort((x, y) -> Long.compare(y.seq, x.seq));
        return out;
    }

    private Post newPost(Map<Integer, Post> map, User u) {
        Post p = new Post();
        p.id = nextPost++;
        p.seq = ++seq;
        p.created = now();
        p.userid = u.id;
        map.put(p.id, p);
        return p;
    }

    private Post post(Map<Integer, Post> map, String id, String missing) {
        Post p = map.get(toInt(id));
        if (p == null) {
            throw new ApiError(404, missing);
        }
        return p;
    }

    // ---------------------------------------------------------------- files

    private Object upload(Req r) {
        String token = StubServer.nz(r.query.get("token"));
        Long expiry = qiniuTokens.get(token);
        if (expiry == null || expiry < now()) {
            throw new ApiError(401, "上传凭证无效");
        }
        String key = StubServer.nz(r.query.get("key"));
        if (!key.matches("[A-Za-z0-9._-]{1,128}")) {
            throw bad("文件名无效");
        }
        if (files.containsKey(key)) {
            throw bad("文件已存在");
        }
        if (r.raw.length == 0) {
            throw bad("文件为空");
        }
        files.put(key, new Blob(imageType(r.raw), r.raw));
        return obj("key", key);
    }

    private static byte[] image(String base64) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            throw bad("头像格式错误");
        }
        if (data.length == 0) {
            throw bad("请选择头像");
        }
        return data;
    }

    private String store(Req r, String prefix, byte[] data) {
        String type = imageType(data);
        String key = prefix + "-" + (++seq) + (type.equals("image/jpeg") ? ".jpg" : type.equals("image/gif") ? ".gif" : ".png");
        files.put(key, new Blob(type, data));
        return r.base + "files/" + key;
    }

    private static String imageType(byte[] d) {
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "image/png";
    }

    /** A plain gradient picture for a party (the app shows it as the party's image). */
    private static byte[] picture(Color color) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, color, 320, 180, color.darker()));
        g.fillRect(0, 0, 320, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private User caller(Req r) {
        String id = r.token.isEmpty() ? null : tokens.get(r.token);
        User me = id == null ? null : users.get(id);
        if (me != null) {
            remember(me, r);
        }
        return me;
    }

    /** Keeps the position the user's own request carried. */
    private static void remember(User u, Req r) {
        double[] p = position(r);
        if (p != null) {
            u.lat = p[0];
            u.lng = p[1];
        }
    }

    private static double[] position(Req r) {
        try {
            double lat = Double.parseDouble(r.lat);
            double lng = Double.parseDouble(r.lng);
            if (lat == 0 && lng == 0 || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] callerPos(Req r, User me) {
        double[] p = position(r);
        return p != null || me == null || me.lat == null ? p : new double[]{me.lat, me.lng};
    }

    /** Great-circle distance in km, or UNKNOWN_DISTANCE. */
    private static double distance(double[] pos, User u) {
        if (pos == null || u.lat == null) {
            return UNKNOWN_DISTANCE;
        }
        double dLat = Math.toRadians(u.lat - pos[0]);
        double dLng = Math.toRadians(u.lng - pos[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(pos[0])) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return Math.round(km * 100) / 100.0;
    }

    private User need(User me) {
        if (me == null) {
            throw new ApiError(401, "请先登录");
        }
        return me;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new ApiError(404, "用户不存在");
        }
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private User byName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private static int age(User u) {
        return Period.between(u.birth, LocalDate.now()).getYears();
    }

    private static final String[] ASTRO = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
            "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
    /** The day of each month from which the next sign applies. */
    private static final int[] ASTRO_EDGE = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private static String astro(LocalDate d) {
        int m = d.getMonthValue();
        return d.getDayOfMonth() < ASTRO_EDGE[m - 1] ? ASTRO[m - 1] : ASTRO[m];
    }

    private String province(int id) {
        return provinces.containsKey(id) ? provinces.get(id) : "";
    }

    private String city(int id) {
        return cities.containsKey(id) ? cities.get(id) : "";
    }

    private static String key(User from, User to) {
        return (from == null ? "" : from.id) + ">" + to.id;
    }

    /** Paging: offset 0 and 1 both start at the first row, offset n skips n-1 rows; pagesize 0 = 10. */
    static <T> List<T> slice(List<T> rows, JsonObject b) {
        int from = Math.max(num(b, "offset", 0) - 1, 0);
        int size = num(b, "pagesize", 0) <= 0 ? 10 : num(b, "pagesize", 0);
        return from >= rows.size() ? new ArrayList<T>() : rows.subList(from, Math.min(rows.size(), from + size));
    }

    static ApiError bad(String message) {
        return new ApiError(400, message);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String required(JsonObject b, String k, String message) {
        String s = str(b, k).trim();
        if (s.isEmpty()) {
            throw bad(message);
        }
        return s;
    }

    static int num(JsonObject b, String k, int def) {
        JsonElement e = b.get(k);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : Integer.parseInt(e.getAsString().trim());
        } catch (NumberFormatException x) {
            return def;
        }
    }

    static JsonObject done(Object... kv) {
        return merge(obj("message", "操作成功"), obj(kv));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, v == null ? "" : v.toString());
            }
        }
        return o;
    }

    static JsonObject merge(JsonObject a, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            a.add(e.getKey(), e.getValue());
        }
        return a;
    }
}
