// A stand-in for the app's backend: private messages, gifts, red envelopes, calls and chat rooms, written
// from the app's callers (server.md 3.5, 3.6, 3.8, 4.2, 6). Deliveries go through KmsgRelay.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.*;
import stubserver.State.User;

import static stubserver.State.map;
import static stubserver.StubServer.fail;

final class ApiLive {
    private ApiLive() { }

    static void register(final StubServer s) {
        final State st = s.st;

        // ---- private messages, gifts, red envelopes
        s.on("/Messages/chatMessages", r -> {
            JsonObject info = info(r);
            User to = st.user(r.i("to", intOf(info, "to")));
            if (to == null || to == r.me) throw fail("用户不存在");
            if (st.blocked(to.uid, r.me.uid)) throw fail("对方已将你拉黑，无法发送消息");
            info.addProperty("to", String.valueOf(to.uid));
            int cost = charge(s, r.me, info, to);
            if (intOf(info, "type") == 205) {
                State.Envelope e = new State.Envelope(); e.msgId = str(info, "id"); e.from = r.me.uid; e.to = to.uid; e.cost = cost; e.updateTime = State.now();
                st.envelopes.put(e.msgId, e);
            }
            store(st, info);
            s.push(to.uid, info);
            return map("cost", cost);
        });
        s.on("/Messages/getChatUpMessage", r -> Arrays.asList(State.CHAT_UP));
        s.on("/Messages/getGifts", r -> {
            List<Object> l = new ArrayList<>();
            for (Object[] g : State.GIFTS) l.add(map("id", g[0], "name", g[1], "price", g[2], "type", g[3]));
            return map("gift", l);
        });
        s.on("/Messages/takeRedEnvelope", r -> {
            State.Envelope e = envelope(st, r.s("msgId"));
            if (e.to != r.me.uid) throw fail("只有接收者可以领取红包");
            if (e.status == 2) throw fail("红包已领取");
            if (e.status == 3) throw fail("红包已过期退回");
            e.status = 2; e.updateTime = State.now();
            st.earn(r.me, e.cost, "收到红包");
            return map("cost", e.cost, "status", 2, "updateTime", e.updateTime);
        });
        s.on("/Messages/checkRedEnvelope", r -> {
            State.Envelope e = envelope(st, r.s("msgId"));
            if (e.from != r.me.uid && e.to != r.me.uid) throw fail("无权查看该红包");
            User taker = st.user(e.to);
            return map("status", e.status, "cost", e.cost, "nickname", taker.nick(), "headUrl", taker.headUrl, "updateTime", State.time(e.updateTime));
        });

        // ---- calls (modes 1 voice, 2 video, 3 voice-multi, 4 video-multi)
        s.on("/call/callout", r -> {
            String ssid = r.s("ssid"); int type = r.i("type", 1), to = r.i("to", 0);
            if (ssid.isEmpty()) throw fail("参数错误");
            State.Call c = st.calls.get(ssid);
            if (c == null) {
                if (r.me.busySsid != null && st.calls.containsKey(r.me.busySsid) && st.calls.get(r.me.busySsid).status != 3) throw fail("您正在通话中");
                c = new State.Call(); c.ssid = ssid; c.from = r.me.uid; c.type = type;
                if (to == 0) {
                    for (User u : ApiSocial.visible(st, r.me))
                        if (c.callees.size() < 5 && s.online(u.uid) && u.busySsid == null && u.isRefuse == 0 && (r.me.sex == 0 || u.sex != r.me.sex)) c.callees.add(u.uid);
                    if (c.callees.isEmpty()) throw fail("暂时没有可匹配的用户，请稍后再试");
                    c.price = 30;
                } else {
                    User callee = st.user(to);
                    if (callee == null || callee == r.me) throw fail("用户不存在");
                    if (st.blocked(to, r.me.uid)) throw fail("对方已将你拉黑");
                    if (callee.isRefuse == 1) throw fail("对方开启了免打扰");
                    if (callee.busySsid != null) throw fail("对方忙线中，请稍后再拨");
                    c.callees.add(to);
                    c.price = type % 2 == 0 ? callee.videoPrice : callee.audioPrice;
                }
                if (r.me.agaric < c.price) throw fail("蘑菇不足，请先充值");
                st.calls.put(ssid, c);
                r.me.busySsid = ssid;
                for (int id : c.callees) {
                    User u = st.user(id);
                    s.push(id, s.message(300, String.valueOf(r.me.uid), String.valueOf(id), callData(c, r.me, u)));
                }
            }
            List<Object> usr = new ArrayList<>();
            for (int id : c.callees) usr.add(st.userJson(st.user(id), r.me));
            return map("text", State.COST_TEXT, "addr", State.COST_ADDR, "expression", State.COST_EXPRESSION, "balance", r.me.agaric,
                "authLevel", r.me.authLevel, "callee", c.callees, "usrList", usr, "content", "", "imgUrl", "smartcall_bg", "audioPrice", c.price);
        });
        s.on("/call/ringing", r -> {
            State.Call c = call(st, r.s("ssid"));
            if (c.status == 1 && c.callees.contains(r.me.uid)) {
                s.push(c.from, s.message(301, String.valueOf(r.me.uid), String.valueOf(c.from), fromCallee(callData(c, st.user(c.from), r.me), r.me)));
            }
            return map();
        });
        s.on("/call/start", r -> {
            State.Call c = call(st, r.s("ssid"));
            if (c.status == 3) throw new StubServer.Fail(0, "通话已结束", map("type", -1, "callPrice", c.price));
            if (c.from == r.me.uid) return map("type", c.status == 2 ? 1 : 0, "callPrice", c.price);
            if (!c.callees.contains(r.me.uid)) throw fail("无权操作该通话");
            if (c.status == 2 && c.answer != r.me.uid) return map("type", 2, "callPrice", c.price, "hint", "已被其他用户接听");
            if (c.status == 1) {
                c.status = 2; c.answer = r.me.uid; c.start = State.now(); r.me.busySsid = c.ssid;
                bill(s, c, 0);
                User caller = st.user(c.from);
                s.push(c.from, s.message(302, String.valueOf(r.me.uid), String.valueOf(c.from), fromCallee(callData(c, caller, r.me), r.me)));
                for (int id : c.callees) if (id != r.me.uid) {
                    Map<String, Object> d = callData(c, caller, st.user(id)); d.put("why", 4); d.put("hint", "已被其他用户接听");
                    s.push(id, s.message(303, String.valueOf(c.from), String.valueOf(id), d));
                }
            }
            return map("type", 1, "callPrice", c.price);
        });
        s.on("/call/keepAlive", r -> {
            State.Call c = st.calls.get(r.s("ssid"));
            if (c == null || c.status == 3) return map("type", 1);
            User caller = st.user(c.from);
            if (c.status == 2 && !bill(s, c, (State.now() - c.start) / 60)) return map("type", 2, "money", caller.agaric);
            return map("type", caller.agaric < c.price ? 2 : 0, "money", caller.agaric);
        });
        s.on("/call/callEnd", r -> {
            JsonObject info = info(r);
            JsonObject d = info.has("data") && info.get("data").isJsonObject() ? info.getAsJsonObject("data") : new JsonObject();
            State.Call c = call(st, d.has("ssid") ? d.get("ssid").getAsString() : r.s("ssid"));
            if (c.status != 3) {
                if (c.from != r.me.uid && c.status == 1 && c.callees.size() > 1) {   // one of several callees declines
                    c.callees.remove((Integer) r.me.uid);
                    return map("length", 0);
                }
                c.status = 3; c.end = State.now();
                if (c.answer != 0) for (long m = 1; m <= (c.end - c.start) / 60; m++) bill(s, c, m); // every started minute, by the server's clock (the first at /call/start)
                List<Integer> others = new ArrayList<>();
                if (c.from == r.me.uid) { if (c.answer != 0) others.add(c.answer); else others.addAll(c.callees); } else others.add(c.from);
                for (int id : others) {
                    JsonObject m = info.deepCopy(); m.addProperty("from", String.valueOf(r.me.uid)); m.addProperty("to", String.valueOf(id)); m.addProperty("type", 303);
                    if (!m.has("id")) m.addProperty("id", st.msgId());
                    s.push(id, m);
                }
                for (int id : c.callees) if (c.ssid.equals(st.user(id).busySsid)) st.user(id).busySsid = null;
                if (c.ssid.equals(st.user(c.from).busySsid)) st.user(c.from).busySsid = null;
            }
            return map("length", c.start > 0 ? c.end - c.start : 0);
        });
        s.on("/call/getRecordsDetail", r -> { State.Call c = call(st, r.s("ssid")); return map("status", c.status, "answer", c.answer, "ssid", c.ssid); });
        s.on("/call/smartCall", r -> {
            List<Object> usr = new ArrayList<>();
            for (User u : ApiSocial.visible(st, r.me)) if (usr.size() < 6 && u.sex != r.me.sex) usr.add(st.userJson(u, r.me));
            return map("audioPrice", 30, "imgUrl", "smartcall_bg", "content", "系统将为你匹配在线的用户", "usrList", usr);
        });
        s.on("/call/snapTimeList", r -> new ArrayList<Object>());
        s.on("/call/videoSnap", r -> { r.top.put("isSalacity", 0); return map(); });

        // ---- rooms (public room 1000, voice rooms)
        s.on("/chatroom/publicRoom", r -> {
            State.Room room = st.rooms.get(State.PUBLIC_ROOM);
            room.members.add(r.me.uid);
            return roomJson(st, room, r.me);
        });
        s.on("/chatroom/voiceRoom", r -> voiceRooms(st, r, true));
        s.on("/chatroom/selfRoom", r -> voiceRooms(st, r, false));
        s.on("/chatroom/createRoom", r -> {
            String name = r.s("roomName").trim();
            if (name.length() < 2 || name.length() > 20) throw fail("房间名称为2-20个字");
            State.Room room = ownRoom(st, r.me);
            if (room != null && room.status != 3) throw fail("每个用户只能创建一个房间");
            if (room == null) { room = new State.Room(); room.roomId = st.nextRoom++; room.owner = r.me.uid; st.rooms.put(room.roomId, room); }
            room.roomName = name; room.groupId = r.i("groupId", 0); room.status = 0; // new or re-applied after a rejection: staff review it (StubServer.reviewRoom)
            return map("roomId", room.roomId, "status", room.status);
        });
        s.on("/chatroom/joinRoom", r -> {
            State.Room room = room(st, r.i("roomId", 0));
            if (room.roomId != State.PUBLIC_ROOM) {
                if (r.me.room != 0 && r.me.room != room.roomId && st.rooms.containsKey(r.me.room)) leave(s, st.rooms.get(r.me.room), r.me);
                r.me.room = room.roomId;
                if (room.owner == r.me.uid) room.mic.put(r.me.uid, 1);
            }
            if (room.members.add(r.me.uid))
                s.pushRoom(room.members, s.message(106, "sys", String.valueOf(room.roomId), map("roomId", room.roomId, "uid", r.me.uid,
                    "nick", r.me.nick(), "head", r.me.headUrl, "sex", r.me.sex, "content", r.me.nick() + " 进入了房间")));
            Map<String, Object> m = roomJson(st, room, r.me);
            return map("onMic", m.get("onMic"), "online", m.get("online"), "banned_time", m.get("banned_time"), "roomId", room.roomId);
        });
        s.on("/chatroom/exitRoom", r -> {
            State.Room room = st.rooms.get(r.i("roomId", 0));
            if (room != null) leave(s, room, r.me);
            return map();
        });
        s.on("/chatroom/getOnlineUser", r -> online(st, room(st, r.i("roomId", 0)), r.me));
        s.on("/chatroom/sendMessage", r -> {
            JsonObject info = info(r);
            JsonObject d = info.has("data") && info.get("data").isJsonObject() ? info.getAsJsonObject("data") : new JsonObject();
            int roomId = r.i("roomId", intOf(info, "to") > 0 ? intOf(info, "to") : d.has("roomId") ? d.get("roomId").getAsInt() : 0);
            State.Room room = room(st, roomId);
            long gag = st.gag(room, r.me.uid);
            if (gag > 0) throw new StubServer.Fail(1, "你已被禁言", map("banned_time", gag));
            room.members.add(r.me.uid);
            info.addProperty("to", String.valueOf(roomId)); d.addProperty("roomId", roomId); info.add("data", d);
            int cost = charge(s, r.me, info, room.owner > 0 && room.owner != r.me.uid ? st.user(room.owner) : null);
            if (intOf(info, "type") == 205) {
                State.RoomEnvelope e = new State.RoomEnvelope(); e.rid = st.id(); e.sender = r.me.uid; e.left = cost;
                e.shares = Math.max(1, Math.min(cost, d.has("num") ? d.get("num").getAsInt() : 1));
                st.roomEnvelopes.put(e.rid, e); d.addProperty("rid", e.rid);
            }
            s.pushRoom(room.members, info);
            return map("banned_time", 0, "cost", cost);
        });
        s.on("/chatroom/bannedUser", r -> {
            State.Room room = room(st, r.i("roomId", 0));
            if (!manager(room, r.me)) throw fail("没有权限");
            User u = st.user(r.i("userId", 0)); if (u == null) throw fail("用户不存在");
            if (u.uid == room.owner) throw fail("不能禁言房主");
            int type = r.i("type", 2); boolean lift = r.i("group", 1) == 2 && (type == 2 || type == 9); // a voice room's 2 and 9 lift a gag; the public room's 1/2 are permanent/timed gags
            if (lift) room.gags.remove(u.uid); else room.gags.put(u.uid, type == 1 ? Long.MAX_VALUE : System.currentTimeMillis() + 7200_000L);
            s.pushRoom(room.members, s.message(107, String.valueOf(r.me.uid), String.valueOf(room.roomId), map("type", lift ? 9 : 8, "uid", u.uid, "nick", u.nick(),
                "head", u.headUrl, "sex", u.sex, "roomId", room.roomId, "banned_time", st.gag(room, u.uid))));
            return map();
        });
        s.on("/chatroom/closeRoom", r -> {
            State.Room room = room(st, r.i("roomId", 0));
            if (room.roomId == State.PUBLIC_ROOM || !manager(room, r.me)) throw fail("没有权限");
            s.pushRoom(room.members, s.message(107, String.valueOf(r.me.uid), String.valueOf(room.roomId), map("type", 7, "uid", r.me.uid, "roomId", room.roomId)));
            for (int id : room.members) if (st.user(id).room == room.roomId) st.user(id).room = 0;
            room.members.clear(); room.mic.clear();
            return map();
        });
        s.on("/chatroom/grabRedEnvelope", r -> {
            State.RoomEnvelope e = st.roomEnvelopes.get(r.i("rid", 0));
            if (e == null) throw fail("红包不存在");
            if (e.grabbed.containsKey(r.me.uid)) throw new StubServer.Fail(2, "你已经抢过这个红包了", map("cost", e.grabbed.get(r.me.uid)));
            int remaining = e.shares - e.grabbed.size();
            if (remaining <= 0 || e.left <= 0) throw new StubServer.Fail(1, "手慢了，红包已抢完", map("cost", 0));
            int amount = remaining == 1 ? e.left : Math.max(1, Math.min(e.left - (remaining - 1), 1 + State.RND.nextInt(Math.max(1, 2 * e.left / remaining))));
            e.left -= amount; e.grabbed.put(r.me.uid, amount);
            st.earn(r.me, amount, "抢到红包");
            return map("cost", amount);
        });
        s.on("/chatroom/upMic", r -> {
            State.Room room = room(st, r.i("roomId", 0));
            int target = r.i("userId", r.i("uid", 0));
            int to = room.owner == r.me.uid || manager(room, r.me) ? target : room.owner;
            if (st.user(to) == null || to == r.me.uid) throw fail("参数错误");
            // data.uid names who goes up: the caller asking, or the user a host/admin invites (upUid)
            User up = manager(room, r.me) && st.user(r.i("upUid", 0)) != null ? st.user(r.i("upUid", 0)) : r.me;
            s.push(to, s.message(108, String.valueOf(r.me.uid), String.valueOf(to), map("uid", up.uid, "sex", up.sex, "nick", up.nick(),
                "head", up.headUrl, "roomId", room.roomId)));
            return map();
        });
        s.on("/chatroom/roomManage", r -> {
            JsonObject info = info(r);
            JsonObject d = info.has("data") && info.get("data").isJsonObject() ? info.getAsJsonObject("data") : new JsonObject();
            State.Room room = room(st, r.i("roomId", d.has("roomId") ? d.get("roomId").getAsInt() : intOf(info, "to")));
            int type = d.has("type") ? d.get("type").getAsInt() : 0, uid = d.has("uid") ? d.get("uid").getAsInt() : r.me.uid;
            boolean self = uid == r.me.uid && (type == 1 || type == 2 || type == 3 || type == 4);
            if (!self && !manager(room, r.me)) throw fail("没有权限");
            if (type == 1 || type == 3) room.mic.put(uid, 1);
            else if (type == 4) room.mic.put(uid, 2);
            else if (type == 2) room.mic.remove(uid);
            else if (type == 5) { room.members.remove(uid); room.mic.remove(uid); }
            else if (type == 8) room.gags.put(uid, System.currentTimeMillis() + 7200_000L);
            else if (type == 9) room.gags.remove(uid);
            else if (type == 6) room.status = 1;
            info.addProperty("from", String.valueOf(r.me.uid)); info.addProperty("to", String.valueOf(room.roomId)); info.addProperty("type", 107);
            if (!info.has("id")) info.addProperty("id", st.msgId());
            Set<Integer> to = new LinkedHashSet<>(room.members); to.add(uid);
            s.pushRoom(to, info);
            return map();
        });
        s.on("/user/getHistoryMsg", r -> new ArrayList<Object>());
    }

    // ---- helpers

    private static JsonObject info(StubServer.Req r) {
        JsonElement e = r.json("info");
        if (!e.isJsonObject()) throw fail("消息格式错误");
        JsonObject o = e.getAsJsonObject();
        if (!o.has("data") || !o.get("data").isJsonObject()) o.add("data", new JsonObject());
        if (!o.has("from") || o.get("from").isJsonNull() || !o.get("from").getAsString().equals(String.valueOf(r.me.uid))) o.addProperty("from", String.valueOf(r.me.uid));
        if (!o.has("id") || o.get("id").isJsonNull()) o.addProperty("id", String.valueOf(System.currentTimeMillis()));
        if (!o.has("ts")) o.addProperty("ts", State.now());
        return o;
    }
    static int intOf(JsonObject o, String k) { try { return o.get(k).getAsInt(); } catch (Exception e) { return 0; } }
    static String str(JsonObject o, String k) { try { return o.get(k).getAsString(); } catch (Exception e) { return ""; } }

    /** Charges a 201-205 message: fixed prices, a gift's price (to the recipient as diamonds), or an envelope's cost (escrow). */
    private static int charge(StubServer s, User me, JsonObject info, User recipient) {
        State st = s.st; JsonObject d = info.getAsJsonObject("data");
        int type = intOf(info, "type"), cost;
        switch (type) {
            case 201: cost = State.COST_TEXT; if (str(d, "content").trim().isEmpty()) throw fail("消息内容不能为空"); break;
            case 202: cost = State.COST_EXPRESSION; break;
            case 204: cost = State.COST_ADDR; break;
            case 203: cost = State.giftPrice(intOf(d, "giftid")); if (cost < 0) throw fail("礼物不存在");
                if (State.giftType(intOf(d, "giftid")) == 2 && (me.vip != 1 || me.vipEnd < State.now())) throw fail("您还不是VIP用户，无法赠送专属礼物");
                d.addProperty("giftname", State.giftName(intOf(d, "giftid"))); d.addProperty("cost", cost); break;
            case 205: cost = intOf(d, "cost"); if (cost <= 0) throw fail("红包金额不正确"); break;
            default: throw fail("不支持的消息类型");
        }
        if (recipient != null && recipient.uid == State.SERVICE && type != 203 && type != 205) cost = 0; // messages to customer service are free
        if (!st.pay(me, cost, type == 203 ? "赠送礼物" : type == 205 ? "发红包" : "发送消息")) throw fail("蘑菇不足，请先充值");
        if (type == 203) {
            st.countGift(st.giftsSent, me.uid, intOf(d, "giftid"));
            if (recipient != null) { st.earn(recipient, cost, "礼物收益"); st.countGift(st.giftsRecv, recipient.uid, intOf(d, "giftid")); }
        }
        if (!d.has("nick")) d.addProperty("nick", me.nick());
        if (!d.has("head")) d.addProperty("head", me.headUrl);
        d.addProperty("uid", me.uid); d.addProperty("sex", me.sex);
        return cost;
    }

    private static void store(State st, JsonObject info) {
        st.messages.add(map("from", str(info, "from"), "to", str(info, "to"), "id", str(info, "id"), "type", intOf(info, "type"), "json", info.toString()));
    }

    private static State.Envelope envelope(State st, String msgId) {
        State.Envelope e = st.envelopes.get(msgId);
        if (e == null) throw fail("红包不存在");
        if (e.status == 1 && State.now() - e.updateTime > 86400) { e.status = 3; e.updateTime = State.now(); User from = st.user(e.from); from.agaric += e.cost; st.bill(from, 1, "红包过期退回", e.cost); }
        return e;
    }

    private static Map<String, Object> callData(State.Call c, User caller, User callee) {
        return map("ssid", c.ssid, "type", c.type, "initer", c.from, "callee", c.callees, "nick", caller.nick(), "head", caller.headUrl,
            "uid", caller.uid, "sex", caller.sex, "chat_nick", callee.nick(), "chat_head", callee.headUrl);
    }
    /** 301/302 come from the callee: the sender fields name it. */
    private static Map<String, Object> fromCallee(Map<String, Object> d, User callee) {
        d.put("nick", callee.nick()); d.put("head", callee.headUrl); d.put("uid", callee.uid); d.put("sex", callee.sex);
        return d;
    }
    private static State.Call call(State st, String ssid) { State.Call c = st.calls.get(ssid); if (c == null) throw fail("通话不存在"); return c; }

    /** Bills one minute of a call once: the caller pays, the answering callee earns diamonds. */
    private static boolean bill(StubServer s, State.Call c, long minute) {
        if (!c.billed.add(minute)) return true;
        User caller = s.st.user(c.from);
        if (!s.st.pay(caller, c.price, "通话消费")) { c.billed.remove(minute); return false; }
        s.st.earn(s.st.user(c.answer), c.price, "通话收益");
        return true;
    }

    private static State.Room room(State st, int id) {
        State.Room r = st.rooms.get(id);
        if (r == null || r.status != 1) throw fail("房间不存在或已关闭");
        return r;
    }
    private static State.Room ownRoom(State st, User u) { for (State.Room r : st.rooms.values()) if (r.owner == u.uid) return r; return null; }
    private static boolean manager(State.Room room, User u) { return room.owner == u.uid || room.admins.contains(u.uid) || u.type == 9; }

    private static void leave(StubServer s, State.Room room, User u) {
        if (room.members.remove(u.uid) && room.roomId != State.PUBLIC_ROOM)
            s.pushRoom(room.members, s.message(106, "sys", String.valueOf(room.roomId), map("roomId", room.roomId, "uid", u.uid, "nick", u.nick(), "content", u.nick() + " 离开了房间")));
        room.mic.remove(u.uid);
        if (u.room == room.roomId) u.room = 0;
    }

    private static List<Object> online(State st, State.Room room, User viewer) {
        List<Object> l = new ArrayList<>();
        for (int id : room.members) {
            User u = st.user(id); Map<String, Object> m = st.userJson(u, viewer);
            m.put("onMic", room.mic.containsKey(id) ? room.mic.get(id) : 0); m.put("banned_time", st.gag(room, id));
            l.add(m);
        }
        return l;
    }

    private static Map<String, Object> roomJson(State st, State.Room room, User me) {
        User host = st.user(room.owner);
        List<Object> on = online(st, room, me), seated = new ArrayList<>(); // "online" is the seat list (VoiceRoomActivity.initOnMicLayout)
        for (Object o : on) if ((Integer) ((Map<?, ?>) o).get("onMic") > 0) seated.add(o);
        return map("roomId", room.roomId, "groupId", room.groupId, "roomName", room.roomName, "usrNum", room.members.size(),
            "host", host == null ? map("hid", 0, "nickName", "", "headUrl", "") : map("hid", host.uid, "nickName", host.nick(), "headUrl", host.headUrl, "sex", host.sex, "vip", host.vip),
            "online", seated, "usrList", on, "onMic", room.mic.containsKey(me.uid) ? room.mic.get(me.uid) : 0, "banned_time", st.gag(room, me.uid));
    }

    private static Map<String, Object> voiceRooms(State st, StubServer.Req r, boolean list) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (list) {
            List<Object> rooms = new ArrayList<>();
            for (State.Room room : st.rooms.values()) if (room.roomId != State.PUBLIC_ROOM && room.status == 1) rooms.add(roomJson(st, room, r.me));
            m.put("roomList", StubServer.page(rooms, r));
        }
        State.Room own = ownRoom(st, r.me);
        if (own != null) m.put("selfRoom", map("status", own.status, "roomId", own.roomId, "roomName", own.roomName, "groupId", own.groupId));
        m.put("currRoom", r.me.room);
        return m;
    }
}
