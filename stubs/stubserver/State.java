// A stand-in for the app's backend: the in-memory state of the replacement server, written from the
// app's callers (src/main/java, server.md section 8). Money: agaric (coins), diamond (earnings),
// integral (points); cash = diamond / 10 yuan.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class State {
    static final int PUBLIC_ROOM = 1000, SERVICE = 520; // the public room; the customer-service account
    static final int COST_TEXT = 10, COST_EXPRESSION = 10, COST_ADDR = 10;

    static final class User {
        int uid; String phone, wx, challn, token; long challnExpiry;
        String nickName = "", headUrl = "", birthday = "", zodiac = "", province = "", city = "", cityCode = "028";
        String signature = "", occupation = "", intention = "", figure = "", character = "", realName = "", idCard = "";
        List<String> hobby = new ArrayList<>();
        int sex, age, height, type = 1, status = 1, infoStatus, flags, vip, authLevel, isRealName, activeVal, isRefuse;
        int videoPrice = 50, audioPrice = 30, photoPrice = 20, inviteUser;
        int agaric, diamond, integral; long vipEnd; String isNetSign = "0", signName = ""; String selfie = "";
        long createTime = System.currentTimeMillis() / 1000;
        String busySsid; int room; // current call, current voice room
        String nick() { return nickName.isEmpty() ? "用户" + uid : nickName; }
    }
    static final class Photo { int id, owner, type, status = 1; String name; }
    static final class Moment { int mid, uid; String content, pictureUrl; long time; Set<Integer> praises = new LinkedHashSet<>(); List<long[]> rewards = new ArrayList<>(); int cost; }
    static final class Bill { boolean earning; int type; String explains; int amount; long time; }
    static final class Account { int id, type; String userName, account, bankName, branchName; }
    static final class Withdraw { int money, method, status; long time; }
    static final class Order { String id; int uid, pkg, money; boolean vip, paid; }
    static final class Envelope { String msgId; int from, to, cost, status = 1; long updateTime; }
    static final class RoomEnvelope { int rid, sender, left, shares; Map<Integer, Integer> grabbed = new LinkedHashMap<>(); }
    static final class Call { String ssid; int from, type, status = 1, answer, price; List<Integer> callees = new ArrayList<>(); long start, end; Set<Long> billed = new HashSet<>(); }
    static final class Room { int roomId, owner, groupId, status = 1; String roomName; Set<Integer> members = new LinkedHashSet<>(); Map<Integer, Integer> mic = new HashMap<>(); Map<Integer, Long> gags = new HashMap<>(); Set<Integer> admins = new HashSet<>(); }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, String> tokens = new ConcurrentHashMap<>(); // read by the relay's threads
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    final Map<Integer, Set<Integer>> follows = new HashMap<>(), blacks = new HashMap<>();
    final List<Photo> photos = new ArrayList<>(); final Set<String> unlocks = new HashSet<>();
    final List<Moment> moments = new ArrayList<>();
    final Map<Integer, List<Bill>> bills = new HashMap<>();
    final Map<Integer, List<Account>> accounts = new HashMap<>();
    final Map<Integer, List<Withdraw>> withdraws = new HashMap<>();
    final Map<String, Order> orders = new ConcurrentHashMap<>();
    final Map<String, Envelope> envelopes = new HashMap<>();
    final Map<Integer, RoomEnvelope> roomEnvelopes = new HashMap<>();
    final Map<Integer, Map<Integer, int[]>> giftsRecv = new HashMap<>(), giftsSent = new HashMap<>(); // uid -> giftId -> {num}
    final Map<Integer, List<Object[]>> pointsLog = new HashMap<>(), exchanges = new HashMap<>(); // {text, integral, time} / {itemId, num, time}
    final Map<String, Call> calls = new HashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final List<Map<String, Object>> messages = new ArrayList<>(), feedback = new ArrayList<>();
    final Set<Integer> carveUpClaimed = new HashSet<>();
    int nextUid = 100001, nextId = 1, nextRoom = 2001;
    private long lastMsgMs; private int msgSeq;

    State() {
        Room pub = new Room(); pub.roomId = PUBLIC_ROOM; pub.roomName = "公聊大厅"; rooms.put(PUBLIC_ROOM, pub);
        User service = new User(); service.uid = SERVICE; service.nickName = "客服"; service.infoStatus = 3; users.put(SERVICE, service);
    }

    User newUser() { User u = new User(); u.uid = nextUid++; u.challn = randomHex(16); u.challnExpiry = System.currentTimeMillis() + 30L * 86400_000; users.put(u.uid, u); return u; }
    User user(int uid) { return users.get(uid); }
    User byPhone(String phone) { for (User u : users.values()) if (phone.equals(u.phone)) return u; return null; }
    int id() { return nextId++; }

    static final Random RND = new Random();
    static String randomHex(int n) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(Integer.toHexString(RND.nextInt(16))); return b.toString(); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static String time(long s) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(s * 1000)); }
    static String day(long s) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(s * 1000)); }
    /** Message ids in the client's form yyyyMMddHHmmssSSS, kept unique by stepping the millisecond. */
    synchronized String msgId() { long t = Math.max(System.currentTimeMillis(), lastMsgMs + 1); lastMsgMs = t; return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(t)); }

    Set<Integer> set(Map<Integer, Set<Integer>> m, int uid) { Set<Integer> s = m.get(uid); if (s == null) m.put(uid, s = new LinkedHashSet<>()); return s; }
    boolean follows(int a, int b) { return set(follows, a).contains(b); }
    boolean blocked(int owner, int other) { return set(blacks, owner).contains(other); }
    int fans(int uid) { int n = 0; for (Set<Integer> s : follows.values()) if (s.contains(uid)) n++; return n; }

    /** Moves agaric/diamond/integral and writes a ledger row (type 1 income, 2 expense, 3 withdrawal). */
    Bill bill(User u, int type, String explains, int amount) {
        Bill b = new Bill(); b.type = type; b.explains = explains; b.amount = amount; b.time = now();
        List<Bill> l = bills.get(u.uid); if (l == null) bills.put(u.uid, l = new ArrayList<>()); l.add(0, b); return b;
    }
    boolean pay(User u, int agaric, String why) { if (agaric <= 0) return true; if (u.agaric < agaric) return false; u.agaric -= agaric; bill(u, 2, why, agaric); return true; }
    void earn(User u, int diamond, String why) { if (diamond <= 0) return; u.diamond += diamond; bill(u, 1, why, diamond).earning = true; }
    void points(User u, int integral, String text) {
        u.integral += integral; List<Object[]> l = pointsLog.get(u.uid); if (l == null) pointsLog.put(u.uid, l = new ArrayList<>());
        l.add(0, new Object[]{text, integral, now()});
    }
    void countGift(Map<Integer, Map<Integer, int[]>> m, int uid, int giftId) {
        Map<Integer, int[]> g = m.get(uid); if (g == null) m.put(uid, g = new TreeMap<>());
        int[] c = g.get(giftId); if (c == null) g.put(giftId, c = new int[1]); c[0]++;
    }
    List<Map<String, Object>> giftList(Map<Integer, Map<Integer, int[]>> m, int uid) {
        List<Map<String, Object>> l = new ArrayList<>(); Map<Integer, int[]> g = m.get(uid);
        if (g != null) for (Map.Entry<Integer, int[]> e : g.entrySet()) l.add(map("giftId", e.getKey(), "name", giftName(e.getKey()), "num", e.getValue()[0]));
        return l;
    }

    /** The union of user fields the app's UserInfo readers use, with the aliases of server.md 1.6. */
    Map<String, Object> userJson(User u, User viewer) {
        Map<String, Object> m = map("uid", u.uid, "userId", u.uid, "nickName", u.nick(), "nickname", u.nick(), "headUrl", u.headUrl,
            "sex", u.sex, "age", u.age, "birthday", u.birthday, "zodiac", u.zodiac, "province", u.province, "city", u.city,
            "cityCode", u.cityCode, "height", u.height, "signature", u.signature, "occupation", u.occupation,
            "intention", u.intention, "figure", u.figure, "character", u.character, "hobby", u.hobby, "type", u.type,
            "status", u.status, "infoStatus", u.infoStatus, "flags", u.flags, "is_vip", u.vip, "vip", u.vip, "vipEndTime", u.vipEnd,
            "authLevel", u.authLevel, "isRealName", u.isRealName, "realName", u.isRealName, "activeVal", u.activeVal,
            "concern", set(follows, u.uid).size(), "fans", fans(u.uid), "isRefuse", u.isRefuse, "videoPrice", u.videoPrice,
            "audioPrice", u.audioPrice, "voicePrice", u.audioPrice, "photoPrice", u.photoPrice, "createTime", u.createTime);
        List<String> album = new ArrayList<>();
        for (Photo p : photos) if (p.owner == u.uid && p.type == 1 && p.status == 1) album.add(p.name);
        m.put("photoUrl", album);
        if (viewer != null) {
            int f = follows(viewer.uid, u.uid) ? 1 : 0, b = blocked(viewer.uid, u.uid) ? 1 : 0;
            m.put("is_fans", f); m.put("isFollow", f); m.put("activeConcern", f); m.put("isConcern", f);
            m.put("isBlack", b); m.put("activeBlock", b);
        }
        Room r = rooms.get(u.room == 0 ? PUBLIC_ROOM : u.room);
        if (r != null && r.members.contains(u.uid)) { m.put("onMic", r.mic.containsKey(u.uid) ? r.mic.get(u.uid) : 0); m.put("banned_time", gag(r, u.uid)); }
        return m;
    }
    long gag(Room r, int uid) { Long t = r.gags.get(uid); if (t == null) return 0; long left = t == Long.MAX_VALUE ? 999999999L : (t - System.currentTimeMillis()) / 1000; return Math.max(0, left); }

    static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }

    // ---- static tables (catalogues the app lists) ----
    static final Object[][] GIFTS = {{1, "玫瑰", 10, 1}, {2, "棒棒糖", 20, 1}, {3, "爱心", 50, 1}, {4, "香吻", 99, 2}, {5, "跑车", 520, 2}, {6, "城堡", 1314, 1}}; // id, name, price, type (2: VIP only)
    static final int EMOTIONS = 8;
    static String giftName(int id) { for (Object[] g : GIFTS) if ((Integer) g[0] == id) return (String) g[1]; return "礼物" + id; }
    static int giftPrice(int id) { for (Object[] g : GIFTS) if ((Integer) g[0] == id) return (Integer) g[2]; return -1; }
    static int giftType(int id) { for (Object[] g : GIFTS) if ((Integer) g[0] == id) return (Integer) g[3]; return 1; }
    static final int[][] CHARGES = {{1, 6, 60}, {2, 30, 300}, {3, 98, 1000}, {4, 298, 3100}}; // id, yuan, agaric
    static final int[][] VIPS = {{11, 30, 30}, {12, 88, 90}, {13, 298, 365}};                 // id, yuan, days
    static final Object[][] SHOP = {{1, "话费10元", 1000}, {2, "蓝牙耳机", 5000}, {3, "保温杯", 3000}}; // id, content, price
    static final String[] HOBBIES = {"旅游", "美食", "电影", "音乐", "健身", "游戏", "摄影", "阅读"};
    static final String[] OCCUPATION = {"学生", "白领", "教师", "医生", "自由职业"}, INTENTION = {"交友", "恋爱", "聊天"};
    static final String[] FIGURE = {"苗条", "匀称", "健壮", "丰满"}, CHARACTER = {"开朗", "温柔", "幽默", "安静"};
    static final String[] NICK_A = {"快乐的", "安静的", "温柔的", "勇敢的", "可爱的", "调皮的"}, NICK_B = {"小猫", "星星", "月亮", "海风", "橘子", "白云"};
    static final String[] CHAT_UP = {"你好呀，可以认识一下吗？", "在干嘛呢？", "今天心情怎么样？", "看了你的资料，很想和你聊聊"};
}
