// A stand-in for the app's backend: discovery, follows and blocks, moments, invites and the points shop,
// written from the app's callers (server.md 3.3, 3.4, 3.7).
package stubserver;

import java.util.*;
import stubserver.State.User;

import static stubserver.State.map;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.page;

final class ApiSocial {
    private ApiSocial() { }

    static void register(final StubServer s) {
        final State st = s.st;

        // ---- discovery
        s.on("/user/indexNearby", r -> {
            List<Object> l = new ArrayList<>();
            for (User u : visible(st, r.me)) if (u.cityCode.equals(r.me.cityCode) && (r.me.sex == 0 || u.sex != r.me.sex)) l.add(st.userJson(u, r.me));
            return page(l, r);
        });
        StubServer.H screen = r -> {
            int id = r.i("userId", 0);
            if (id > 0) {
                User u = st.user(id); List<Object> l = new ArrayList<>();
                if (u != null && r.page() == 1 && visible(st, r.me).contains(u)) l.add(st.userJson(u, r.me));
                return l;
            }
            int sex = r.i("sex", 0); String city = r.s("cityCode"); int[] age = ages(r.s("age"));
            List<Object> l = new ArrayList<>();
            for (User u : visible(st, r.me))
                if ((sex == 0 || u.sex == sex) && (city.isEmpty() || city.equals(u.cityCode)) && u.age >= age[0] && u.age <= age[1]) l.add(st.userJson(u, r.me));
            return page(l, r);
        };
        s.on("/user/screen", screen);
        s.on("/Friends/screenUser", screen);
        s.on("/Friends/getFriends", r -> {
            int category = r.i("category", 0), sex = r.i("sex", 0); String city = r.s("cityCode");
            List<User> us = new ArrayList<>();
            for (User u : withMe(st, r.me)) if ((sex == 0 || u.sex == sex) && (city.isEmpty() || city.equals(u.cityCode))) us.add(u);
            if (category == 1) us.sort((a, b) -> st.fans(b.uid) - st.fans(a.uid));
            else if (category == 2) us.sort((a, b) -> status(s, a) - status(s, b));
            else us.sort((a, b) -> b.authLevel + b.vip - a.authLevel - a.vip);
            List<Object> l = new ArrayList<>();
            for (User u : us) {
                if (l.size() >= 50) break;
                l.add(map("uid", u.uid, "userId", u.uid, "nickname", u.nick(), "nickName", u.nick(), "sex", u.sex, "headUrl", u.headUrl,
                    "cityCode", u.cityCode, "status", status(s, u), "recommend", l.size() + 1, "is_vip", u.vip, "authLevel", u.authLevel, "age", u.age));
            }
            if (l.isEmpty()) throw new StubServer.Fail(-11, "暂无更多用户", new ArrayList<Object>());
            return l;
        });
        s.on("/Friends/getBanner", r -> Arrays.asList(map("pictureUrl", "banner_1", "bannerUrl", r.pageUrl("/page/banner?id=1")), map("pictureUrl", "banner_2", "bannerUrl", r.pageUrl("/page/banner?id=2"))));
        s.html("/page/banner", r -> r.i("id", 1) == 2 ? "<h1>邀请有礼</h1><p>好友填写你的邀请码注册，每次充值你都得到其所充蘑菇十分之一的钻石。</p>"
            : "<h1>充值瓜分钻石</h1><p>每日充值满30元即可参与瓜分，活动期间每人限领一次。</p>");
        s.on("/Friends/searchUser", r -> {
            List<Object> l = new ArrayList<>(); String q = r.s("searchId").trim();
            for (User u : withMe(st, r.me))
                if (String.valueOf(u.uid).equals(q) || (!q.isEmpty() && u.nick().contains(q))) {
                    Map<String, Object> m = st.userJson(u, r.me); m.put("searchId", u.uid); l.add(m);
                }
            return l;
        });
        s.on("/Friends/concernUser", r -> {
            User u = st.user(r.i("followId", 0)); if (u == null || u == r.me) throw fail("用户不存在");
            if (r.i("status", 1) == 1) {
                st.set(st.follows, r.me.uid).add(u.uid);
                s.push(u.uid, s.message(102, "sys", String.valueOf(u.uid), map("content", r.me.nick() + " 关注了你")));
                r.top.put("hint", "关注成功");
            } else st.set(st.follows, r.me.uid).remove(u.uid);
            return map("status", st.follows(r.me.uid, u.uid) ? 1 : 0);
        });
        s.on("/user/blackUser", r -> {
            User u = st.user(r.i("blackUser", 0)); if (u == null || u == r.me) throw fail("用户不存在");
            if (r.i("type", 1) == 1) { st.set(st.blacks, r.me.uid).add(u.uid); st.set(st.follows, r.me.uid).remove(u.uid); }
            else st.set(st.blacks, r.me.uid).remove(u.uid);
            return map("isBlack", st.blocked(r.me.uid, u.uid) ? 1 : 0);
        });
        s.on("/mine/concernFansList", r -> {
            List<Object> l = new ArrayList<>();
            if (r.i("type", 1) == 1) for (int id : st.set(st.follows, r.me.uid)) l.add(relation(st, st.user(id), r.me));
            else for (User u : st.users.values()) if (st.follows(u.uid, r.me.uid)) l.add(relation(st, u, r.me));
            return page(l, r);
        });
        s.on("/mine/blackList", r -> {
            List<Object> l = new ArrayList<>();
            for (int id : st.set(st.blacks, r.me.uid)) l.add(relation(st, st.user(id), r.me));
            return page(l, r);
        });

        // ---- moments
        s.on("/moment/allList", r -> moments(st, r, m -> true));
        s.on("/moment/nearbyList", r -> moments(st, r, m -> st.user(m.uid).cityCode.equals(r.me.cityCode)));
        s.on("/moment/concernList", r -> moments(st, r, m -> st.follows(r.me.uid, m.uid)));
        s.on("/mine/momentList", r -> moments(st, r, m -> m.uid == r.me.uid));
        s.on("/user/getUserMoment", r -> { int id = r.i("userId", r.me.uid); return moments(st, r, m -> m.uid == id); });
        s.on("/moment/publish", r -> {
            String content = r.s("content").trim(), pics = r.s("pictureUrl").trim();
            if (content.isEmpty() && pics.isEmpty()) throw fail("请输入内容");
            State.Moment m = new State.Moment(); m.mid = st.id(); m.uid = r.me.uid; m.content = content; m.pictureUrl = pics; m.time = State.now(); m.cost = 10;
            st.moments.add(0, m);
            st.points(r.me, 5, "发布动态");
            r.top.put("hint", "发布成功");
            return map("mid", m.mid);
        });
        s.on("/moment/praise", r -> {
            State.Moment m = moment(st, r.i("momentId", 0));
            if (!m.praises.add(r.me.uid)) throw fail("已经点过赞了");
            return map("praises", m.praises.size(), "likes", 1);
        });
        s.on("/moment/reward", r -> {
            State.Moment m = moment(st, r.i("momentId", 0));
            int cost = r.i("cost", m.cost);
            if (cost <= 0) throw fail("打赏金额不正确");
            if (m.uid == r.me.uid) throw fail("不能打赏自己");
            if (!st.pay(r.me, cost, "打赏动态")) throw fail("蘑菇不足，请充值");
            st.earn(st.user(m.uid), cost, "动态打赏收益");
            m.rewards.add(0, new long[]{r.me.uid, cost, State.now()});
            return map("incomes", m.rewards.size(), "agaric", r.me.agaric);
        });
        s.on("/moment/rewardDetail", r -> {
            State.Moment m = moment(st, r.i("momentId", 0)); List<Object> l = new ArrayList<>();
            for (long[] w : m.rewards) { User u = st.user((int) w[0]); l.add(map("uid", u.uid, "nickname", u.nick(), "headUrl", u.headUrl, "createTime", State.time(w[2]), "cost", w[1])); }
            return page(l, r);
        });
        s.on("/moment/delete", r -> {
            State.Moment m = moment(st, r.i("momentId", 0));
            if (m.uid != r.me.uid) throw fail("只能删除自己的动态");
            st.moments.remove(m);
            return map();
        });

        // ---- invites, gift wall, points shop, carve-up
        s.on("/mine/getInviteDetail", r -> {
            List<Object> l = new ArrayList<>(); int total = 0;
            for (User u : st.users.values()) if (u.inviteUser == r.me.uid) {
                int cost = 0; List<State.Bill> bs = st.bills.get(r.me.uid);
                if (bs != null) for (State.Bill b : bs) if (b.explains.equals("邀请收益:" + u.uid)) cost += b.amount;
                total += cost;
                l.add(map("uid", u.uid, "headUrl", u.headUrl, "nickname", u.nick(), "times", State.time(u.createTime), "cost", cost));
            }
            List<Object> p = page(l, r);
            return map("total_num", l.size(), "total_diamond", total, "Invite", p, "invite", p);
        });
        s.on("/mine/getGiftWall", r -> map("recvGift", st.giftList(st.giftsRecv, r.me.uid), "sendGift", st.giftList(st.giftsSent, r.me.uid)));
        s.on("/user/integralConfig", r -> {
            List<Object> l = new ArrayList<>();
            for (Object[] g : State.SHOP) l.add(map("integral_id", g[0], "content", g[1], "price", g[2], "pictureUrl", "goods_" + g[0]));
            return map("integralConfig", page(l, r), "integral", r.me.integral);
        });
        s.on("/user/integralDetail", r -> {
            List<Object> l = new ArrayList<>(); List<Object[]> log = st.pointsLog.get(r.me.uid);
            if (log != null) for (Object[] e : log) if ((Integer) e[1] > 0) l.add(map("text", e[0], "integral", e[1], "createTime", State.time((Long) e[2])));
            return map("integralDetail", page(l, r));
        });
        s.on("/user/exchangeRecord", r -> {
            List<Object> l = new ArrayList<>(); List<Object[]> ex = st.exchanges.get(r.me.uid);
            if (ex != null) for (Object[] e : ex) { Object[] g = shop((Integer) e[0]); l.add(map("integral", g[2], "content", g[1], "num", e[1], "pictureUrl", "goods_" + g[0], "createTime", State.time((Long) e[2]))); }
            return map("integralExchange", page(l, r));
        });
        s.on("/user/goodsExchange", r -> {
            Object[] g = shop(r.i("integral_id", 0)); if (g == null) throw fail("商品不存在");
            if (r.s("name").isEmpty() || r.s("phone").isEmpty() || r.s("address").isEmpty()) throw fail("请填写收货信息");
            int price = (Integer) g[2];
            if (r.me.integral < price) throw fail("积分不足");
            st.points(r.me, -price, "兑换" + g[1]);
            List<Object[]> ex = st.exchanges.get(r.me.uid); if (ex == null) st.exchanges.put(r.me.uid, ex = new ArrayList<>());
            ex.add(0, new Object[]{g[0], 1, State.now()});
            return map("integral", r.me.integral);
        });
        s.on("/user/carveUpDetails", r -> map("num", st.carveUpClaimed.size(), "black", "每日充值满30元即可参与瓜分", "white", "活动期间每人限领一次",
            "text", "即将开始", "is_satisfy", satisfied(st, r.me) ? 1 : 2, "sex", r.me.sex, "type", 1, "category", 1));
        s.on("/user/clickCarveUp", r -> {
            if (st.carveUpClaimed.contains(r.me.uid)) throw fail("您已参与过本次瓜分");
            if (!satisfied(st, r.me)) throw fail("未满足参与条件");
            st.carveUpClaimed.add(r.me.uid);
            int share = 10 + State.RND.nextInt(91);
            st.earn(r.me, share, "瓜分钻石收益");
            r.top.put("hint", "恭喜获得" + share + "钻石");
            return map("diamond", share);
        });
    }

    /** Users another user may see: complete profiles, enabled, not the viewer, no block either way. */
    static List<User> visible(State st, User me) {
        List<User> l = new ArrayList<>();
        for (User u : st.users.values())
            if (u != me && u.uid != State.SERVICE && u.status != 0 && u.infoStatus == 3 && !st.blocked(me.uid, u.uid) && !st.blocked(u.uid, me.uid)) l.add(u);
        return l;
    }

    /** The rankings and the search hold the caller too (the app opens one's own entry in the profile editor). */
    static List<User> withMe(State st, User me) { List<User> l = visible(st, me); l.add(0, me); return l; }

    /** Presence: 0 online, 1 quiet (refuses calls), 2 busy (in a call), 3 offline. */
    static int status(StubServer s, User u) { return !s.online(u.uid) ? 3 : u.busySsid != null ? 2 : u.isRefuse == 1 ? 1 : 0; }

    private static int[] ages(String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(a);
        int lo = 0, hi = 200;
        if (m.find()) lo = Integer.parseInt(m.group());
        if (m.find()) hi = Integer.parseInt(m.group()); else if (a.contains("以上") || a.contains("+")) hi = 200; else if (lo > 0) hi = lo;
        return new int[]{lo, hi};
    }

    private static Map<String, Object> relation(State st, User u, User me) {
        return map("uid", u.uid, "userId", u.uid, "nickName", u.nick(), "nickname", u.nick(), "sex", u.sex, "headUrl", u.headUrl,
            "isConcern", st.follows(me.uid, u.uid) ? 1 : 0, "is_vip", u.vip, "age", u.age);
    }

    interface P { boolean test(State.Moment m); }
    private static List<Object> moments(State st, StubServer.Req r, P filter) {
        List<Object> l = new ArrayList<>();
        for (State.Moment m : st.moments) {
            User u = st.user(m.uid);
            if (!filter.test(m) || st.blocked(r.me.uid, m.uid) || st.blocked(m.uid, r.me.uid)) continue;
            l.add(map("mid", m.mid, "uid", u.uid, "nickname", u.nick(), "headUrl", u.headUrl, "sex", u.sex, "is_fans", st.follows(r.me.uid, u.uid) ? 1 : 0,
                "is_vip", u.vip, "authLevel", u.authLevel, "content", m.content, "pictureUrl", m.pictureUrl, "type", 1,
                "createTime", State.time(m.time), "praises", m.praises.size(), "likes", m.praises.contains(r.me.uid) ? 1 : 0,
                "incomes", m.rewards.size(), "cost", m.cost, "videoPrice", u.videoPrice));
        }
        return page(l, r);
    }

    private static State.Moment moment(State st, int id) {
        for (State.Moment m : st.moments) if (m.mid == id) return m;
        throw fail("动态不存在");
    }
    private static Object[] shop(int id) { for (Object[] g : State.SHOP) if ((Integer) g[0] == id) return g; return null; }
    private static boolean satisfied(State st, User u) {
        for (State.Order o : st.orders.values()) if (o.uid == u.uid && o.paid && o.money >= 30) return true;
        return false;
    }
}
