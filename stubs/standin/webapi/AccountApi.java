/*
 * Stand-in for the app's own web API server (not the maker's server): accounts and sign-in, verification codes,
 * user info and avatar, bound e-mail/phone and third-party sign-ins, region code and time zone.
 * Answers follow the app's readers: LoginResultBean and SleepUtil.CommonLoginMethod / ThirdLogin (sign-in data),
 * VerificationCodeResultBean, RegisterResultBean, CheckUserExistResultBean / ResultAccountExist, JsonParser.parseUserInfo.
 * Error statuses the app checks: 2003 unknown account, 2017 wrong password, 2009 account already registered;
 * a wrong or expired verification code answers 2011, a missing session 2001.
 */
package standin.webapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.webapi.WebApiServer.Answer;
import standin.webapi.WebApiServer.Request;

import static standin.webapi.WebApiServer.ERR_ACCOUNT_USED;
import static standin.webapi.WebApiServer.ERR_CODE;
import static standin.webapi.WebApiServer.ERR_NO_ACCOUNT;
import static standin.webapi.WebApiServer.ERR_PARAM;
import static standin.webapi.WebApiServer.ERR_PASSWORD;
import static standin.webapi.WebApiServer.OPEN;
import static standin.webapi.WebApiServer.SIGNED_IN;
import static standin.webapi.WebApiServer.WRITES;
import static standin.webapi.WebApiServer.obj;

final class AccountApi {

    /** Account types of the requests: 1 e-mail, 2 phone */
    private static final String TYPE_EMAIL = "1";

    private final WebApiServer server;
    private final Store store;
    private final Content content;

    AccountApi(WebApiServer server, Store store, Content content) {
        this.server = server;
        this.store = store;
        this.content = content;
    }

    void register() {
        server.on("/pro/account/code/send", OPEN | WRITES, this::sendCode);
        server.on("/pro/account/code/check", OPEN, this::checkCode);
        server.on("/pro/account/exist", OPEN, this::exist);
        server.on("/pro/account/register", OPEN | WRITES, this::registerAccount);
        server.on("/pro/account/login", OPEN | WRITES, this::login);
        server.on("/pro/account/third/login", OPEN | WRITES, this::thirdLogin);
        server.on("/pro/account/password/reset", OPEN | WRITES, this::resetPassword);
        server.on("/pro/account/bind/step1", SIGNED_IN | WRITES, this::bindStep1);
        server.on("/pro/account/bind/step2", SIGNED_IN | WRITES, this::bindStep2);
        server.on("/pro/account/unbind", SIGNED_IN | WRITES, this::unbindAccount);
        server.on("/pro/account/third/bind", SIGNED_IN | WRITES, this::thirdBind);
        server.on("/pro/account/third/unbind", SIGNED_IN | WRITES, this::thirdUnbind);
        server.on("/pro/account/user/edit", SIGNED_IN | WRITES, this::editUser);
        server.on("/pro/account/user/ext/info", SIGNED_IN, this::extInfo);
        server.on("/pro/account/user/ext/edit", SIGNED_IN | WRITES, this::editExt);
        server.on("/pro/account/avatar/upload", SIGNED_IN | WRITES, this::uploadAvatar);
        server.on("/pro/account/country/info", OPEN, this::countryInfo);
        server.on("/pro/account/country/update", SIGNED_IN | WRITES, this::countryUpdate);
        server.on("/pro/account/timezone", SIGNED_IN | WRITES, this::timezone);
        server.onPrefix("/file/photo/", OPEN, this::photo);
    }

    /* ---------------- codes, registration, sign-in ---------------- */

    private Answer sendCode(Request r) {
        String username = r.param("username");
        if (username.length() == 0) {
            return Answer.error(ERR_PARAM, "username missing");
        }
        send(username);
        return Answer.ok();
    }

    /** Sends a code the way a gateway would: on the console, kept for checking; never in the answer */
    private void send(String username) {
        String code = store.newCode(username);
        boolean mail = username.contains("@");
        System.out.println("[webapi " + (mail ? "mail" : "SMS") + "] verification code for " + username.trim() + ": " + code);
    }

    private Answer checkCode(Request r) {
        if (!store.codeValid(r.param("username"), r.param("code"))) {
            return Answer.error(ERR_CODE, "wrong or expired verification code");
        }
        return Answer.ok();
    }

    private Answer exist(Request r) {
        boolean exist = store.findAccount(r.param("username")) != null;
        return Answer.ok(obj("exist", exist));
    }

    private Answer registerAccount(Request r) {
        String username = r.param("username");
        String password = r.param("password");
        boolean email = TYPE_EMAIL.equals(r.param("type")) || username.contains("@");
        if (username.length() == 0 || (email && !username.contains("@"))) {
            return Answer.error(ERR_PARAM, "username missing");
        }
        if (password.length() < 6) {
            return Answer.error(ERR_PARAM, "password too short");
        }
        if (store.findAccount(username) != null) {
            return Answer.error(ERR_ACCOUNT_USED, "account already registered");
        }
        if (!email || r.has("code")) {
            if (!store.codeValid(username, r.param("code"))) {
                return Answer.error(ERR_CODE, "wrong or expired verification code");
            }
            store.useCode(username);
        }
        Store.Account a = newAccount();
        if (email) {
            a.email = username.trim();
        } else {
            a.mobile = Store.bareMobile(username);
            a.mobileStatus = 1;
        }
        a.password = password;
        return signIn(r, a, false);
    }

    private Answer login(Request r) {
        Store.Account a = store.findAccount(r.param("username"));
        if (a == null) {
            return Answer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        if (!a.password.equals(r.param("password"))) {
            return Answer.error(ERR_PASSWORD, "wrong password");
        }
        return signIn(r, a, false);
    }

    private Answer thirdLogin(Request r) {
        String uid = r.param("uid");
        int platform = r.intParam("thirdPlatform", 0);
        if (uid.length() == 0 || platform == 0) {
            return Answer.error(ERR_PARAM, "uid or thirdPlatform missing");
        }
        Store.Account a = store.findByPlatform(platform, uid);
        boolean first = a == null;
        if (first) {
            a = newAccount();
            a.nickname = r.param("nickname");
            a.platforms.add(platform(r, platform, uid));
        }
        return signIn(r, a, first);
    }

    /** A new account with the settings of account_defaults.json */
    private Store.Account newAccount() {
        Store.Account a = store.newAccount();
        JsonElement ext = content.json("account_defaults.json").get("userExt");
        if (ext != null && ext.isJsonObject()) {
            a.ext = ext.getAsJsonObject().deepCopy();
        }
        return a;
    }

    /** Opens a session (cookie JSESSIONID) and answers the sign-in data */
    private Answer signIn(Request r, Store.Account a, boolean firstLogin) {
        String sid = store.newSession(a);
        r.user = a;
        JsonObject data = signInData(r, a, r.intParam("newestMsgId", 0));
        data.addProperty("firstLogin", firstLogin);
        return Answer.ok(data).withCookie("JSESSIONID=" + sid + "; Path=/; HttpOnly");
    }

    private JsonObject signInData(Request r, Store.Account a, int newestMsgId) {
        JsonObject system = new JsonObject();
        for (Map.Entry<String, JsonElement> e : content.json("system.json").entrySet()) {
            if (!e.getKey().startsWith("_")) {
                system.add(e.getKey(), e.getValue());
            }
        }
        system.addProperty("deviceListVersion", WebApiServer.str(content.json("device_categories.json"), "version"));
        system.addProperty("describe", WebApiServer.str(content.json("descriptions.json"), "version"));
        system.addProperty("adviceCommentVersion", WebApiServer.str(content.json("advice.json"), "version"));

        JsonArray platforms = new JsonArray();
        for (Store.Platform p : a.platforms) {
            platforms.add(platformJson(a, p));
        }
        JsonArray types = new JsonArray();
        for (Store.Binding b : store.bindingsOf(a.userId)) {
            types.add(b.deviceType);
        }
        int unread = 0;
        for (JsonObject m : store.messages) {
            if (WebApiServer.num(m, "userId") == a.userId && WebApiServer.num(m, "id") > newestMsgId) {
                unread++;
            }
        }
        JsonObject data = obj(
                "user", userJson(r, a, null),
                "userExt", a.ext.deepCopy(),
                "system", system,
                "serverInfo", obj("api", r.baseUrl),
                "friends", SocialApi.usersJson(r, store, store.friendsOf(a), a),
                "thirdPlatform", platforms,
                "unReadMessage", unread,
                "unReadFriendRequest", store.requestsOf(a).size(),
                "logFlag", "true", // the app uploads its statistics logs while this switch is on
                "deviceVersions", DeviceApi.versions(r, content, types),
                "deviceCategory", r.absolute(content.array("device_categories.json", "deviceCategory")));
        return data;
    }

    /** A user as JsonParser.parseUserInfo and the Gson User bean read it; remarkName is the viewer's name for them */
    static JsonObject userJson(Request r, Store.Account a, Store.Account viewer) {
        String remark = viewer == null ? null : viewer.remarkNames.get(a.userId);
        return obj("userId", a.userId,
                "email", a.email,
                "emailStatus", a.emailStatus,
                "nickname", a.nickname,
                "remarkName", remark == null ? "" : remark,
                "gender", a.gender,
                "height", a.height,
                "weight", a.weight,
                "birthday", a.birthday,
                "mobile", a.mobile,
                "mobileStatus", a.mobileStatus,
                "avatar", a.avatar.length() == 0 ? "" : r.absolute("/file/photo/" + a.avatar));
    }

    private static JsonObject platformJson(Store.Account a, Store.Platform p) {
        return obj("account", p.uid, "createTime", p.createTime, "nickname", p.nickname, "otherInfo", p.otherInfo,
                "platform", p.platform, "uid", p.uid, "userId", a.userId);
    }

    private static Store.Platform platform(Request r, int platform, String uid) {
        Store.Platform p = new Store.Platform();
        p.platform = platform;
        p.uid = uid;
        p.nickname = r.param("nickname");
        p.otherInfo = r.param("otherInfo");
        p.createTime = Store.now();
        return p;
    }

    /* ---------------- passwords and bound accounts ---------------- */

    /**
     * Two forms: with username and code a forgotten password is set anew; signed in with password, newPassword and
     * newPassword2 the password is changed
     */
    private Answer resetPassword(Request r) {
        if (r.has("newPassword")) {
            if (r.user == null) {
                return Answer.error(WebApiServer.ERR_NOT_SIGNED_IN, "not signed in");
            }
            if (!r.user.password.equals(r.param("password"))) {
                return Answer.error(ERR_PASSWORD, "wrong password");
            }
            String p = r.param("newPassword");
            if (p.length() < 6 || (r.has("newPassword2") && !p.equals(r.param("newPassword2")))) {
                return Answer.error(ERR_PARAM, "new password too short or not repeated");
            }
            r.user.password = p;
            return Answer.ok();
        }
        String username = r.param("username");
        Store.Account a = store.findAccount(username);
        if (a == null) {
            return Answer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        if (!store.codeValid(username, r.param("code"))) {
            return Answer.error(ERR_CODE, "wrong or expired verification code");
        }
        String p = r.param("password");
        if (p.length() < 6) {
            return Answer.error(ERR_PARAM, "password too short");
        }
        store.useCode(username);
        a.password = p;
        return Answer.ok();
    }

    private Answer bindStep1(Request r) {
        String username = r.param("username");
        if (username.length() == 0) {
            return Answer.error(ERR_PARAM, "username missing");
        }
        Store.Account other = store.findAccount(username);
        if (other != null && other != r.user) {
            return Answer.error(ERR_ACCOUNT_USED, "account already registered");
        }
        send(username);
        return Answer.ok();
    }

    private Answer bindStep2(Request r) {
        String username = r.param("username");
        Store.Account other = store.findAccount(username);
        if (other != null && other != r.user) {
            return Answer.error(ERR_ACCOUNT_USED, "account already registered");
        }
        if (!store.codeValid(username, r.param("code"))) {
            return Answer.error(ERR_CODE, "wrong or expired verification code");
        }
        if (r.has("password") && r.param("password").length() < 6) {
            return Answer.error(ERR_PARAM, "password too short");
        }
        store.useCode(username);
        if (username.contains("@")) {
            r.user.email = username.trim();
            r.user.emailStatus = 1;
        } else {
            r.user.mobile = Store.bareMobile(username);
            r.user.mobileStatus = 1;
        }
        if (r.has("password")) {
            r.user.password = r.param("password");
        }
        return Answer.ok();
    }

    private Answer unbindAccount(Request r) {
        if (TYPE_EMAIL.equals(r.param("type"))) {
            r.user.email = "";
            r.user.emailStatus = 0;
        } else {
            r.user.mobile = "";
            r.user.mobileStatus = 0;
        }
        return Answer.ok();
    }

    private Answer thirdBind(Request r) {
        String uid = r.param("uid");
        int platform = r.intParam("thirdPlatform", 0);
        if (uid.length() == 0 || platform == 0) {
            return Answer.error(ERR_PARAM, "uid or thirdPlatform missing");
        }
        Store.Account other = store.findByPlatform(platform, uid);
        if (other != null && other != r.user) {
            return Answer.error(ERR_ACCOUNT_USED, "this account is bound to another user");
        }
        if (other == null) {
            r.user.platforms.add(platform(r, platform, uid));
        }
        return Answer.ok();
    }

    private Answer thirdUnbind(Request r) {
        int platform = r.intParam("thirdPlatform", 0);
        String uid = r.param("uid");
        for (int i = r.user.platforms.size() - 1; i >= 0; i--) {
            Store.Platform p = r.user.platforms.get(i);
            if (p.platform == platform && (uid.length() == 0 || uid.equals(p.uid))) {
                r.user.platforms.remove(i);
            }
        }
        return Answer.ok();
    }

    /* ---------------- profile ---------------- */

    private Answer editUser(Request r) {
        Store.Account a = r.user;
        if (r.params.containsKey("nickname")) {
            a.nickname = r.param("nickname");
        }
        if (r.has("gender")) {
            a.gender = r.intParam("gender", a.gender);
        }
        if (r.params.containsKey("birthday")) {
            a.birthday = r.param("birthday");
        }
        if (r.has("height")) {
            a.height = r.intParam("height", a.height);
        }
        if (r.has("weight")) {
            a.weight = r.intParam("weight", a.weight);
        }
        return Answer.ok(userJson(r, a, null));
    }

    private Answer extInfo(Request r) {
        JsonObject ext = r.user.ext.deepCopy();
        String wifi = null;
        for (Store.Binding b : store.bindingsOf(r.user.userId)) {
            if (b.wifiName.length() > 0) {
                wifi = b.wifiName;
            }
        }
        if (wifi != null) {
            ext.addProperty("wifiName", wifi);
        }
        return Answer.ok(ext);
    }

    private Answer editExt(Request r) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!"sid".equals(e.getKey())) {
                r.user.ext.add(e.getKey(), "sleepTime".equals(e.getKey()) || "wakeupTime".equals(e.getKey())
                        ? new com.google.gson.JsonPrimitive(e.getValue()) : WebApiServer.paramValue(e.getValue()));
            }
        }
        return Answer.ok();
    }

    private Answer uploadAvatar(Request r) {
        if (r.files.isEmpty()) {
            return Answer.error(ERR_PARAM, "file missing");
        }
        String field = r.files.containsKey("file") ? "file" : r.files.keySet().iterator().next();
        byte[] data = r.files.get(field);
        String original = r.fileNames.get(field);
        String ext = original != null && original.lastIndexOf('.') > 0 ? original.substring(original.lastIndexOf('.')).toLowerCase() : ".jpg";
        if (!ext.matches("\\.[a-z0-9]{1,5}")) {
            ext = ".jpg";
        }
        String name = r.user.userId + "_" + System.currentTimeMillis() + ext;
        if (r.user.avatar.length() > 0) {
            store.photos.remove(r.user.avatar);
        }
        store.photos.put(name, Base64.getEncoder().encodeToString(data));
        r.user.avatar = name;
        return Answer.ok(obj("filePath", r.absolute("/file/photo/" + name)));
    }

    private Answer photo(Request r) {
        String name = r.path.substring("/file/photo/".length());
        String b64 = store.photos.get(name);
        if (b64 == null) {
            return Answer.notFound(r.path);
        }
        return Answer.bytes(Base64.getDecoder().decode(b64), Content.contentType(name));
    }

    /* ---------------- region and time zone ---------------- */

    private Answer countryInfo(Request r) {
        String username = r.param("username");
        Store.Account a = store.findAccount(username);
        if (a == null) {
            for (int p : new int[]{100, 103, 105}) {
                if (a == null) {
                    a = store.findByPlatform(p, username);
                }
            }
        }
        if (a == null) {
            return Answer.error(ERR_NO_ACCOUNT, "account does not exist");
        }
        JsonObject data = new JsonObject();
        if (a.countryCode != null) {
            data.addProperty("countryCode", a.countryCode);
        }
        return Answer.ok(data);
    }

    /** Sets the account's region: the countryCode sent, else the server's default region */
    private Answer countryUpdate(Request r) {
        JsonObject countries = content.json("countries.json");
        String code = r.param("countryCode").toUpperCase();
        List<String> codes = new java.util.ArrayList<>();
        for (JsonElement e : content.array("countries.json", "codes")) {
            codes.add(e.getAsString());
        }
        if (code.length() > 0 && !codes.contains(code)) {
            return Answer.error(ERR_PARAM, "unknown region " + code);
        }
        if (code.length() == 0) {
            code = WebApiServer.str(countries, "default");
        }
        r.user.countryCode = code;
        return Answer.ok(obj("countryCode", code));
    }

    private Answer timezone(Request r) {
        JsonObject t = obj("time", Store.now());
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            t.addProperty(e.getKey(), e.getValue());
        }
        store.data(r.user.userId).timezones.add(t);
        return Answer.ok();
    }
}
