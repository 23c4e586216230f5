// A stand-in for the app's backend: login, system, profile, album and wallet endpoints, written from
// the app's callers (server.md 3.1, 3.2, 3.7). Payments stay unpaid unless StubServer.confirmPaid is called.
package stubserver;

import com.google.gson.JsonElement;
import java.nio.charset.StandardCharsets;
import java.util.*;
import stubserver.State.User;

import static stubserver.State.map;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.page;

/**
 * Registers the account-side endpoints on a StubServer, all reading and changing the one shared
 * State: handlers added with open serve sign-up and login, while those added with on read the
 * caller from r.me. A phone flow needs getSmsCode first, since smsRegister and bindPhone consume
 * the stored code. userLogin checks the md5 of uid, challn and uid, renews an expired challn with
 * error -11, and hands out a token. Recharge only records an unpaid order; paid credits it once
 * with agaric or VIP days, gives the inviter a tenth and pushes a message to the user. Failures
 * are thrown through fail.
 */
final class ApiAccount {
    private ApiAccount() { }

    static void register(final StubServer s) {
        final State st = s.st;

        // ---- login and system
        s.open("/system/getSmsCode", r -> {
            String phone = r.s("phone").trim();
            if (!phone.matches("1\\d{10}")) throw fail("请输入正确的手机号");
            String code = String.format("%06d", State.RND.nextInt(1000000));
            st.smsCodes.put(phone, code);
            System.out.println("stubserver: sms code " + code + " -> " + phone);
            return map();
        });
        s.open("/login/smsRegister", r -> {
            User u = byCode(st, r.s("phone").trim(), r.s("smsCode").trim());
            if (u == null) { u = st.newUser(); u.phone = r.s("phone").trim(); }
            return map("uid", String.valueOf(u.uid), "challn", u.challn);
        });
        s.open("/login/smartRegister", r -> {
            String token = r.s("token"); if (!token.startsWith("onekey-")) throw fail("一键登录失败");
            String phone = token.substring(7); // the one-key stand-in's token names the device's phone number
            User u = st.byPhone(phone); if (u == null) { u = st.newUser(); u.phone = phone; }
            return map("uid", String.valueOf(u.uid), "challn", u.challn);
        });
        s.open("/login/wechatRegister", r -> {
            String code = r.s("authcode"); if (code.isEmpty()) throw fail("微信授权失败");
            User u = null; for (User x : st.users.values()) if (code.equals(x.wx)) u = x;
            if (u == null) { u = st.newUser(); u.wx = code; u.infoStatus = 2; }
            return map("uid", String.valueOf(u.uid), "challn", u.challn);
        });
        s.open("/login/userLogin", r -> {
            User u = st.user(r.i("uid", 0));
            if (u == null || u.uid == State.SERVICE) throw fail("用户不存在");
            String expect = StubServer.md5((u.uid + u.challn + u.uid).getBytes(StandardCharsets.UTF_8));
            if (!expect.equalsIgnoreCase(r.s("authcode"))) throw fail("身份验证失败");
            if (u.challnExpiry < System.currentTimeMillis()) {
                u.challn = State.randomHex(16); u.challnExpiry = System.currentTimeMillis() + 30L * 86400_000;
                throw new StubServer.Fail(-11, "身份验证过期", map("challn", u.challn));
            }
            if (u.status == 0) throw fail("账号已禁用");
            if (u.token == null) { u.token = State.randomHex(32); st.tokens.put(u.uid, u.token); }
            if (!r.s("cityCode").isEmpty()) u.cityCode = r.s("cityCode");
            String oss = "http://localhost:" + s.storagePort();
            return map("token", u.token, "challn", u.challn, "userInfo", st.userJson(u, u),
                "sysConfig", map("usrOssBucket", "usr", "usrOssEndPoint", oss, "sysOssBucket", "sys", "sysOssEndPoint", oss,
                    "appOssBucket", "app", "appOssEndPoint", oss, "kmsgAddr", "localhost", "kmsgPort", s.kmsgPort()),
                "buildHaveNewVersion", "false", "needForceUpdate", "false", "lastVersionIndex", s.lastVersionIndex, "validVersionIndex", s.validVersionIndex,
                "lastVersionName", "v" + s.lastVersionIndex, "lastVersionTitle", "发现新版本", "lastVersionContent", "修复已知问题", "lastVersionUrl", s.lastVersionUrl);
        });
        s.on("/checkToken", r -> map());
        s.open("/demo", r -> map());
        s.on("/system/getOssToken", r -> map("accessKeyId", "STS." + r.me.uid, "accessKeySecret", State.randomHex(24),
            "securityToken", State.randomHex(40), "expiration", State.now() + 3600));
        s.on("/login/bindPhone", r -> {
            String phone = r.s("phone").trim();
            String code = st.smsCodes.get(phone);
            if (code == null || !code.equals(r.s("smsCode").trim())) throw fail("验证码错误");
            User other = st.byPhone(phone);
            if (other != null && other != r.me) throw fail("该手机号已绑定其他账号");
            st.smsCodes.remove(phone);
            r.me.phone = phone;
            r.me.infoStatus = complete(r.me) ? 3 : 0;
            return map("infoStatus", r.me.infoStatus);
        });
        s.on("/system/realNameAuth", r -> {
            if (r.s("realName").isEmpty() || r.s("idCard").length() < 15) throw fail("请填写正确的姓名和身份证号");
            r.me.realName = r.s("realName"); r.me.idCard = r.s("idCard").toUpperCase(Locale.ROOT); r.me.isRealName = 1;
            return map();
        });
        s.on("/system/homePage", r -> map("float", new ArrayList<Object>(), "popup", s.popups)); // popups: StubServer.publishPopup
        s.on("/user/feedback", r -> { st.feedback.add(new LinkedHashMap<String, Object>(r.p)); return map(); });
        s.on("/user/bindInviter", r -> {
            int inv = r.i("inviteUser", r.i("inviter", r.i("inviterId", 0)));
            if (st.user(inv) == null || inv == r.me.uid) throw fail("邀请人不存在");
            if (r.me.inviteUser == 0) r.me.inviteUser = inv;
            return map();
        });

        // ---- profile
        s.on("/user/setUserInfo", r -> {
            User u = r.me; Map<String, String> p = r.p;
            if (p.containsKey("nickName")) { String n = r.s("nickName").trim(); if (n.isEmpty() || n.length() > 16) throw fail("昵称不合法"); u.nickName = n; }
            if (p.containsKey("headUrl") && !r.s("headUrl").isEmpty()) u.headUrl = r.s("headUrl");
            if (p.containsKey("age")) u.age = r.i("age", u.age);
            if (p.containsKey("sex")) u.sex = r.i("sex", u.sex);
            if (p.containsKey("inviteUser")) { int inv = r.i("inviteUser", 0); if (inv != u.uid && st.user(inv) != null && u.inviteUser == 0) u.inviteUser = inv; }
            if (p.containsKey("videoPrice")) { int v = r.i("videoPrice", -1); if (v < 0) throw fail("价格不合法"); u.videoPrice = v; }
            if (p.containsKey("audioPrice")) u.audioPrice = r.i("audioPrice", u.audioPrice);
            if (p.containsKey("photoPrice")) u.photoPrice = r.i("photoPrice", u.photoPrice);
            if (p.containsKey("hobby")) { JsonElement h = r.json("hobby"); u.hobby.clear(); if (h.isJsonArray()) for (JsonElement e : h.getAsJsonArray()) u.hobby.add(e.getAsString()); }
            if (p.containsKey("character")) u.character = r.s("character");
            if (p.containsKey("figure")) u.figure = r.s("figure");
            if (p.containsKey("occupation")) u.occupation = r.s("occupation");
            if (p.containsKey("intention")) u.intention = r.s("intention");
            if (p.containsKey("province")) u.province = r.s("province");
            if (p.containsKey("city")) u.city = r.s("city");
            if (p.containsKey("height")) u.height = r.i("height", u.height);
            if (p.containsKey("signature")) u.signature = r.s("signature");
            if (p.containsKey("birthday")) u.birthday = r.s("birthday");
            if (p.containsKey("zodiac")) u.zodiac = r.s("zodiac");
            if (u.infoStatus != 2) u.infoStatus = complete(u) ? 3 : 1;
            return map("infoStatus", u.infoStatus);
        });
        s.on("/user/getUserInfo", r -> {
            int id = r.i("userId", r.me.uid);
            User u = st.user(id); if (u == null) throw fail("用户不存在");
            Map<String, Object> m = st.userJson(u, r.me);
            List<Map<String, Object>> gifts = st.giftList(st.giftsRecv, u.uid);
            int total = 0; for (Map<String, Object> g : gifts) total += (Integer) g.get("num");
            m.put("giftList", gifts); m.put("total_gifts", total);
            r.top.putAll(m);
            return m;
        });
        s.on("/user/getUserAlbum", r -> {
            int id = r.i("userId", r.me.uid); List<Object> l = new ArrayList<>();
            for (State.Photo p : st.photos) if (p.owner == id)
                l.add(map("id", p.id, "userId", p.owner, "photoUrl", p.name, "photoType", p.type, "status", p.status,
                    "charging", p.owner == r.me.uid || st.unlocks.contains(r.me.uid + ":" + p.id) ? 1 : 0, "photoPrice", st.user(p.owner).photoPrice));
            return l;
        });
        s.on("/mine/uploadImages", r -> {
            int type = r.i("type", 1); JsonElement im = r.json("images");
            if (!im.isJsonArray() || im.getAsJsonArray().size() == 0) throw fail("请选择图片");
            for (JsonElement e : im.getAsJsonArray()) { State.Photo p = new State.Photo(); p.id = st.id(); p.owner = r.me.uid; p.type = type == 2 ? 2 : 1; p.name = e.getAsString(); st.photos.add(p); }
            return map();
        });
        s.on("/user/albumDelete", r -> {
            int id = r.i("id", 0);
            for (Iterator<State.Photo> it = st.photos.iterator(); it.hasNext(); ) { State.Photo p = it.next(); if (p.id == id && p.owner == r.me.uid) { it.remove(); return map(); } }
            throw fail("照片不存在");
        });
        s.on("/user/privateAlbumCharging", r -> {
            State.Photo ph = null; for (State.Photo p : st.photos) if (p.id == r.i("id", 0)) ph = p;
            if (ph == null) throw fail("照片不存在");
            User owner = st.user(ph.owner);
            if (ph.owner == r.me.uid || st.unlocks.contains(r.me.uid + ":" + ph.id)) return map();
            if (!st.pay(r.me, owner.photoPrice, "查看私密照片")) throw fail("蘑菇不足，请充值");
            st.earn(owner, owner.photoPrice, "私密照片收益");
            st.unlocks.add(r.me.uid + ":" + ph.id);
            return map();
        });
        s.on("/user/getExtendConfig", r -> map("occupation", desct(State.OCCUPATION), "intention", desct(State.INTENTION),
            "figure", desct(State.FIGURE), "character", desct(State.CHARACTER)));
        s.on("/user/getHobbyConfig", r -> desct(State.HOBBIES));
        s.on("/user/getNickNameLIst", r -> {
            List<String> l = new ArrayList<>();
            while (l.size() < 6) { String n = State.NICK_A[State.RND.nextInt(State.NICK_A.length)] + State.NICK_B[State.RND.nextInt(State.NICK_B.length)]; if (!l.contains(n)) l.add(n); }
            return l;
        });
        s.on("/mine/home", r -> map("info", st.userJson(r.me, r.me), "content", "快来和我一起聊天吧，邀请码 " + r.me.uid));
        s.on("/mine/checkAuth", r -> map("isAuth", r.me.authLevel > 0 ? 1 : 2, "url", r.pageUrl("/page/auth?uid=" + r.me.uid)));
        s.html("/page/auth", r -> {
            User u = st.user(r.i("uid", 0)); if (u == null) return "<p>用户不存在</p>";
            return "<h1>认证信息</h1><p>" + StubServer.esc(u.nick()) + "（ID " + u.uid + "）</p><p>真人认证：" + (u.authLevel > 0 ? "已认证" : "未认证")
                + "</p><p>实名认证：" + (u.isRealName == 1 ? "已实名" : "未实名") + "</p>";
        });
        s.on("/mine/selfieAuth", r -> {
            if (r.s("photoUrl").isEmpty()) throw fail("请上传自拍照");
            r.me.selfie = r.s("photoUrl"); r.me.authLevel = Math.max(1, r.me.authLevel);
            return map();
        });
        s.on("/mine/setRefuse", r -> { r.me.isRefuse = r.i("type", 0) == 1 ? 1 : 0; return map("isRefuse", r.me.isRefuse); });

        // ---- wallet
        s.on("/mine/wallet", r -> map("wallet", wallet(st, r.me)));
        s.on("/mine/chargePaymentList", r -> {
            List<Object> l = new ArrayList<>();
            for (int[] c : State.CHARGES) l.add(map("id", c[0], "money", c[1], "agaric", c[2], "fileUrl", "charge_" + c[0], "detail", "charge_detail_" + c[0]));
            return map("payMode", payModes(), "chargeAmount", l, "content", "1元=10蘑菇，充值后可用于聊天、通话与送礼");
        });
        s.on("/user/vipPaymentList", r -> {
            List<Object> l = new ArrayList<>();
            for (int[] v : State.VIPS) l.add(map("id", v[0], "money", v[1], "days", v[2], "fileUrl", "vip_" + v[0], "detail", "vip_detail_" + v[0]));
            return map("payMode", payModes(), "chargeAmount", l, "content", "开通VIP享受专属标识与特权");
        });
        s.on("/mine/recharge", r -> {
            int pay = r.i("pay_id", 1), id = r.i("id", 0);
            State.Order o = new State.Order(); o.uid = r.me.uid; o.pkg = id;
            for (int[] c : State.CHARGES) if (c[0] == id) o.money = c[1];
            for (int[] v : State.VIPS) if (v[0] == id) { o.money = v[1]; o.vip = true; }
            if (o.money == 0) throw fail("充值套餐不存在");
            if (pay != 1 && pay != 2) throw fail("不支持的支付方式");
            o.id = "CZ" + System.currentTimeMillis() + st.id();
            st.orders.put(o.id, o);
            if (pay == 1) return map("payment", "app_id=stub&biz_content={\"out_trade_no\":\"" + o.id + "\",\"total_amount\":\"" + o.money
                + ".00\"}&method=alipay.trade.app.pay&out_trade_no=" + o.id);
            return map("payment", map("appid", "stub", "partnerid", "stub", "prepayid", o.id, "package", "Sign=WXPay",
                "noncestr", State.randomHex(16), "timestamp", String.valueOf(State.now()), "sign", State.randomHex(32)));
        });
        s.on("/mine/netSign", r -> {
            if (r.s("name").isEmpty() || r.s("idCard").isEmpty() || r.s("phone").isEmpty()) throw fail("请填写完整信息");
            r.me.isNetSign = "1"; r.me.signName = r.s("name"); if (r.me.realName.isEmpty()) r.me.realName = r.s("name");
            return map("isSign", 1, "url", r.pageUrl("/page/sign?uid=" + r.me.uid));
        });
        s.html("/page/sign", r -> {
            User u = st.user(r.i("uid", 0)); if (u == null || !"1".equals(u.isNetSign)) return "<p>没有该用户的签约</p>";
            return "<h1>电子签约</h1><p>签约人：" + StubServer.esc(u.signName) + "（用户ID " + u.uid + "）</p><p>《主播合作协议》已签署</p>";
        });
        s.on("/mine/accountList", r -> {
            List<Object> l = new ArrayList<>();
            for (State.Account a : accounts(st, r.me)) l.add(map("id", a.id, "type", a.type, "userName", a.userName, "account", a.account, "bankName", a.bankName, "branchName", a.branchName));
            return map("account", l);
        });
        s.on("/mine/addAccount", r -> {
            int type = r.i("type", 0);
            if (type == 0 && !"1".equals(r.me.isNetSign)) throw fail("请先完成网签");
            if (r.s("userName").isEmpty() || r.s("account").isEmpty()) throw fail("请填写完整信息");
            State.Account a = new State.Account(); a.id = st.id(); a.type = type == 1 ? 1 : 0; a.userName = r.s("userName"); a.account = r.s("account");
            a.bankName = r.s("bankName"); a.branchName = r.s("branchName");
            accounts(st, r.me).add(a);
            return map("id", a.id);
        });
        s.on("/mine/deleteAccount", r -> {
            if (!accounts(st, r.me).removeIf(a -> a.id == r.i("id", 0))) throw fail("账户不存在");
            return map();
        });
        s.on("/mine/withdraw", r -> {
            State.Account acc = null; for (State.Account a : accounts(st, r.me)) if (a.id == r.i("id", 0)) acc = a;
            if (acc == null) throw fail("请选择提现账户");
            int money = r.i("money", 0);
            if (money < 100 || money > 2000) throw fail("单次提现金额为100-2000元");
            if (r.me.diamond < money * 10) throw fail("可提现余额不足");
            r.me.diamond -= money * 10;
            st.bill(r.me, 3, "提现到" + (acc.type == 1 ? "银行卡" : "支付宝"), money * 10);
            State.Withdraw w = new State.Withdraw(); w.money = money; w.method = acc.type; w.time = State.now();
            List<State.Withdraw> l = st.withdraws.get(r.me.uid); if (l == null) st.withdraws.put(r.me.uid, l = new ArrayList<>()); l.add(0, w);
            return map();
        });
        s.on("/mine/getWithdrawDetail", r -> {
            List<Object> l = new ArrayList<>(); List<State.Withdraw> ws = st.withdraws.get(r.me.uid);
            if (ws != null) for (State.Withdraw w : ws) l.add(map("createTime", w.time, "money", String.valueOf(w.money), "drawMethod", w.method, "status", w.status));
            return page(l, r);
        });
        s.on("/mine/billDetailed", r -> {
            int type = r.i("type", 1); String dates = r.s("dates");
            List<Object> l = new ArrayList<>(); List<State.Bill> bs = st.bills.get(r.me.uid);
            if (bs != null) for (State.Bill b : bs)
                if (b.type == type && (dates.isEmpty() || State.day(b.time).equals(dates)))
                    l.add(map("explains", b.explains, "createTime", State.time(b.time), "diamond", String.valueOf(b.amount)));
            return page(l, r);
        });
    }

    /** Credits a paid order once: agaric for a recharge, VIP days for a VIP package. */
    static boolean paid(StubServer s, String orderId) {
        State.Order o = s.st.orders.get(orderId);
        if (o == null || o.paid) return false;
        o.paid = true;
        User u = s.st.user(o.uid);
        if (o.vip) { u.vip = 1; for (int[] v : State.VIPS) if (v[0] == o.pkg) u.vipEnd = Math.max(u.vipEnd, State.now()) + v[2] * 86400L; s.st.bill(u, 1, "开通VIP " + o.money + "元", 0); }
        else for (int[] c : State.CHARGES) if (c[0] == o.pkg) {
            u.agaric += c[2]; s.st.bill(u, 1, "充值" + c[1] + "元", c[2]);
            User inviter = s.st.user(u.inviteUser);
            if (inviter != null) s.st.earn(inviter, c[2] / 10, "邀请收益:" + u.uid);
            s.push(u.uid, s.message(105, "sys", String.valueOf(u.uid), map("code", 1, "cost", c[2])));
        }
        return true;
    }

    static Map<String, Object> wallet(State st, User u) {
        long dayStart = State.now() - State.now() % 86400, monthStart = State.now() - 30L * 86400;
        int today = 0, month = 0; List<State.Bill> bs = st.bills.get(u.uid);
        if (bs != null) for (State.Bill b : bs) if (b.earning) {
            if (b.time >= dayStart) today += b.amount; if (b.time >= monthStart) month += b.amount;
        }
        return map("balance", String.format(Locale.ROOT, "%.2f", u.diamond / 10.0), "diamond", String.valueOf(u.diamond),
            "agaric", u.agaric, "integral", u.integral, "isNetSign", u.isNetSign, "today", String.valueOf(today), "month", String.valueOf(month));
    }

    private static List<State.Account> accounts(State st, User u) {
        List<State.Account> l = st.accounts.get(u.uid); if (l == null) st.accounts.put(u.uid, l = new ArrayList<>()); return l;
    }
    private static List<Object> payModes() { return new ArrayList<Object>(Arrays.asList(map("pay_id", 1, "way", "支付宝"), map("pay_id", 2, "way", "微信"))); }
    private static List<Object> desct(String[] a) { List<Object> l = new ArrayList<>(); for (String s : a) l.add(map("desct", s)); return l; }
    private static boolean complete(User u) { return u.sex > 0 && u.age > 0 && !u.headUrl.isEmpty(); }

    private static User byCode(State st, String phone, String code) {
        String sent = st.smsCodes.get(phone);
        if (sent == null || !sent.equals(code)) throw fail("验证码错误");
        st.smsCodes.remove(phone);
        return st.byPhone(phone);
    }
}
