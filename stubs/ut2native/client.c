/*
 * Stand-in for the UT2 native engine (see ut2native.h): the client side. UT2Cluster, UT2Mon,
 * UT2Request, UT2Pipeset and UT2Pipe speak the stand-in's frames over TCP; UT2CipherCtx,
 * UT2ZeroServer and UT2PipeMutator encrypt nothing and pass the info and the chunks through.
 * There are no threads of its own: sockets are read when select, read, getStatus, accept or recv
 * run, under one mutex that is never held while waiting.
 */
#include "ut2native.h"

#include <arpa/inet.h>
#include <errno.h>
#include <limits.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define BASIC_STREAM 0x0F00
#define PIPE_STREAM 0x0200

typedef struct {
    uint8_t *p;
    size_t len, cap;
} bytes;

typedef struct {
    uint32_t ip;
    uint16_t port;
} host;

typedef struct {
    host *hosts;
    int n;
} cluster;

typedef struct mon {
    struct mon *next;
    int wfd; /* the eventfd that wake writes to */
} mon;

enum { REQUEST, PIPE, PIPESET };

/* A request, a pipe or a pipeset: what a mon watches. */
typedef struct ep {
    struct ep *next;
    int kind;
    mon *mon;
    int cookie;
    int news;           /* something happened since a select last reported it */
    cluster *cl;        /* request, pipeset */
    uint16_t stream;
    int fd;             /* request, pipe: the connection, -1 when none */
    bytes in;           /* request, pipe: received bytes not yet cut into frames */
    int closed;
    const char *error;
    int64_t last;       /* request: ms when the connection last delivered bytes, or of execute */
    bytes body;         /* request: the body until execute */
    bytes data;         /* request: the reply; pipe: stream bytes not yet cut into chunks */
    uint8_t cref[8];    /* pipe: from the hello */
    int ready;          /* pipe: the hello was read (and the info sent) */
    int accepted;       /* pipe: accept returned it */
    struct ep *ps;      /* pipe: its pipeset while it is the pipeset's current pipe */
    struct ep *cur;     /* pipeset: the pipe of its last connection */
    int secure;         /* pipeset: the cfg has a cipher ctx, so the first chunk is the info */
    bytes name;         /* pipeset: the handler name in UTF-8 */
    int dialing;        /* pipeset: a connect runs outside the mutex */
    int64_t dialed;     /* pipeset: ms of the last connect */
} ep;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static ep *eps;
static mon *mons;

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void bytes_add(bytes *b, const void *src, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = b->len + n + 4096;
        b->p = realloc(b->p, b->cap);
    }
    if (n > 0)
        memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void bytes_drop(bytes *b, size_t n) {
    memmove(b->p, b->p + n, b->len - n);
    b->len -= n;
}

static ep *ep_live(ep *e) {
    for (ep *x = eps; x != NULL; x = x->next)
        if (x == e)
            return e;
    return NULL;
}

static mon *mon_live(mon *m) {
    for (mon *x = mons; x != NULL; x = x->next)
        if (x == m)
            return m;
    return NULL;
}

static ep *ep_add(int kind) {
    ep *e = calloc(1, sizeof(ep));
    e->kind = kind;
    e->fd = -1;
    e->last = now_ms();
    e->next = eps;
    eps = e;
    return e;
}

static void ep_free(ep *e) {
    for (ep **pp = &eps; *pp != NULL; pp = &(*pp)->next) {
        if (*pp == e) {
            *pp = e->next;
            break;
        }
    }
    if (e->fd >= 0)
        close(e->fd);
    if (e->ps != NULL)
        e->ps->cur = NULL;
    if (e->cur != NULL) {
        if (e->cur->accepted)
            e->cur->ps = NULL;
        else
            ep_free(e->cur);
    }
    free(e->in.p);
    free(e->body.p);
    free(e->data.p);
    free(e->name.p);
    free(e);
}

/* Ends the connection; error NULL means a clean close. */
static void finish(ep *e, const char *error) {
    e->closed = 1;
    e->error = error;
    e->news = 1;
    if (e->fd >= 0)
        close(e->fd);
    e->fd = -1;
}

/* One frame with the 4-byte length and the chunk on the pipe's stream. */
static void send_chunk(ep *p, const uint8_t *a, size_t an, const uint8_t *b, size_t bn) {
    uint8_t *buf = malloc(4 + an + bn);
    ut2_put32(buf, an + bn);
    if (an > 0)
        memcpy(buf + 4, a, an);
    if (bn > 0)
        memcpy(buf + 4 + an, b, bn);
    ut2_send_frame(p->fd, p->stream, 0, buf, 4 + an + bn);
    free(buf);
}

static void on_frame(ep *e, uint16_t stream, uint8_t flags, const uint8_t *data, uint32_t len) {
    if (stream == 0) {
        if (len >= 8)
            memcpy(e->cref, data, 8);
        if (e->kind == PIPE && !e->ready) {
            e->ready = 1;
            if (e->ps != NULL) {
                if (e->ps->secure)
                    send_chunk(e, e->cref, 8, e->ps->name.p, e->ps->name.len);
                e->ps->news = 1;
            }
        }
        return;
    }
    if (stream != e->stream)
        return;
    if (len > 0) {
        bytes_add(&e->data, data, len);
        e->news = 1;
    }
    if (flags & UT2_F_CANCEL)
        finish(e, "RSET");
    else if (flags & UT2_F_CLOSE)
        finish(e, NULL);
}

/* Reads what the connection of a request or pipe has, without waiting. */
static void pump(ep *e) {
    if (e->fd < 0)
        return;
    int eof = 0;
    for (;;) {
        if (e->in.cap - e->in.len < 65536) {
            e->in.cap = e->in.len + 65536;
            e->in.p = realloc(e->in.p, e->in.cap);
        }
        ssize_t k = recv(e->fd, e->in.p + e->in.len, e->in.cap - e->in.len, MSG_DONTWAIT);
        if (k > 0) {
            e->in.len += k;
            e->last = now_ms();
        } else if (k < 0 && errno == EINTR) {
            continue;
        } else {
            eof = k == 0 || (errno != EAGAIN && errno != EWOULDBLOCK);
            break;
        }
    }
    size_t off = 0;
    while (e->fd >= 0 && e->in.len - off >= UT2_FRAME_HEAD) {
        uint8_t *f = e->in.p + off;
        uint32_t len = ut2_get32(f + 3);
        if (e->in.len - off - UT2_FRAME_HEAD < len)
            break;
        on_frame(e, ut2_get16(f), f[2], f + UT2_FRAME_HEAD, len);
        off += UT2_FRAME_HEAD + len;
    }
    bytes_drop(&e->in, off);
    if (eof && !e->closed)
        finish(e, "RSET");
}

/* Connects to the first host that takes it; -1 when none does. */
static int dial(const host *h, int n) {
    for (int i = 0; i < n; i++) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in sa;
        memset(&sa, 0, sizeof(sa));
        sa.sin_family = AF_INET;
        sa.sin_addr.s_addr = htonl(h[i].ip);
        sa.sin_port = htons(h[i].port);
        if (connect(fd, (struct sockaddr *) &sa, sizeof(sa)) == 0) {
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
            return fd;
        }
        close(fd);
    }
    return -1;
}

static host *copy_hosts(cluster *cl, int *n) {
    *n = cl != NULL ? cl->n : 0;
    host *h = malloc(sizeof(host) * (*n + 1));
    if (*n > 0)
        memcpy(h, cl->hosts, sizeof(host) * *n);
    return h;
}

/* -1: the pipeset needs no connect; else ms until it may connect (at most once a second). */
static int64_t dial_due(ep *s, int64_t t) {
    ep *c = s->cur;
    if (s->dialing || (c != NULL && !(c->closed && (c->accepted || !c->ready))))
        return -1;
    return s->dialed + 1000 > t ? s->dialed + 1000 - t : 0;
}

/* Connects a pipeset, without the mutex while connecting; returns it, or NULL once closed. */
static ep *redial(ep *s) {
    int n;
    host *h = copy_hosts(s->cl, &n);
    s->dialing = 1;
    s->dialed = now_ms();
    pthread_mutex_unlock(&mtx);
    int fd = dial(h, n);
    free(h);
    pthread_mutex_lock(&mtx);
    if (ep_live(s) == NULL) {
        if (fd >= 0)
            close(fd);
        return NULL;
    }
    s->dialing = 0;
    if (fd < 0)
        return s;
    if (s->cur != NULL) {
        if (s->cur->accepted)
            s->cur->ps = NULL;
        else
            ep_free(s->cur);
    }
    ep *p = ep_add(PIPE);
    p->fd = fd;
    p->stream = s->stream;
    p->ps = s;
    s->cur = p;
    return s;
}

/* The UT2StreamCfg handler read as a number, else dflt. */
static uint16_t stream_id(JNIEnv *env, jobject cfg, uint16_t dflt) {
    jclass cls = (*env)->GetObjectClass(env, cfg);
    jstring h = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, cls, "handler", "Ljava/lang/String;"));
    uint16_t id = dflt;
    if (h != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, h, NULL);
        char *end;
        long v = strtol(s, &end, 0);
        if (end != s && *end == 0)
            id = (uint16_t) v;
        (*env)->ReleaseStringUTFChars(env, h, s);
    }
    return id;
}

static void set_mon(JNIEnv *env, jobject self, jobject jmon, jint cookie) {
    mon *m = jmon != NULL ? ut2_get_ptr(env, jmon) : NULL;
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e != NULL) {
        e->mon = mon_live(m);
        e->cookie = cookie;
    }
    pthread_mutex_unlock(&mtx);
}

static void ep_close(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e != NULL) {
        if (e->kind == PIPE && e->fd >= 0)
            ut2_send_frame(e->fd, e->stream, UT2_F_CLOSE, NULL, 0);
        ep_free(e);
    }
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, NULL);
}

/* ---- UT2Cluster ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Cluster_init(JNIEnv *env, jobject self, jobject pool) {
    ut2_set_ptr(env, self, calloc(1, sizeof(cluster)));
}

static host read_host(JNIEnv *env, jobject addr) {
    jclass cls = (*env)->GetObjectClass(env, addr);
    host h;
    h.ip = (*env)->GetIntField(env, addr, (*env)->GetFieldID(env, cls, "host", "I"));
    int tcp = (*env)->GetIntField(env, addr, (*env)->GetFieldID(env, cls, "tcpPort", "I"));
    int udp = (*env)->GetIntField(env, addr, (*env)->GetFieldID(env, cls, "udpPort", "I"));
    h.port = tcp != 0 ? tcp : udp;
    return h;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Cluster_addHost(JNIEnv *env, jobject self, jobject addr) {
    cluster *c = ut2_get_ptr(env, self);
    host h = read_host(env, addr);
    pthread_mutex_lock(&mtx);
    c->hosts = realloc(c->hosts, sizeof(host) * (c->n + 1));
    c->hosts[c->n++] = h;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Cluster_update(JNIEnv *env, jobject self, jobjectArray addrs) {
    cluster *c = ut2_get_ptr(env, self);
    int n = (*env)->GetArrayLength(env, addrs);
    host *h = malloc(sizeof(host) * (n + 1));
    for (int i = 0; i < n; i++) {
        jobject addr = (*env)->GetObjectArrayElement(env, addrs, i);
        h[i] = read_host(env, addr);
        (*env)->DeleteLocalRef(env, addr);
    }
    pthread_mutex_lock(&mtx);
    free(c->hosts);
    c->hosts = h;
    c->n = n;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jbyteArray JNICALL Java_one_transport_ut2_ntv_UT2Cluster_getProps(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Cluster_close(JNIEnv *env, jobject self) {
    cluster *c = ut2_get_ptr(env, self);
    if (c == NULL)
        return;
    pthread_mutex_lock(&mtx);
    for (ep *e = eps; e != NULL; e = e->next)
        if (e->cl == c)
            e->cl = NULL;
    free(c->hosts);
    free(c);
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, NULL);
}

/* ---- UT2Mon ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Mon_init(JNIEnv *env, jobject self, jobject pool) {
    mon *m = calloc(1, sizeof(mon));
    m->wfd = eventfd(0, EFD_NONBLOCK);
    pthread_mutex_lock(&mtx);
    m->next = mons;
    mons = m;
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, m);
}

/*
 * Edge-like: returns the cookies of the watched objects with news since they were last reported,
 * at once when there are some, else after waiting for their sockets, a wake or the timeout.
 */
JNIEXPORT jintArray JNICALL Java_one_transport_ut2_ntv_UT2Mon_select(JNIEnv *env, jobject self, jlong timeout) {
    mon *m = ut2_get_ptr(env, self);
    int64_t end = now_ms() + (timeout < 0 ? 0 : timeout > INT_MAX ? INT_MAX : timeout);
    int *cookies = NULL, n = 0, woke = 0;
    struct pollfd *fds = NULL;
    pthread_mutex_lock(&mtx);
    while (mon_live(m) != NULL) {
        int64_t t = now_ms();
        int64_t wait = end - t;
        ep *due = NULL;
        int k = 0;
        for (ep *e = eps; e != NULL; e = e->next) {
            if (e->mon != m)
                continue;
            k++;
            if (e->kind == PIPESET) {
                int64_t d = dial_due(e, t);
                if (d == 0)
                    due = e;
                else if (d > 0 && d < wait)
                    wait = d;
            }
        }
        if (due != NULL) {
            redial(due);
            continue;
        }
        cookies = realloc(cookies, sizeof(int) * (k + 1));
        fds = realloc(fds, sizeof(struct pollfd) * (k + 1));
        fds[0].fd = m->wfd;
        fds[0].events = POLLIN;
        for (ep *e = eps; e != NULL; e = e->next) {
            ep *c = e->kind == PIPESET ? e->cur : e;
            if (e->mon == m && c != NULL)
                pump(c);
        }
        int nfds = 1;
        n = 0;
        for (ep *e = eps; e != NULL; e = e->next) {
            if (e->mon != m)
                continue;
            ep *c = e->kind == PIPESET ? e->cur : e;
            if (c != NULL && c->fd >= 0) {
                fds[nfds].fd = c->fd;
                fds[nfds++].events = POLLIN;
            }
            if (e->news) {
                e->news = 0;
                cookies[n++] = e->cookie;
            }
        }
        if (n > 0 || woke || t >= end)
            break;
        pthread_mutex_unlock(&mtx);
        poll(fds, nfds, wait > INT_MAX ? INT_MAX : (int) wait);
        pthread_mutex_lock(&mtx);
        if (fds[0].revents && mon_live(m) != NULL) {
            uint64_t v;
            if (read(m->wfd, &v, sizeof(v)) > 0)
                woke = 1;
        }
    }
    pthread_mutex_unlock(&mtx);
    jintArray out = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, out, 0, n, cookies);
    free(cookies);
    free(fds);
    return out;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Mon_wake(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    mon *m = mon_live(ut2_get_ptr(env, self));
    if (m != NULL) {
        uint64_t one = 1;
        if (write(m->wfd, &one, sizeof(one)) < 0)
            ut2_log("mon: wake failed");
    }
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Mon_close(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    mon *m = mon_live(ut2_get_ptr(env, self));
    if (m != NULL) {
        for (mon **pp = &mons; *pp != NULL; pp = &(*pp)->next) {
            if (*pp == m) {
                *pp = m->next;
                break;
            }
        }
        for (ep *e = eps; e != NULL; e = e->next)
            if (e->mon == m)
                e->mon = NULL;
        close(m->wfd);
        free(m);
    }
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, NULL);
}

/* ---- UT2Request ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_init(JNIEnv *env, jobject self, jobject jcluster,
                                                                  jobject cfg) {
    uint16_t stream = stream_id(env, cfg, BASIC_STREAM);
    cluster *cl = ut2_get_ptr(env, jcluster);
    pthread_mutex_lock(&mtx);
    ep *e = ep_add(REQUEST);
    e->cl = cl;
    e->stream = stream;
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, e);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_close(JNIEnv *env, jobject self) {
    ep_close(env, self);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_setMon(JNIEnv *env, jobject self, jobject jmon,
                                                                    jint cookie) {
    set_mon(env, self, jmon, cookie);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_write(JNIEnv *env, jobject self, jbyteArray chunk,
                                                                   jint off, jint len) {
    jbyte *src = (*env)->GetByteArrayElements(env, chunk, NULL);
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e != NULL)
        bytes_add(&e->body, src + off, len);
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseByteArrayElements(env, chunk, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_execute(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e == NULL) {
        pthread_mutex_unlock(&mtx);
        return;
    }
    int n;
    host *h = copy_hosts(e->cl, &n);
    uint16_t stream = e->stream;
    bytes body = e->body;
    memset(&e->body, 0, sizeof(bytes));
    e->last = now_ms();
    if (n == 0) {
        finish(e, "NCNT");
        pthread_mutex_unlock(&mtx);
        free(h);
        free(body.p);
        return;
    }
    pthread_mutex_unlock(&mtx);
    int fd = dial(h, n);
    if (fd >= 0 && ut2_send_frame(fd, stream, UT2_F_CLOSE, body.p, body.len) < 0) {
        close(fd);
        fd = -1;
    }
    free(h);
    free(body.p);
    pthread_mutex_lock(&mtx);
    if (ep_live(e) == NULL) {
        if (fd >= 0)
            close(fd);
    } else if (fd < 0) {
        finish(e, "RSET");
    } else {
        e->fd = fd;
    }
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jint JNICALL Java_one_transport_ut2_ntv_UT2Request_read(JNIEnv *env, jobject self, jbyteArray chunk,
                                                                  jint off, jint len) {
    jint k = 0;
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e != NULL) {
        pump(e);
        k = e->data.len < (size_t) len ? (jint) e->data.len : len;
        (*env)->SetByteArrayRegion(env, chunk, off, k, (const jbyte *) e->data.p);
        bytes_drop(&e->data, k);
    }
    pthread_mutex_unlock(&mtx);
    return k;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Request_getStatus(JNIEnv *env, jobject self, jobject status) {
    pthread_mutex_lock(&mtx);
    ep *e = ep_live(ut2_get_ptr(env, self));
    if (e == NULL) {
        pthread_mutex_unlock(&mtx);
        return;
    }
    pump(e);
    jboolean closed = (jboolean) e->closed;
    jint avail = (jint) e->data.len;
    const char *error = e->error;
    jint delay = (jint) (now_ms() - e->last);
    pthread_mutex_unlock(&mtx);
    jclass cls = (*env)->GetObjectClass(env, status);
    (*env)->SetBooleanField(env, status, (*env)->GetFieldID(env, cls, "closed", "Z"), closed);
    (*env)->SetIntField(env, status, (*env)->GetFieldID(env, cls, "bytesAvail", "I"), avail);
    (*env)->SetObjectField(env, status, (*env)->GetFieldID(env, cls, "error", "Ljava/lang/String;"),
                           error != NULL ? (*env)->NewStringUTF(env, error) : NULL);
    (*env)->SetIntField(env, status, (*env)->GetFieldID(env, cls, "connDelay", "I"), delay);
}

/* ---- UT2Pipeset ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipeset_init(JNIEnv *env, jobject self, jobject jcluster,
                                                                  jobject cfg) {
    uint16_t stream = stream_id(env, cfg, PIPE_STREAM);
    jclass cls = (*env)->GetObjectClass(env, cfg);
    jobject ctx = (*env)->GetObjectField(env, cfg,
            (*env)->GetFieldID(env, cls, "cipherCtx", "Lone/transport/ut2/ntv/UT2CipherCtx;"));
    jstring h = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, cls, "handler", "Ljava/lang/String;"));
    bytes name = {NULL, 0, 0};
    if (ctx != NULL && h != NULL) {
        jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h), "getBytes",
                                                 "(Ljava/lang/String;)[B");
        jbyteArray b = (*env)->CallObjectMethod(env, h, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
        jbyte *src = (*env)->GetByteArrayElements(env, b, NULL);
        bytes_add(&name, src, (*env)->GetArrayLength(env, b));
        (*env)->ReleaseByteArrayElements(env, b, src, JNI_ABORT);
    }
    cluster *cl = ut2_get_ptr(env, jcluster);
    pthread_mutex_lock(&mtx);
    ep *e = ep_add(PIPESET);
    e->cl = cl;
    e->stream = stream;
    e->secure = ctx != NULL;
    e->name = name;
    e->dialed = now_ms() - 1000;
    pthread_mutex_unlock(&mtx);
    ut2_set_ptr(env, self, e);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipeset_setMon(JNIEnv *env, jobject self, jobject jmon,
                                                                    jint cookie) {
    set_mon(env, self, jmon, cookie);
}

JNIEXPORT jobject JNICALL Java_one_transport_ut2_ntv_UT2Pipeset_accept(JNIEnv *env, jobject self) {
    jobject out = NULL;
    pthread_mutex_lock(&mtx);
    ep *s = ep_live(ut2_get_ptr(env, self));
    if (s != NULL && dial_due(s, now_ms()) == 0)
        s = redial(s);
    if (s != NULL && s->cur != NULL) {
        ep *p = s->cur;
        pump(p);
        if (p->ready && !p->accepted) {
            p->accepted = 1;
            jclass cls = (*env)->FindClass(env, "one/transport/ut2/ntv/UT2Pipe");
            out = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
            ut2_set_ptr(env, out, p);
        }
    }
    pthread_mutex_unlock(&mtx);
    return out;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipeset_close(JNIEnv *env, jobject self) {
    ep_close(env, self);
}

/* ---- UT2Pipe ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipe_setMon(JNIEnv *env, jobject self, jobject jmon,
                                                                 jint cookie) {
    set_mon(env, self, jmon, cookie);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipe_send(JNIEnv *env, jobject self, jbyteArray chunk) {
    jsize n = (*env)->GetArrayLength(env, chunk);
    jbyte *src = (*env)->GetByteArrayElements(env, chunk, NULL);
    pthread_mutex_lock(&mtx);
    ep *p = ep_live(ut2_get_ptr(env, self));
    if (p != NULL && p->fd >= 0)
        send_chunk(p, (const uint8_t *) src, n, NULL, 0);
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseByteArrayElements(env, chunk, src, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_one_transport_ut2_ntv_UT2Pipe_recv(JNIEnv *env, jobject self) {
    jbyteArray out = NULL;
    pthread_mutex_lock(&mtx);
    ep *p = ep_live(ut2_get_ptr(env, self));
    if (p != NULL) {
        pump(p);
        if (p->data.len >= 4 && p->data.len - 4 >= ut2_get32(p->data.p)) {
            uint32_t n = ut2_get32(p->data.p);
            out = (*env)->NewByteArray(env, n);
            (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) p->data.p + 4);
            bytes_drop(&p->data, 4 + n);
        }
    }
    pthread_mutex_unlock(&mtx);
    return out;
}

JNIEXPORT jboolean JNICALL Java_one_transport_ut2_ntv_UT2Pipe_isClosed(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    ep *p = ep_live(ut2_get_ptr(env, self));
    jboolean closed = p == NULL || p->closed;
    pthread_mutex_unlock(&mtx);
    return closed;
}

JNIEXPORT jstring JNICALL Java_one_transport_ut2_ntv_UT2Pipe_getError(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mtx);
    ep *p = ep_live(ut2_get_ptr(env, self));
    const char *error = p != NULL ? p->error : NULL;
    pthread_mutex_unlock(&mtx);
    return error != NULL ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Pipe_close(JNIEnv *env, jobject self) {
    ep_close(env, self);
}

/* ---- UT2CipherCtx, UT2ZeroServer: nothing to keep ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2CipherCtx_init(JNIEnv *env, jobject self, jobject pool) {
    ut2_set_ptr(env, self, calloc(1, 1));
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2CipherCtx_close(JNIEnv *env, jobject self) {
    free(ut2_get_ptr(env, self));
    ut2_set_ptr(env, self, NULL);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2ZeroServer_init(JNIEnv *env, jobject self) {
    ut2_set_ptr(env, self, calloc(1, 1));
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2ZeroServer_close(JNIEnv *env, jobject self) {
    free(ut2_get_ptr(env, self));
    ut2_set_ptr(env, self, NULL);
}

/* ---- UT2PipeMutator: chunks pass through unchanged ---- */

typedef struct {
    int info_seen;
} mutator;

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2PipeMutator_init(JNIEnv *env, jobject self, jobject zero) {
    ut2_set_ptr(env, self, calloc(1, sizeof(mutator)));
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2PipeMutator_close(JNIEnv *env, jobject self) {
    free(ut2_get_ptr(env, self));
    ut2_set_ptr(env, self, NULL);
}

static jboolean call(JNIEnv *env, jobject self, const char *name, jbyteArray chunk) {
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "([B)Z");
    return (*env)->CallBooleanMethod(env, self, mid, chunk);
}

/* The first chunk is the info: the 8-byte cRef (big-endian), then the handler name in UTF-8. */
JNIEXPORT jboolean JNICALL Java_one_transport_ut2_ntv_UT2PipeMutator_putInputChunk(JNIEnv *env, jobject self,
                                                                                  jbyteArray chunk) {
    mutator *m = ut2_get_ptr(env, self);
    if (m == NULL)
        return JNI_FALSE;
    if (m->info_seen)
        return call(env, self, "handleInputChunk", chunk);
    m->info_seen = 1;
    jsize n = (*env)->GetArrayLength(env, chunk);
    if (n < 8)
        return JNI_FALSE;
    uint8_t head[8];
    (*env)->GetByteArrayRegion(env, chunk, 0, 8, (jbyte *) head);
    jlong cref = (jlong) ((uint64_t) ut2_get32(head) << 32 | ut2_get32(head + 4));
    jbyteArray rest = (*env)->NewByteArray(env, n - 8);
    jbyte *all = (*env)->GetByteArrayElements(env, chunk, NULL);
    (*env)->SetByteArrayRegion(env, rest, 0, n - 8, all + 8);
    (*env)->ReleaseByteArrayElements(env, chunk, all, JNI_ABORT);
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobject name = (*env)->NewObject(env, str, (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V"),
                                     rest, (*env)->NewStringUTF(env, "UTF-8"));
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "handleInfo",
                                        "(JLjava/lang/String;)Z");
    return (*env)->CallBooleanMethod(env, self, mid, cref, name);
}

JNIEXPORT jboolean JNICALL Java_one_transport_ut2_ntv_UT2PipeMutator_putOutputChunk(JNIEnv *env, jobject self,
                                                                                   jbyteArray chunk) {
    if (ut2_get_ptr(env, self) == NULL)
        return JNI_FALSE;
    return call(env, self, "handleOutputChunk", chunk);
}
