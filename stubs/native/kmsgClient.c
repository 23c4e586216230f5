/*
 * kmsgClient.c - a stand-in for the missing native library libkmsgClient.so, written for this project
 * from its caller org.evvirio.KmsgClient (JNI: create_connect, close_connect, release_connect,
 * send_message; callbacks onConnect, onLoginRespond, onRecvMsg, onDisconnect, onLog). Its server side
 * is stubs/stubserver/KmsgRelay.java.
 *
 * Wire protocol (defined for this project; both ends are ours):
 *   TCP, UTF-8 JSON, one object per line ('\n' ends a frame; a raw newline never occurs inside a
 *   frame because JSON strings escape it). Unknown ops and unknown fields are ignored.
 *   C->S {"op":"login","uid":1001,"token":"..","version":"<json text>","usrInfo":"<json text>","extra":"<json text>"}
 *        first frame after connecting.
 *   S->C {"op":"login","code":0,"error":""}       -> onLoginRespond(code, error); code != 0: refused,
 *                                                    the server then closes the connection.
 *   S->C {"op":"msg","body":"<message JSON text>"} -> onRecvMsg(body), one message per frame.
 *   C->S {"op":"msg","body":"<message JSON text>"} <- send_message(msg) (the app sends receipts, type 100).
 *   C->S {"op":"ping"}  /  S->C {"op":"pong"}       keep-alive: the client pings after 30 s without
 *        sending; either side drops the connection after 90 s without receiving anything.
 *        A "ping" from the server is answered with "pong".
 *
 * tryTimes bounds the connect attempts: attempts 500 ms apart for at most tryTimes milliseconds
 * (at least one attempt). If no connection is made, or an established one drops, onDisconnect is
 * called once and the thread ends. After close_connect returns no callback is made.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <netdb.h>
#include <sys/types.h>
#include <sys/socket.h>

#ifndef MSG_NOSIGNAL
#define MSG_NOSIGNAL 0
#endif

#define PING_MS 30000
#define IDLE_MS 90000
#define RETRY_MS 500
#define MAX_FRAME (16 * 1024 * 1024)

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* ---------- small buffers ---------- */

typedef struct { char *p; size_t n, cap; } bbuf;   /* bytes */
typedef struct { jchar *p; size_t n, cap; } ubuf;  /* UTF-16 units */

static int bput(bbuf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->n + n + 1 > cap) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return -1;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
    return 0;
}

static int bputs(bbuf *b, const char *s) { return bput(b, s, strlen(s)); }

static int uput(ubuf *u, jchar c) {
    if (u->n + 1 > u->cap) {
        size_t cap = u->cap ? u->cap * 2 : 128;
        jchar *p = realloc(u->p, cap * sizeof(jchar));
        if (!p) return -1;
        u->p = p;
        u->cap = cap;
    }
    u->p[u->n++] = c;
    return 0;
}

/* Appends a Java string as a JSON string literal; everything outside printable ASCII is \uXXXX.
 * A null jstring is written as "". */
static int put_jstring(bbuf *b, JNIEnv *env, jstring s) {
    if (bputs(b, "\"")) return -1;
    if (s) {
        jsize n = (*env)->GetStringLength(env, s);
        const jchar *u = (*env)->GetStringChars(env, s, NULL);
        if (!u) return -1;
        for (jsize i = 0; i < n; i++) {
            jchar c = u[i];
            char tmp[8];
            if (c == '"') bputs(b, "\\\"");
            else if (c == '\\') bputs(b, "\\\\");
            else if (c == '\n') bputs(b, "\\n");
            else if (c == '\r') bputs(b, "\\r");
            else if (c == '\t') bputs(b, "\\t");
            else if (c < 0x20 || c >= 0x7f) {
                snprintf(tmp, sizeof tmp, "\\u%04x", (unsigned) c);
                bputs(b, tmp);
            } else {
                tmp[0] = (char) c;
                bput(b, tmp, 1);
            }
        }
        (*env)->ReleaseStringChars(env, s, u);
    }
    return bputs(b, "\"");
}

/* ---------- a minimal JSON reader for one flat frame object ---------- */

static const char *ws(const char *p, const char *e) {
    while (p < e && (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n')) p++;
    return p;
}

static int hex4(const char *p, const char *e, unsigned *v) {
    if (e - p < 4) return -1;
    *v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        *v <<= 4;
        if (c >= '0' && c <= '9') *v |= (unsigned) (c - '0');
        else if (c >= 'a' && c <= 'f') *v |= (unsigned) (c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') *v |= (unsigned) (c - 'A' + 10);
        else return -1;
    }
    return 0;
}

/* p at '"'. Decodes into out (UTF-16) if out != NULL. Returns the position after the closing quote. */
static const char *jstr(const char *p, const char *e, ubuf *out) {
    if (p >= e || *p != '"') return NULL;
    p++;
    while (p < e) {
        unsigned char c = (unsigned char) *p;
        if (c == '"') return p + 1;
        if (c == '\\') {
            if (p + 1 >= e) return NULL;
            char x = p[1];
            unsigned v = 0;
            p += 2;
            switch (x) {
                case 'n': v = '\n'; break;
                case 'r': v = '\r'; break;
                case 't': v = '\t'; break;
                case 'b': v = '\b'; break;
                case 'f': v = '\f'; break;
                case 'u':
                    if (hex4(p, e, &v)) return NULL;
                    p += 4;
                    break;
                default: v = (unsigned char) x; break;   /* \" \\ \/ */
            }
            if (out) uput(out, (jchar) v);
            continue;
        }
        /* UTF-8 to UTF-16 */
        unsigned cp;
        int len;
        if (c < 0x80) { cp = c; len = 1; }
        else if ((c & 0xe0) == 0xc0) { cp = c & 0x1f; len = 2; }
        else if ((c & 0xf0) == 0xe0) { cp = c & 0x0f; len = 3; }
        else if ((c & 0xf8) == 0xf0) { cp = c & 0x07; len = 4; }
        else { cp = 0xfffd; len = 1; }
        if (len > 1) {
            if (e - p < len) { cp = 0xfffd; len = 1; }
            else {
                for (int i = 1; i < len; i++) {
                    unsigned char d = (unsigned char) p[i];
                    if ((d & 0xc0) != 0x80) { cp = 0xfffd; len = i; break; }
                    cp = (cp << 6) | (d & 0x3f);
                }
            }
        }
        p += len;
        if (out) {
            if (cp >= 0x10000 && cp <= 0x10ffff) {
                cp -= 0x10000;
                uput(out, (jchar) (0xd800 + (cp >> 10)));
                uput(out, (jchar) (0xdc00 + (cp & 0x3ff)));
            } else {
                uput(out, (jchar) (cp > 0xffff ? 0xfffd : cp));
            }
        }
    }
    return NULL;
}

/* Skips any JSON value. */
static const char *jskip(const char *p, const char *e) {
    p = ws(p, e);
    if (p >= e) return NULL;
    if (*p == '"') return jstr(p, e, NULL);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (p < e) {
            if (*p == '"') { p = jstr(p, e, NULL); if (!p) return NULL; continue; }
            if (*p == '{' || *p == '[') depth++;
            else if (*p == '}' || *p == ']') { if (--depth == 0) return p + 1; }
            p++;
        }
        return NULL;
    }
    while (p < e && *p != ',' && *p != '}' && *p != ']' && *p != ' ' && *p != '\t' && *p != '\r' && *p != '\n') p++;
    return p;
}

typedef struct {
    char op[16];
    int has_code, code;
    int has_error, has_body;
    ubuf error, body;
} frame_t;

static int ueq(const ubuf *u, const char *s) {
    size_t n = strlen(s);
    if (u->n != n) return 0;
    for (size_t i = 0; i < n; i++) if (u->p[i] != (jchar) (unsigned char) s[i]) return 0;
    return 1;
}

static int parse_frame(const char *p, const char *e, frame_t *f) {
    memset(f, 0, sizeof *f);
    ubuf key = {0};
    int rc = -1;
    p = ws(p, e);
    if (p >= e || *p != '{') goto out;
    p = ws(p + 1, e);
    if (p < e && *p == '}') { rc = 0; goto out; }
    while (p < e) {
        key.n = 0;
        p = jstr(ws(p, e), e, &key);
        if (!p) goto out;
        p = ws(p, e);
        if (p >= e || *p != ':') goto out;
        p = ws(p + 1, e);
        if (p >= e) goto out;
        if (*p == '"' && (ueq(&key, "op") || ueq(&key, "error") || ueq(&key, "body"))) {
            ubuf v = {0};
            p = jstr(p, e, &v);
            if (!p) { free(v.p); goto out; }
            if (ueq(&key, "op")) {
                size_t i;
                for (i = 0; i < v.n && i + 1 < sizeof f->op; i++) f->op[i] = (char) (v.p[i] < 0x80 ? v.p[i] : '?');
                f->op[i] = 0;
                free(v.p);
            } else if (ueq(&key, "error")) {
                free(f->error.p);
                f->error = v;
                f->has_error = 1;
            } else {
                free(f->body.p);
                f->body = v;
                f->has_body = 1;
            }
        } else if (ueq(&key, "code") && (*p == '-' || (*p >= '0' && *p <= '9'))) {
            char num[24];
            size_t i = 0;
            while (p < e && i + 1 < sizeof num && (*p == '-' || (*p >= '0' && *p <= '9'))) num[i++] = *p++;
            num[i] = 0;
            f->code = (int) strtol(num, NULL, 10);
            f->has_code = 1;
            const char *q = jskip(p, e);   /* fraction or exponent, if any */
            if (!q) goto out;
            p = q;
        } else {
            p = jskip(p, e);
            if (!p) goto out;
        }
        p = ws(p, e);
        if (p < e && *p == ',') { p++; continue; }
        if (p < e && *p == '}') { rc = 0; break; }
        goto out;
    }
out:
    free(key.p);
    return rc;
}

static void free_frame(frame_t *f) {
    free(f->error.p);
    free(f->body.p);
}

/* ---------- connections ---------- */

typedef struct conn {
    struct conn *next;
    jlong id;
    int refs;                 /* guarded by g_mu: registry + worker + callers in flight */
    pthread_mutex_t mu;       /* guards fd, stop */
    pthread_mutex_t wmu;      /* serialises writes; the fd is closed only while holding it */
    pthread_cond_t cv;
    pthread_t th;
    int started;
    int fd;
    int stop;
    jobject obj;
    jmethodID m_connect, m_login, m_recv, m_disc, m_log;
    char *addr;
    int port, tries;
    bbuf login;               /* the login frame, built from the copied strings */
    long long last_send;      /* ms, guarded by wmu */
} conn;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static conn *g_list;
static jlong g_next_id = 0;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void conn_free(conn *c) {
    pthread_mutex_destroy(&c->mu);
    pthread_mutex_destroy(&c->wmu);
    pthread_cond_destroy(&c->cv);
    free(c->addr);
    free(c->login.p);
    free(c);
}

static conn *conn_get(jlong id) {
    pthread_mutex_lock(&g_mu);
    conn *c = g_list;
    while (c && c->id != id) c = c->next;
    if (c) c->refs++;
    pthread_mutex_unlock(&g_mu);
    return c;
}

static void conn_put(conn *c) {
    pthread_mutex_lock(&g_mu);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&g_mu);
    if (last) conn_free(c);
}

/* Removes from the registry; the caller then owns the registry's reference. */
static conn *conn_take(jlong id) {
    pthread_mutex_lock(&g_mu);
    conn **pp = &g_list;
    while (*pp && (*pp)->id != id) pp = &(*pp)->next;
    conn *c = *pp;
    if (c) *pp = c->next;
    pthread_mutex_unlock(&g_mu);
    return c;
}

static int stopped(conn *c) {
    pthread_mutex_lock(&c->mu);
    int s = c->stop;
    pthread_mutex_unlock(&c->mu);
    return s;
}

static int send_all(int fd, const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

static int write_frame(conn *c, const char *p, size_t n) {
    int rc = -1;
    pthread_mutex_lock(&c->wmu);
    pthread_mutex_lock(&c->mu);
    int fd = c->fd;
    pthread_mutex_unlock(&c->mu);
    if (fd >= 0 && send_all(fd, p, n) == 0) {
        c->last_send = now_ms();
        rc = 0;
    }
    pthread_mutex_unlock(&c->wmu);
    return rc;
}

/* ---------- callbacks (worker thread only; none once stop is set) ---------- */

static void check_exc(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void cb_void(conn *c, JNIEnv *env, jmethodID m) {
    if (stopped(c)) return;
    (*env)->CallVoidMethod(env, c->obj, m);
    check_exc(env);
}

static void cb_log(conn *c, JNIEnv *env, const char *msg) {
    if (stopped(c)) return;
    jstring s = (*env)->NewStringUTF(env, msg ? msg : "");   /* ASCII texts of this file only */
    if (!s) { check_exc(env); return; }
    (*env)->CallVoidMethod(env, c->obj, c->m_log, s);
    check_exc(env);
    (*env)->DeleteLocalRef(env, s);
}

static jstring new_ustring(JNIEnv *env, const ubuf *u) {
    static const jchar empty = 0;
    return (*env)->NewString(env, u->p ? u->p : &empty, (jsize) u->n);
}

static void handle_frame(conn *c, JNIEnv *env, const char *p, size_t n) {
    frame_t f;
    if (parse_frame(p, p + n, &f) != 0) {
        free_frame(&f);
        cb_log(c, env, "kmsg: bad frame ignored");
        return;
    }
    if (strcmp(f.op, "login") == 0) {
        if (!stopped(c)) {
            jstring err = new_ustring(env, &f.error);
            if (err) {
                (*env)->CallVoidMethod(env, c->obj, c->m_login, (jint) (f.has_code ? f.code : -1), err);
                (*env)->DeleteLocalRef(env, err);
            }
            check_exc(env);
        }
    } else if (strcmp(f.op, "msg") == 0) {
        if (f.has_body && !stopped(c)) {
            jstring body = new_ustring(env, &f.body);
            if (body) {
                (*env)->CallVoidMethod(env, c->obj, c->m_recv, body);
                (*env)->DeleteLocalRef(env, body);
            }
            check_exc(env);
        }
    } else if (strcmp(f.op, "ping") == 0) {
        static const char pong[] = "{\"op\":\"pong\"}\n";
        write_frame(c, pong, sizeof pong - 1);
    }
    /* "pong" and unknown ops: nothing more to do (any frame counts as activity) */
    free_frame(&f);
}

/* ---------- worker ---------- */

/* One connect attempt over every address of c->addr; -1 on failure or when stopped. */
static int try_connect(conn *c) {
    struct addrinfo hints, *res = NULL, *ai;
    char port[16];
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port, sizeof port, "%d", c->port);
    if (getaddrinfo(c->addr, port, &hints, &res) != 0) return -1;
    int fd = -1;
    for (ai = res; ai && fd < 0 && !stopped(c); ai = ai->ai_next) {
        int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (s < 0) continue;
        int fl = fcntl(s, F_GETFL, 0);
        fcntl(s, F_SETFL, fl | O_NONBLOCK);
        int ok = connect(s, ai->ai_addr, ai->ai_addrlen) == 0;
        if (!ok && errno == EINPROGRESS) {
            long long end = now_ms() + 5000;
            while (!stopped(c) && now_ms() < end) {
                struct pollfd pf = {s, POLLOUT, 0};
                int r = poll(&pf, 1, 200);
                if (r < 0 && errno != EINTR) break;
                if (r > 0) {
                    int err = 0;
                    socklen_t len = sizeof err;
                    ok = getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0;
                    break;
                }
            }
        }
        if (ok) {
            fcntl(s, F_SETFL, fl);
            fd = s;
        } else {
            close(s);
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void close_fd(conn *c) {
    pthread_mutex_lock(&c->wmu);
    pthread_mutex_lock(&c->mu);
    int fd = c->fd;
    c->fd = -1;
    pthread_mutex_unlock(&c->mu);
    pthread_mutex_unlock(&c->wmu);
    if (fd >= 0) close(fd);
}

static void *worker(void *arg) {
    conn *c = arg;
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        conn_put(c);
        return NULL;
    }
    char msg[160];
    long long deadline = now_ms() + (c->tries > 0 ? c->tries : 0);
    int fd;
    for (;;) {
        fd = try_connect(c);
        if (fd >= 0 || stopped(c)) break;
        if (now_ms() + RETRY_MS > deadline) break;
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += RETRY_MS * 1000000L;
        ts.tv_sec += ts.tv_nsec / 1000000000L;
        ts.tv_nsec %= 1000000000L;
        pthread_mutex_lock(&c->mu);
        if (!c->stop) pthread_cond_timedwait(&c->cv, &c->mu, &ts);
        pthread_mutex_unlock(&c->mu);
    }
    if (fd < 0) {
        snprintf(msg, sizeof msg, "kmsg: cannot connect to %.80s:%d", c->addr, c->port);
        cb_log(c, env, msg);
        goto drop;
    }
    pthread_mutex_lock(&c->mu);
    if (c->stop) {
        pthread_mutex_unlock(&c->mu);
        close(fd);
        goto done;
    }
    c->fd = fd;
    pthread_mutex_unlock(&c->mu);

    cb_void(c, env, c->m_connect);
    if (write_frame(c, c->login.p, c->login.n) != 0) {
        cb_log(c, env, "kmsg: login frame not sent");
        goto drop;
    }

    bbuf in = {0};
    long long last_recv = now_ms();
    char chunk[8192];
    for (;;) {
        if (stopped(c)) break;
        struct pollfd pf = {fd, POLLIN, 0};
        int r = poll(&pf, 1, 1000);
        long long t = now_ms();
        if (r < 0 && errno != EINTR) break;
        if (r > 0) {
            ssize_t k = recv(fd, chunk, sizeof chunk, 0);
            if (k < 0 && (errno == EINTR || errno == EAGAIN)) continue;
            if (k <= 0) break;                       /* closed by the peer, or shut down by close_connect */
            last_recv = t;
            if (bput(&in, chunk, (size_t) k)) break;
            size_t start = 0;
            for (size_t i = in.n - (size_t) k; i < in.n; i++) {
                if (in.p[i] != '\n') continue;
                if (i > start) handle_frame(c, env, in.p + start, i - start);
                start = i + 1;
            }
            if (start > 0) {
                memmove(in.p, in.p + start, in.n - start);
                in.n -= start;
            }
            if (in.n > MAX_FRAME) { cb_log(c, env, "kmsg: frame too long"); break; }
        } else {
            if (t - last_recv > IDLE_MS) { cb_log(c, env, "kmsg: server silent, dropping"); break; }
            pthread_mutex_lock(&c->wmu);
            long long ls = c->last_send;
            pthread_mutex_unlock(&c->wmu);
            if (t - ls >= PING_MS) {
                static const char ping[] = "{\"op\":\"ping\"}\n";
                if (write_frame(c, ping, sizeof ping - 1) != 0) break;
            }
        }
    }
    free(in.p);

drop:
    close_fd(c);
    cb_void(c, env, c->m_disc);      /* once; skipped if close_connect was called */
done:
    close_fd(c);
    (*g_vm)->DetachCurrentThread(g_vm);
    conn_put(c);
    return NULL;
}

/* ---------- JNI exports ---------- */

JNIEXPORT jlong JNICALL Java_org_evvirio_KmsgClient_create_1connect(JNIEnv *env, jobject thiz, jstring addr,
        jint port, jint tryTimes, jint uid, jstring token, jstring version, jstring usrInfo, jstring extra) {
    conn *c = calloc(1, sizeof *c);
    if (!c) return 0;
    pthread_mutex_init(&c->mu, NULL);
    pthread_mutex_init(&c->wmu, NULL);
    pthread_cond_init(&c->cv, NULL);
    c->fd = -1;
    c->port = port;
    c->tries = tryTimes;

    const char *a = addr ? (*env)->GetStringUTFChars(env, addr, NULL) : NULL;
    c->addr = strdup(a ? a : "");
    if (a) (*env)->ReleaseStringUTFChars(env, addr, a);

    char num[24];
    snprintf(num, sizeof num, "%d", (int) uid);
    bputs(&c->login, "{\"op\":\"login\",\"uid\":");
    bputs(&c->login, num);
    bputs(&c->login, ",\"token\":");
    put_jstring(&c->login, env, token);
    bputs(&c->login, ",\"version\":");
    put_jstring(&c->login, env, version);
    bputs(&c->login, ",\"usrInfo\":");
    put_jstring(&c->login, env, usrInfo);
    bputs(&c->login, ",\"extra\":");
    put_jstring(&c->login, env, extra);
    bputs(&c->login, "}\n");

    jclass cls = (*env)->GetObjectClass(env, thiz);
    c->m_connect = (*env)->GetMethodID(env, cls, "onConnect", "()V");
    c->m_login = (*env)->GetMethodID(env, cls, "onLoginRespond", "(ILjava/lang/String;)V");
    c->m_recv = (*env)->GetMethodID(env, cls, "onRecvMsg", "(Ljava/lang/String;)V");
    c->m_disc = (*env)->GetMethodID(env, cls, "onDisconnect", "()V");
    c->m_log = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!c->m_connect || !c->m_login || !c->m_recv || !c->m_disc || !c->m_log || !c->addr || !c->login.p) {
        (*env)->ExceptionClear(env);
        conn_free(c);
        return 0;
    }
    c->obj = (*env)->NewGlobalRef(env, thiz);

    pthread_mutex_lock(&g_mu);
    do { g_next_id++; } while (g_next_id == 0 || g_next_id == -1);
    c->id = g_next_id;
    c->refs = 2;                       /* the registry and the worker */
    c->next = g_list;
    g_list = c;
    pthread_mutex_unlock(&g_mu);

    if (pthread_create(&c->th, NULL, worker, c) == 0) {
        c->started = 1;
    } else {
        c->refs--;                     /* no worker; close_connect still frees it */
    }
    return c->id;
}

JNIEXPORT void JNICALL Java_org_evvirio_KmsgClient_close_1connect(JNIEnv *env, jobject thiz, jlong handle) {
    (void) thiz;
    conn *c = conn_take(handle);
    if (!c) return;
    pthread_mutex_lock(&c->mu);
    c->stop = 1;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_cond_broadcast(&c->cv);
    pthread_mutex_unlock(&c->mu);
    if (c->started) {
        if (pthread_equal(pthread_self(), c->th)) {
            pthread_detach(c->th);     /* called from a callback: the worker ends on its own */
        } else {
            pthread_join(c->th, NULL);
        }
    }
    (*env)->DeleteGlobalRef(env, c->obj);
    c->obj = NULL;
    conn_put(c);
}

JNIEXPORT void JNICALL Java_org_evvirio_KmsgClient_release_1connect(JNIEnv *env, jobject thiz, jlong handle) {
    Java_org_evvirio_KmsgClient_close_1connect(env, thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_org_evvirio_KmsgClient_send_1message(JNIEnv *env, jobject thiz, jlong handle, jstring msg) {
    (void) thiz;
    if (!msg) return JNI_FALSE;
    conn *c = conn_get(handle);
    if (!c) return JNI_FALSE;
    bbuf b = {0};
    bputs(&b, "{\"op\":\"msg\",\"body\":");
    put_jstring(&b, env, msg);
    int bad = bputs(&b, "}\n");
    jboolean ok = !bad && b.p && !stopped(c) && write_frame(c, b.p, b.n) == 0 ? JNI_TRUE : JNI_FALSE;
    free(b.p);
    conn_put(c);
    return ok;
}
