/*
 * Stand-in for the UT2 native engine (see ut2native.h): the server side, UT2Server, and the events
 * that select delivers to a UT2Handler. One I/O thread accepts TCP connections, reads their frames
 * and the option datagrams, and queues events per shard; select delivers them on its caller's
 * thread. One mutex per server guards the connections, the queues and the counters; it is never
 * held while calling Java.
 */
#include "ut2native.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <unistd.h>

/* ConnStatus codes. */
#define CONN_RECEIVED 0x12
#define CONN_RESET 0x21
#define CONN_RELEASED 0x40

/* The counters, in UT2Stats.update's order; the ones not named here stay 0. */
#define NSTATS 31
#define ST_OPENED 0
#define ST_CLOSED 1
#define ST_UDP_RECV 2
#define ST_UDP_RECV_OPT 8
#define ST_UDP_SENT 9
#define ST_UDP_SENT_OPT 15
#define ST_TCP_RECV_DATA 18
#define ST_TCP_SENT_DATA 23

enum { EV_CONN, EV_STREAM, EV_OPT, EV_STATS };

/* An open input stream: its buffer lives from its first frame to its closing one. */
typedef struct in_stream {
    struct in_stream *next;
    uint16_t id;
    ut2_buf *buf;
} in_stream;

typedef struct conn {
    struct conn *next;
    int64_t cref;
    int shard, fd;
    int refs;     /* the server's list (then the CONN_RELEASED event) and each streamWrite running */
    int eof;      /* the read side ended: no longer polled */
    int released; /* connRelease was called */
    pthread_mutex_t wlock;
    in_stream *streams;
    uint8_t *in; /* the bytes of a frame not yet whole */
    size_t in_len, in_cap;
    uint32_t host;
    uint16_t port;
} conn;

typedef struct event {
    struct event *next;
    int kind, code; /* code: the conn status or the frame flags */
    int64_t cref;
    uint16_t stream;
    ut2_buf *buf;      /* the stream's buffer */
    ut2_buf *free_buf; /* the stream closed: freed once the event was delivered */
    conn *released;    /* CONN_RELEASED: its streams are freed once the event was delivered */
    uint32_t host; /* the datagram's sender; for CONN_RECEIVED the peer, given by onAddrChange */
    uint16_t port;
    jint stats[NSTATS];
    size_t len;
    uint8_t data[]; /* the datagram */
} event;

typedef struct {
    pthread_cond_t cond;
    event *head, *tail;
    int wakeup;
    jint stats[NSTATS];
} shard_q;

typedef struct {
    pthread_mutex_t lock;
    int udp_on, tcp_on, binding_on, nshards, next_shard;
    uint32_t udp_host, binding_host;
    uint16_t udp_cfg_port, binding_cfg_port;
    int udp_fd, tcp_fd[2], ntcp, wake_fd;
    uint16_t udp_port, tcp_port[2];
    pthread_t io;
    int running;
    volatile int stopping;
    int64_t last_cref;
    conn *conns;
    shard_q *shards;
} server;

/* ---- connections and events ---- */

static event *ev_new(int kind, int64_t cref, size_t len) {
    event *e = calloc(1, sizeof(event) + len);
    e->kind = kind;
    e->cref = cref;
    e->len = len;
    return e;
}

/* Under the lock. */
static void enqueue(server *s, int shard, event *e) {
    shard_q *q = &s->shards[shard];
    if (q->tail)
        q->tail->next = e;
    else
        q->head = e;
    q->tail = e;
    pthread_cond_signal(&q->cond);
}

static void enqueue_conn(server *s, conn *c, int status) {
    event *e = ev_new(EV_CONN, c->cref, 0);
    e->code = status;
    e->host = c->host;
    e->port = c->port;
    enqueue(s, c->shard, e);
}

static void free_streams(conn *c) {
    while (c->streams) {
        in_stream *st = c->streams;
        c->streams = st->next;
        ut2_buf_free(st->buf);
        free(st);
    }
}

/* Without the lock. The last reference closes the socket and frees the connection. */
static void conn_unref(server *s, conn *c) {
    pthread_mutex_lock(&s->lock);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&s->lock);
    if (!last)
        return;
    close(c->fd);
    free_streams(c);
    free(c->in);
    pthread_mutex_destroy(&c->wlock);
    free(c);
}

/* Without the lock. */
static void free_event(server *s, event *e) {
    ut2_buf_free(e->free_buf);
    if (e->released) {
        free_streams(e->released);
        conn_unref(s, e->released);
    }
    free(e);
}

/* Under the lock. */
static conn *find_conn(server *s, int64_t cref) {
    conn *c = s->conns;
    while (c && c->cref != cref)
        c = c->next;
    return c;
}

static void wake_io(server *s) {
    uint64_t one = 1;
    if (s->wake_fd >= 0 && write(s->wake_fd, &one, sizeof(one)) < 0)
        ut2_log("server: wakeup failed: %s", strerror(errno));
}

static const char *ip_str(uint32_t host, char *out) {
    struct in_addr a = {htonl(host)};
    return inet_ntop(AF_INET, &a, out, INET_ADDRSTRLEN);
}

/* ---- the I/O thread ---- */

/* Under the lock: connections that connRelease released leave the list for their CONN_RELEASED. */
static void sweep_released(server *s) {
    conn **pp = &s->conns;
    while (*pp) {
        conn *c = *pp;
        if (!c->released) {
            pp = &c->next;
            continue;
        }
        *pp = c->next;
        event *e = ev_new(EV_CONN, c->cref, 0);
        e->code = CONN_RELEASED;
        e->released = c;
        s->shards[c->shard].stats[ST_CLOSED]++;
        enqueue(s, c->shard, e);
        ut2_log("server: connection %lld released", (long long) c->cref);
    }
}

static void accept_conn(server *s, int lfd) {
    struct sockaddr_in sa;
    socklen_t sl = sizeof(sa);
    int fd = accept(lfd, (struct sockaddr *) &sa, &sl);
    if (fd < 0) {
        ut2_log("server: accept failed: %s", strerror(errno));
        return;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    conn *c = calloc(1, sizeof(conn));
    c->fd = fd;
    c->refs = 1;
    c->host = ntohl(sa.sin_addr.s_addr);
    c->port = ntohs(sa.sin_port);
    pthread_mutex_lock(&s->lock);
    c->cref = ++s->last_cref;
    c->shard = s->next_shard++ % s->nshards;
    pthread_mutex_unlock(&s->lock);

    char ip[INET_ADDRSTRLEN];
    uint8_t hello[8];
    ut2_put32(hello, (uint32_t) (c->cref >> 32));
    ut2_put32(hello + 4, (uint32_t) c->cref);
    if (ut2_send_frame(fd, 0, 0, hello, sizeof(hello)) < 0) {
        ut2_log("server: hello to %s:%d failed: %s", ip_str(c->host, ip), c->port, strerror(errno));
        close(fd);
        free(c);
        return;
    }
    pthread_mutex_init(&c->wlock, NULL);
    pthread_mutex_lock(&s->lock);
    c->next = s->conns;
    s->conns = c;
    s->shards[c->shard].stats[ST_OPENED]++;
    enqueue_conn(s, c, CONN_RECEIVED);
    pthread_mutex_unlock(&s->lock);
    ut2_log("server: connection %lld accepted from %s:%d on shard %d", (long long) c->cref,
            ip_str(c->host, ip), c->port, c->shard);
}

/* Under the lock: one whole frame in. A cancel ends the stream, so it comes with the close bit. */
static void on_frame(server *s, conn *c, uint16_t id, uint8_t flags, const uint8_t *data, uint32_t len) {
    in_stream **pp = &c->streams;
    while (*pp && (*pp)->id != id)
        pp = &(*pp)->next;
    if (*pp == NULL) {
        in_stream *st = calloc(1, sizeof(in_stream));
        st->id = id;
        st->buf = ut2_buf_new();
        *pp = st;
    }
    in_stream *st = *pp;
    ut2_buf_put(st->buf, data, len);
    event *e = ev_new(EV_STREAM, c->cref, 0);
    e->stream = id;
    e->code = flags & (UT2_F_CLOSE | UT2_F_CANCEL);
    e->buf = st->buf;
    if (e->code) {
        e->code |= UT2_F_CLOSE;
        e->free_buf = st->buf;
        *pp = st->next;
        free(st);
    }
    s->shards[c->shard].stats[ST_TCP_RECV_DATA]++;
    enqueue(s, c->shard, e);
}

static void read_conn(server *s, conn *c) {
    uint8_t buf[65536];
    ssize_t n = recv(c->fd, buf, sizeof(buf), 0);
    int err = errno;
    if (n < 0 && err == EINTR)
        return;
    pthread_mutex_lock(&s->lock);
    if (n <= 0) {
        c->eof = 1;
        if (!c->released) {
            ut2_log("server: connection %lld reset: %s", (long long) c->cref,
                    n == 0 ? "closed by the peer" : strerror(err));
            enqueue_conn(s, c, CONN_RESET);
        }
    } else if (!c->released) {
        if (c->in_len + n > c->in_cap) {
            c->in_cap = (c->in_len + n) * 2;
            c->in = realloc(c->in, c->in_cap);
        }
        memcpy(c->in + c->in_len, buf, n);
        c->in_len += n;
        size_t p = 0;
        while (c->in_len - p >= UT2_FRAME_HEAD) {
            uint8_t *f = c->in + p;
            uint32_t len = ut2_get32(f + 3);
            if (c->in_len - p - UT2_FRAME_HEAD < len)
                break;
            on_frame(s, c, ut2_get16(f), f[2], f + UT2_FRAME_HEAD, len);
            p += UT2_FRAME_HEAD + (size_t) len;
        }
        memmove(c->in, c->in + p, c->in_len - p);
        c->in_len -= p;
    }
    pthread_mutex_unlock(&s->lock);
}

static void read_datagram(server *s) {
    uint8_t buf[65536];
    struct sockaddr_in sa;
    socklen_t sl = sizeof(sa);
    ssize_t n = recvfrom(s->udp_fd, buf, sizeof(buf), 0, (struct sockaddr *) &sa, &sl);
    if (n < 0) {
        if (errno != EINTR)
            ut2_log("server: udp receive failed: %s", strerror(errno));
        return;
    }
    event *e = ev_new(EV_OPT, 0, n);
    memcpy(e->data, buf, n);
    e->host = ntohl(sa.sin_addr.s_addr);
    e->port = ntohs(sa.sin_port);
    pthread_mutex_lock(&s->lock);
    s->shards[0].stats[ST_UDP_RECV]++;
    s->shards[0].stats[ST_UDP_RECV_OPT]++;
    enqueue(s, 0, e);
    pthread_mutex_unlock(&s->lock);
}

static void *io_main(void *arg) {
    server *s = arg;
    struct pollfd *pfd = NULL;
    conn **pc = NULL;
    size_t cap = 0;
    while (!s->stopping) {
        pthread_mutex_lock(&s->lock);
        sweep_released(s);
        size_t n = 4;
        for (conn *c = s->conns; c; c = c->next)
            n++;
        if (n > cap) {
            cap = n * 2;
            pfd = realloc(pfd, cap * sizeof(*pfd));
            pc = realloc(pc, cap * sizeof(*pc));
        }
        n = 0;
        pfd[n++].fd = s->wake_fd;
        if (s->udp_fd >= 0)
            pfd[n++].fd = s->udp_fd;
        for (int i = 0; i < s->ntcp; i++)
            pfd[n++].fd = s->tcp_fd[i];
        size_t nfixed = n;
        for (conn *c = s->conns; c; c = c->next) {
            if (!c->eof) {
                pc[n] = c;
                pfd[n++].fd = c->fd;
            }
        }
        pthread_mutex_unlock(&s->lock);
        for (size_t i = 0; i < n; i++)
            pfd[i].events = POLLIN;

        if (poll(pfd, n, -1) < 0) {
            if (errno == EINTR)
                continue;
            ut2_log("server: poll failed: %s", strerror(errno));
            break;
        }
        for (size_t i = 0; i < n; i++) {
            if (pfd[i].revents == 0)
                continue;
            if (i >= nfixed) {
                read_conn(s, pc[i]);
            } else if (pfd[i].fd == s->wake_fd) {
                uint64_t v;
                if (read(s->wake_fd, &v, sizeof(v)) < 0)
                    ut2_log("server: wakeup read failed: %s", strerror(errno));
            } else if (pfd[i].fd == s->udp_fd) {
                read_datagram(s);
            } else {
                accept_conn(s, pfd[i].fd);
            }
        }
    }
    free(pfd);
    free(pc);
    return NULL;
}

/* ---- config, bind, start, stop ---- */

static jobject get_obj(JNIEnv *env, jobject o, const char *name, const char *cls) {
    char sig[128];
    snprintf(sig, sizeof(sig), "Lone/transport/ut2/ntv/UT2ServerArgs$%s;", cls);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
    return (*env)->GetObjectField(env, o, f);
}

static jint get_int(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static int get_bool(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"));
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_config(JNIEnv *env, jobject self, jobject args) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL) {
        s = calloc(1, sizeof(server));
        pthread_mutex_init(&s->lock, NULL);
        s->udp_fd = s->wake_fd = -1;
        ut2_set_ptr(env, self, s);
    }
    jobject udp = get_obj(env, args, "udp", "Udp");
    jobject udp_addr = get_obj(env, udp, "bindAddr", "BindAddr");
    jobject tcp = get_obj(env, args, "tcp", "Tcp");
    jobject binding = get_obj(env, tcp, "binding", "Tcp$Binding");
    jobject binding_addr = get_obj(env, binding, "bindAddr", "BindAddr");
    jobject agent = get_obj(env, args, "agent", "Agent");
    s->udp_on = get_bool(env, udp, "enabled");
    s->udp_host = (uint32_t) get_int(env, udp_addr, "host");
    s->udp_cfg_port = (uint16_t) get_int(env, udp_addr, "port");
    s->tcp_on = get_bool(env, tcp, "enabled");
    s->binding_on = get_bool(env, binding, "enabled");
    s->binding_host = (uint32_t) get_int(env, binding_addr, "host");
    s->binding_cfg_port = (uint16_t) get_int(env, binding_addr, "port");
    if (s->shards == NULL) {
        s->nshards = get_int(env, agent, "concurrency");
        if (s->nshards < 1)
            s->nshards = 1;
        s->shards = calloc(s->nshards, sizeof(shard_q));
        for (int i = 0; i < s->nshards; i++)
            pthread_cond_init(&s->shards[i].cond, NULL);
    }
}

/* A UDP socket or a TCP listener at host:port; its bound port goes to *bound. -1 on failure. */
static int open_socket(int type, uint32_t host, uint16_t port, uint16_t *bound) {
    const char *name = type == SOCK_STREAM ? "tcp" : "udp";
    char ip[INET_ADDRSTRLEN];
    int fd = socket(AF_INET, type, 0);
    int one = 1;
    struct sockaddr_in sa;
    socklen_t sl = sizeof(sa);
    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_addr.s_addr = htonl(host);
    sa.sin_port = htons(port);
    if (fd >= 0 && type == SOCK_STREAM)
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (fd < 0 || bind(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0
        || (type == SOCK_STREAM && listen(fd, 64) < 0)) {
        ut2_log("server: %s bind at %s:%d failed: %s", name, ip_str(host, ip), port, strerror(errno));
        if (fd >= 0)
            close(fd);
        return -1;
    }
    getsockname(fd, (struct sockaddr *) &sa, &sl);
    *bound = ntohs(sa.sin_port);
    ut2_log("server: %s bound at %s:%d", name, ip_str(host, ip), *bound);
    return fd;
}

static void close_sockets(server *s) {
    if (s->udp_fd >= 0)
        close(s->udp_fd);
    for (int i = 0; i < s->ntcp; i++)
        close(s->tcp_fd[i]);
    s->udp_fd = -1;
    s->ntcp = 0;
}

JNIEXPORT jboolean JNICALL Java_one_transport_ut2_ntv_UT2Server_bind(JNIEnv *env, jobject self) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL || !(s->udp_on || (s->tcp_on && s->binding_on)))
        return JNI_FALSE;
    /* With port 0 the UDP port may be taken for TCP: then try another one. */
    for (int i = 0; s->udp_on && s->udp_fd < 0 && i < 10; i++) {
        uint16_t port;
        int u = open_socket(SOCK_DGRAM, s->udp_host, s->udp_cfg_port, &port);
        if (u < 0)
            break;
        int t = open_socket(SOCK_STREAM, s->udp_host, port, &port);
        if (t < 0) {
            close(u);
            if (s->udp_cfg_port != 0)
                break;
            continue;
        }
        s->udp_fd = u;
        s->udp_port = port;
        s->tcp_fd[s->ntcp] = t;
        s->tcp_port[s->ntcp++] = port;
    }
    if (s->udp_on && s->udp_fd < 0)
        return JNI_FALSE;
    if (s->tcp_on && s->binding_on) {
        int t = open_socket(SOCK_STREAM, s->binding_host, s->binding_cfg_port, &s->tcp_port[s->ntcp]);
        if (t < 0) {
            close_sockets(s);
            return JNI_FALSE;
        }
        s->tcp_fd[s->ntcp++] = t;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_one_transport_ut2_ntv_UT2Server_getBindUdpPort(JNIEnv *env, jobject self, jint i) {
    server *s = ut2_get_ptr(env, self);
    return s != NULL && i == 0 && s->udp_fd >= 0 ? s->udp_port : 0;
}

JNIEXPORT jint JNICALL Java_one_transport_ut2_ntv_UT2Server_getBindTcpPort(JNIEnv *env, jobject self, jint i) {
    server *s = ut2_get_ptr(env, self);
    return s != NULL && i >= 0 && i < s->ntcp ? s->tcp_port[i] : 0;
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_start(JNIEnv *env, jobject self) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL || s->running)
        return;
    s->wake_fd = eventfd(0, 0);
    s->stopping = 0;
    if (pthread_create(&s->io, NULL, io_main, s) != 0) {
        ut2_log("server: start failed");
        return;
    }
    s->running = 1;
}

/* Ends the I/O thread and closes every socket. The handlers' selects are expected to have ended. */
JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_stop(JNIEnv *env, jobject self) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL)
        return;
    if (s->running) {
        s->stopping = 1;
        wake_io(s);
        pthread_join(s->io, NULL);
        s->running = 0;
    }
    pthread_mutex_lock(&s->lock);
    close_sockets(s);
    if (s->wake_fd >= 0)
        close(s->wake_fd);
    s->wake_fd = -1;
    conn *conns = s->conns;
    s->conns = NULL;
    event *events = NULL;
    for (int i = 0; i < s->nshards; i++) {
        shard_q *q = &s->shards[i];
        if (q->tail) {
            q->tail->next = events;
            events = q->head;
        }
        q->head = q->tail = NULL;
    }
    for (conn *c = conns; c; c = c->next) {
        c->released = 1;
        shutdown(c->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&s->lock);
    while (events) {
        event *e = events;
        events = e->next;
        free_event(s, e);
    }
    while (conns) {
        conn *c = conns;
        conns = c->next;
        free_streams(c);
        conn_unref(s, c);
    }
    ut2_log("server: stopped");
}

/* ---- options ---- */

static struct {
    jclass addr;
    jmethodID addr_new, conn_status, inp_status, opt_request, addr_change, on_stats;
    jfieldID host, port, transport;
} J;
static pthread_mutex_t j_lock = PTHREAD_MUTEX_INITIALIZER;

/* The Java ids, looked up once; the handler's ones are called virtually, so they reach the overrides. */
static void java_ids(JNIEnv *env) {
    pthread_mutex_lock(&j_lock);
    if (J.addr == NULL) {
        jclass a = (*env)->FindClass(env, "one/transport/ut2/ntv/UT2Addr");
        jclass h = (*env)->FindClass(env, "one/transport/ut2/ntv/UT2Handler");
        J.addr_new = (*env)->GetMethodID(env, a, "<init>", "()V");
        J.host = (*env)->GetFieldID(env, a, "host", "I");
        J.port = (*env)->GetFieldID(env, a, "port", "I");
        J.transport = (*env)->GetFieldID(env, a, "transport", "B");
        J.conn_status = (*env)->GetMethodID(env, h, "connStatus", "(JI)V");
        J.inp_status = (*env)->GetMethodID(env, h, "inpStreamStatus", "(JSIJ)V");
        J.opt_request = (*env)->GetMethodID(env, h, "optRequest", "(Lone/transport/ut2/ntv/UT2Addr;[B)V");
        J.addr_change = (*env)->GetMethodID(env, h, "onAddrChange", "(JLone/transport/ut2/ntv/UT2Addr;)V");
        J.on_stats = (*env)->GetMethodID(env, h, "onStats", "([I)V");
        J.addr = (*env)->NewGlobalRef(env, a);
    }
    pthread_mutex_unlock(&j_lock);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_optRequest(JNIEnv *env, jobject self, jobject addr,
                                                                      jbyteArray option, jint off, jint len,
                                                                      jboolean unsafe) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL)
        return;
    java_ids(env);
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_addr.s_addr = htonl((uint32_t) (*env)->GetIntField(env, addr, J.host));
    sa.sin_port = htons((uint16_t) (*env)->GetIntField(env, addr, J.port));
    uint8_t *data = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, option, off, len, (jbyte *) data);
    pthread_mutex_lock(&s->lock);
    if (s->udp_fd >= 0) {
        if (sendto(s->udp_fd, data, len, 0, (struct sockaddr *) &sa, sizeof(sa)) < 0) {
            ut2_log("server: udp send failed: %s", strerror(errno));
        } else {
            s->shards[0].stats[ST_UDP_SENT]++;
            s->shards[0].stats[ST_UDP_SENT_OPT]++;
        }
    }
    pthread_mutex_unlock(&s->lock);
    free(data);
}

/* ---- select ---- */

static jobject new_addr(JNIEnv *env, uint32_t host, uint16_t port, jbyte transport) {
    jobject a = (*env)->NewObject(env, J.addr, J.addr_new);
    (*env)->SetIntField(env, a, J.host, (jint) host);
    (*env)->SetIntField(env, a, J.port, port);
    (*env)->SetByteField(env, a, J.transport, transport);
    return a;
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void deliver(JNIEnv *env, jobject h, event *e) {
    jobject a = NULL, arr = NULL;
    switch (e->kind) {
    case EV_CONN:
        (*env)->CallVoidMethod(env, h, J.conn_status, (jlong) e->cref, (jint) e->code);
        if (e->code != CONN_RECEIVED)
            break;
        check_exception(env);
        a = new_addr(env, e->host, e->port, 2);
        (*env)->CallVoidMethod(env, h, J.addr_change, (jlong) e->cref, a);
        break;
    case EV_STREAM:
        (*env)->CallVoidMethod(env, h, J.inp_status, (jlong) e->cref, (jshort) e->stream, (jint) e->code,
                               (jlong) (intptr_t) e->buf);
        break;
    case EV_OPT:
        a = new_addr(env, e->host, e->port, 1);
        arr = (*env)->NewByteArray(env, (jsize) e->len);
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) e->len, (const jbyte *) e->data);
        (*env)->CallVoidMethod(env, h, J.opt_request, a, arr);
        break;
    case EV_STATS:
        arr = (*env)->NewIntArray(env, NSTATS);
        (*env)->SetIntArrayRegion(env, arr, 0, NSTATS, e->stats);
        (*env)->CallVoidMethod(env, h, J.on_stats, arr);
        break;
    }
    check_exception(env);
    if (a)
        (*env)->DeleteLocalRef(env, a);
    if (arr)
        (*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_select(JNIEnv *env, jobject self, jint shard,
                                                                  jobject h) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL || shard < 0 || shard >= s->nshards)
        return;
    java_ids(env);
    shard_q *q = &s->shards[shard];
    pthread_mutex_lock(&s->lock);
    while (q->head == NULL && !q->wakeup)
        pthread_cond_wait(&q->cond, &s->lock);
    event *e = q->head;
    q->head = q->tail = NULL;
    q->wakeup = 0;
    pthread_mutex_unlock(&s->lock);
    while (e) {
        event *next = e->next;
        deliver(env, h, e);
        free_event(s, e);
        e = next;
    }
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_selectWakeup(JNIEnv *env, jobject self, jint shard) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL || shard < 0 || shard >= s->nshards)
        return;
    pthread_mutex_lock(&s->lock);
    s->shards[shard].wakeup = 1;
    pthread_cond_signal(&s->shards[shard].cond);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_requestStats(JNIEnv *env, jobject self, jint shard) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL || shard < 0 || shard >= s->nshards)
        return;
    event *e = ev_new(EV_STATS, 0, 0);
    pthread_mutex_lock(&s->lock);
    memcpy(e->stats, s->shards[shard].stats, sizeof(e->stats));
    enqueue(s, shard, e);
    pthread_mutex_unlock(&s->lock);
}

/* ---- connections ---- */

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_connRelease(JNIEnv *env, jobject self, jlong cref) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL)
        return;
    pthread_mutex_lock(&s->lock);
    conn *c = find_conn(s, cref);
    if (c != NULL && !c->released) {
        c->released = 1;
        shutdown(c->fd, SHUT_RDWR);
        wake_io(s);
    }
    pthread_mutex_unlock(&s->lock);
}

/* Frames name their stream, so there is nothing to send. */
JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_streamAlloc(JNIEnv *env, jobject self, jlong cref,
                                                                       jshort stream, jshort priority,
                                                                       jint cookie) {
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Server_streamWrite(JNIEnv *env, jobject self, jlong cref,
                                                                       jshort stream, jint cookie,
                                                                       jbyteArray src, jint off, jint len,
                                                                       jint opts) {
    server *s = ut2_get_ptr(env, self);
    if (s == NULL)
        return;
    uint8_t *data = NULL;
    if (src != NULL && len > 0) {
        data = malloc(len);
        (*env)->GetByteArrayRegion(env, src, off, len, (jbyte *) data);
    } else {
        len = 0;
    }
    pthread_mutex_lock(&s->lock);
    conn *c = find_conn(s, cref);
    if (c != NULL && !c->released) {
        c->refs++;
        s->shards[c->shard].stats[ST_TCP_SENT_DATA]++;
    } else {
        c = NULL;
    }
    pthread_mutex_unlock(&s->lock);
    if (c != NULL) {
        pthread_mutex_lock(&c->wlock);
        int rc = ut2_send_frame(c->fd, (uint16_t) stream, opts & (UT2_F_CLOSE | UT2_F_CANCEL), data, len);
        int err = errno;
        pthread_mutex_unlock(&c->wlock);
        if (rc < 0)
            ut2_log("server: write to connection %lld failed: %s", (long long) cref, strerror(err));
        conn_unref(s, c);
    }
    free(data);
}
