/*
 * Stand-in for the message socket (kmsg) server, written for this project from the app's callers
 * (org.evvirio.KmsgClient, KmsgController). It speaks the line protocol that
 * stubs/native/kmsgClient.c defines (see the comment at the top of that file):
 * UTF-8 JSON, one object per line, ops "login", "msg", "ping"/"pong".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class KmsgRelay {

    public interface Auth {
        boolean check(int uid, String token);
    }

    /** A session that sends nothing for this long is dropped (the client pings every 30 s). */
    private static final int IDLE_MS = 90_000;

    private final Auth auth;
    private final Object lock = new Object();
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    /** uid -> messages kept until their receipt arrives, in push order. */
    private final Map<Integer, List<Pending>> pending = new HashMap<Integer, List<Pending>>();
    private final AtomicLong seq = new AtomicLong();
    private ServerSocket server;
    private volatile boolean stopped;

    public KmsgRelay(Auth auth) {
        this.auth = auth;
    }

    /** Binds localhost on a free port and returns the port. */
    public int start() throws IOException {
        final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        synchronized (lock) {
            server = ss;
            stopped = false;
        }
        daemon("kmsg-accept", new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        final Session session = new Session(s);
                        daemon("kmsg-read", new Runnable() {
                            public void run() {
                                session.readLoop();
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        return ss.getLocalPort();
    }

    /**
     * Delivers to that uid's connection, or queues until it logs in. The message is kept (and
     * re-sent on the next login) until that uid sends its receipt (type 100, data.msgid = id).
     */
    public void push(int uid, String messageJson) {
        Pending p = new Pending(idOf(messageJson), messageJson);
        synchronized (lock) {
            Session s = sessions.get(uid);
            if (s != null) {
                s.send(msgFrame(messageJson));
            }
            if (p.id == null && s != null) {
                return; // without an id no receipt can match: delivered once
            }
            List<Pending> list = pending.get(uid);
            if (list == null) {
                list = new ArrayList<Pending>();
                pending.put(uid, list);
            }
            list.add(p);
        }
    }

    /** Fan-out to the online members only: no queue, no receipts. */
    public void pushRoom(Iterable<Integer> uids, String messageJson) {
        String frame = msgFrame(messageJson);
        synchronized (lock) {
            for (Integer uid : uids) {
                Session s = uid == null ? null : sessions.get(uid);
                if (s != null) {
                    s.send(frame);
                }
            }
        }
    }

    public boolean online(int uid) {
        synchronized (lock) {
            return sessions.containsKey(uid);
        }
    }

    /** Whether the message with this id is still kept for that uid (not yet receipted). */
    public boolean holds(int uid, String id) {
        synchronized (lock) {
            List<Pending> list = pending.get(uid);
            if (list != null) for (Pending p : list) if (id.equals(p.id)) return true;
            return false;
        }
    }

    /** Closes the listening socket and every connection. Queued messages are kept. */
    public void stop() {
        List<Session> all;
        synchronized (lock) {
            stopped = true;
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
                server = null;
            }
            all = new ArrayList<Session>(sessions.values());
            sessions.clear();
        }
        for (Session s : all) {
            s.close();
        }
    }

    private void onLogin(Session s, JsonObject o) {
        int uid = intOf(o.get("uid"));
        String token = strOf(o.get("token"));
        boolean ok = uid != 0 && token != null && !token.isEmpty() && auth.check(uid, token);
        if (!ok) {
            s.send(loginFrame(1, "登录验证失败"));
            s.closeAfterSend();
            return;
        }
        Session older;
        synchronized (lock) {
            if (stopped) {
                s.close();
                return;
            }
            s.uid = uid;
            older = sessions.put(uid, s);
            if (older != null && older != s) {
                older.send(msgFrame(kickMessage(uid)));
                older.closeAfterSend();
            }
            s.send(loginFrame(0, ""));
            List<Pending> list = pending.get(uid);
            if (list != null) {
                for (Pending p : list) {
                    s.send(msgFrame(p.json));
                }
                // Messages without an id can never be receipted: delivered once, then dropped.
                for (Iterator<Pending> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().id == null) it.remove();
                }
            }
        }
    }

    private void onClientMessage(Session s, String body) {
        if (s.uid == 0 || body == null) {
            return;
        }
        JsonObject m = parse(body);
        if (m == null || intOf(m.get("type")) != 100) {
            return;
        }
        JsonElement data = m.get("data");
        if (data == null || !data.isJsonObject()) {
            return;
        }
        String msgid = strOf(data.getAsJsonObject().get("msgid"));
        if (msgid == null) {
            return;
        }
        synchronized (lock) {
            List<Pending> list = pending.get(s.uid);
            if (list == null) {
                return;
            }
            for (Iterator<Pending> it = list.iterator(); it.hasNext(); ) {
                if (msgid.equals(it.next().id)) it.remove();
            }
            if (list.isEmpty()) {
                pending.remove(s.uid);
            }
        }
    }

    private void onClosed(Session s) {
        synchronized (lock) {
            if (s.uid != 0 && sessions.get(s.uid) == s) {
                sessions.remove(s.uid);
            }
            List<Pending> list = pending.get(s.uid);
            if (list != null) {
                // Messages without an id were delivered once and are not kept.
                for (Iterator<Pending> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().id == null) it.remove();
                }
            }
        }
    }

    private String kickMessage(int uid) {
        JsonObject data = new JsonObject();
        data.addProperty("hint", "账号在其他设备登录");
        JsonObject m = new JsonObject();
        m.addProperty("id", newId());
        m.addProperty("type", 101);
        m.addProperty("ts", System.currentTimeMillis() / 1000);
        m.addProperty("from", "sys");
        m.addProperty("to", String.valueOf(uid));
        m.add("data", data);
        return m.toString();
    }

    /** Same shape as the app's own ids (yyyyMMddHHmmssSSS), made unique with a counter. */
    private String newId() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + seq.incrementAndGet();
    }

    private static String msgFrame(String messageJson) {
        JsonObject f = new JsonObject();
        f.addProperty("op", "msg");
        f.addProperty("body", messageJson);
        return f.toString();
    }

    private static String loginFrame(int code, String error) {
        JsonObject f = new JsonObject();
        f.addProperty("op", "login");
        f.addProperty("code", code);
        f.addProperty("error", error);
        return f.toString();
    }

    private static String idOf(String json) {
        JsonObject o = parse(json);
        return o == null ? null : strOf(o.get("id"));
    }

    private static JsonObject parse(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String strOf(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int intOf(JsonElement e) {
        try {
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static final class Pending {
        final String id;
        final String json;

        Pending(String id, String json) {
            this.id = id;
            this.json = json;
        }
    }

    private static final String CLOSE = new String("\u0000close");

    /** One client connection: a reader thread and a writer thread fed by a queue (keeps order). */
    private final class Session {
        final Socket socket;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();
        volatile int uid;

        Session(Socket socket) {
            this.socket = socket;
            daemon("kmsg-write", new Runnable() {
                public void run() {
                    writeLoop();
                }
            });
        }

        void send(String frame) {
            out.add(frame);
        }

        void closeAfterSend() {
            out.add(CLOSE);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            out.add(CLOSE);
        }

        void writeLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (true) {
                    String f = out.take();
                    if (f == CLOSE) {
                        break;
                    }
                    os.write((f + "\n").getBytes(StandardCharsets.UTF_8));
                    os.flush();
                }
            } catch (IOException ignored) {
            } catch (InterruptedException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        void readLoop() {
            try {
                socket.setSoTimeout(IDLE_MS);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JsonObject f = parse(line);
                    if (f == null) {
                        continue;
                    }
                    String op = strOf(f.get("op"));
                    if ("ping".equals(op)) {
                        send("{\"op\":\"pong\"}");
                    } else if ("login".equals(op)) {
                        if (uid == 0) onLogin(this, f);
                    } else if ("msg".equals(op)) {
                        onClientMessage(this, strOf(f.get("body")));
                    }
                }
            } catch (SocketTimeoutException ignored) {
            } catch (IOException ignored) {
            }
            close();
            onClosed(this);
        }
    }
}
