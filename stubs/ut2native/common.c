/*
 * Stand-in for the UT2 native engine (see ut2native.h): the shared helpers, UT2Deflate, UT2Debug,
 * UT2Buf and UT2NetReader.
 */
#include "ut2native.h"

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <zlib.h>

static jfieldID ptr_field;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass obj = (*env)->FindClass(env, "one/transport/ut2/ntv/UT2Obj");
    if (obj == NULL)
        return JNI_ERR;
    ptr_field = (*env)->GetFieldID(env, obj, "ptr", "J");
    return ptr_field == NULL ? JNI_ERR : JNI_VERSION_1_6;
}

void *ut2_get_ptr(JNIEnv *env, jobject obj) {
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, ptr_field);
}

void ut2_set_ptr(JNIEnv *env, jobject obj, void *ptr) {
    (*env)->SetLongField(env, obj, ptr_field, (jlong) (intptr_t) ptr);
}

/* ---- log ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static ut2_buf log_buf = {PTHREAD_MUTEX_INITIALIZER, NULL, 0, 0, 0};

void ut2_log(const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof(line) - 1, fmt, ap);
    va_end(ap);
    if (n < 0)
        return;
    if (n > (int) sizeof(line) - 2)
        n = sizeof(line) - 2;
    line[n++] = '\n';
    ut2_buf_put(&log_buf, line, n);
}

JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2Debug_doLog(JNIEnv *env, jclass cls) {
    char chunk[4096];
    size_t n;
    pthread_mutex_lock(&log_lock);
    while ((n = ut2_buf_take(&log_buf, chunk, sizeof(chunk))) > 0)
        fwrite(chunk, 1, n, stderr);
    fflush(stderr);
    pthread_mutex_unlock(&log_lock);
}

/* ---- byte queue ---- */

ut2_buf *ut2_buf_new(void) {
    ut2_buf *b = calloc(1, sizeof(ut2_buf));
    pthread_mutex_init(&b->lock, NULL);
    return b;
}

void ut2_buf_free(ut2_buf *b) {
    if (b == NULL)
        return;
    pthread_mutex_destroy(&b->lock);
    free(b->data);
    free(b);
}

void ut2_buf_put(ut2_buf *b, const void *src, size_t n) {
    pthread_mutex_lock(&b->lock);
    if (b->pos > 0 && b->len + n > b->cap) {
        memmove(b->data, b->data + b->pos, b->len - b->pos);
        b->len -= b->pos;
        b->pos = 0;
    }
    if (b->len + n > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n)
            cap <<= 1;
        b->data = realloc(b->data, cap);
        b->cap = cap;
    }
    if (n > 0)
        memcpy(b->data + b->len, src, n);
    b->len += n;
    pthread_mutex_unlock(&b->lock);
}

size_t ut2_buf_take(ut2_buf *b, void *dst, size_t n) {
    pthread_mutex_lock(&b->lock);
    size_t k = b->len - b->pos;
    if (k > n)
        k = n;
    if (dst != NULL && k > 0)
        memcpy(dst, b->data + b->pos, k);
    b->pos += k;
    if (b->pos == b->len)
        b->pos = b->len = 0;
    pthread_mutex_unlock(&b->lock);
    return k;
}

size_t ut2_buf_length(ut2_buf *b) {
    pthread_mutex_lock(&b->lock);
    size_t k = b->len - b->pos;
    pthread_mutex_unlock(&b->lock);
    return k;
}

JNIEXPORT jint JNICALL Java_one_transport_ut2_ntv_UT2Buf_length(JNIEnv *env, jclass cls, jlong buf) {
    return (jint) ut2_buf_length((ut2_buf *) (intptr_t) buf);
}

JNIEXPORT jint JNICALL Java_one_transport_ut2_ntv_UT2Buf_get(JNIEnv *env, jclass cls, jlong buf,
                                                             jbyteArray bytes, jint off, jint len) {
    ut2_buf *b = (ut2_buf *) (intptr_t) buf;
    jbyte *dst = (*env)->GetByteArrayElements(env, bytes, NULL);
    size_t k = ut2_buf_take(b, dst + off, len);
    (*env)->ReleaseByteArrayElements(env, bytes, dst, 0);
    return (jint) k;
}

JNIEXPORT jbyteArray JNICALL Java_one_transport_ut2_ntv_UT2Buf_readAll(JNIEnv *env, jclass cls, jlong buf,
                                                                       jint limit) {
    ut2_buf *b = (ut2_buf *) (intptr_t) buf;
    pthread_mutex_lock(&b->lock);
    size_t k = b->len - b->pos;
    jbyteArray out = NULL;
    if (k <= (size_t) limit) {
        out = (*env)->NewByteArray(env, (jsize) k);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) k, (const jbyte *) b->data + b->pos);
        b->pos = b->len = 0;
    }
    pthread_mutex_unlock(&b->lock);
    return out;
}

/* ---- sockets and frames ---- */

int ut2_send_all(int fd, const void *src, size_t n) {
    const uint8_t *p = src;
    while (n > 0) {
        ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
        if (k < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        p += k;
        n -= k;
    }
    return 0;
}

int ut2_send_frame(int fd, uint16_t stream, uint8_t flags, const void *data, uint32_t len) {
    uint8_t *frame = malloc(UT2_FRAME_HEAD + (size_t) len);
    ut2_put16(frame, stream);
    frame[2] = flags;
    ut2_put32(frame + 3, len);
    if (len > 0)
        memcpy(frame + UT2_FRAME_HEAD, data, len);
    int rc = ut2_send_all(fd, frame, UT2_FRAME_HEAD + (size_t) len);
    free(frame);
    return rc;
}

void ut2_put16(uint8_t *p, uint16_t v) {
    p[0] = v >> 8;
    p[1] = v;
}

void ut2_put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24;
    p[1] = v >> 16;
    p[2] = v >> 8;
    p[3] = v;
}

uint16_t ut2_get16(const uint8_t *p) {
    return (uint16_t) (p[0] << 8 | p[1]);
}

uint32_t ut2_get32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

/* ---- UT2Deflate ---- */

JNIEXPORT jbyteArray JNICALL Java_one_transport_ut2_ntv_UT2Deflate_deflateFully(JNIEnv *env, jclass cls,
                                                                               jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *src = (*env)->GetByteArrayElements(env, bytes, NULL);
    uLongf outLen = compressBound(n);
    Bytef *out = malloc(outLen);
    int rc = compress(out, &outLen, (const Bytef *) src, n);
    (*env)->ReleaseByteArrayElements(env, bytes, src, JNI_ABORT);
    jbyteArray ret = NULL;
    if (rc == Z_OK) {
        ret = (*env)->NewByteArray(env, (jsize) outLen);
        (*env)->SetByteArrayRegion(env, ret, 0, (jsize) outLen, (const jbyte *) out);
    }
    free(out);
    return ret;
}

/* ---- UT2NetReader ---- */

typedef struct {
    int fd;
    volatile int closed;
} net_reader;

JNIEXPORT jstring JNICALL Java_one_transport_ut2_ntv_UT2NetReader_open(JNIEnv *env, jobject self, jint addr,
                                                                      jshort port) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return (*env)->NewStringUTF(env, strerror(errno));
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof(sa));
    sa.sin_family = AF_INET;
    sa.sin_addr.s_addr = htonl((uint32_t) addr);
    sa.sin_port = htons((uint16_t) port);
    if (bind(fd, (struct sockaddr *) &sa, sizeof(sa)) < 0) {
        jstring msg = (*env)->NewStringUTF(env, strerror(errno));
        close(fd);
        return msg;
    }
    net_reader *r = calloc(1, sizeof(net_reader));
    r->fd = fd;
    ut2_set_ptr(env, self, r);
    ut2_log("netreader: bound udp port %d", (uint16_t) port);
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_one_transport_ut2_ntv_UT2NetReader_read(JNIEnv *env, jobject self) {
    net_reader *r = ut2_get_ptr(env, self);
    if (r == NULL)
        return NULL;
    uint8_t buf[65536];
    while (!r->closed) {
        ssize_t n = recv(r->fd, buf, sizeof(buf), 0);
        if (r->closed)
            break;
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return NULL;
        }
        jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) buf);
        return out;
    }
    return NULL;
}

/* The reader is not freed, so a read still running in another thread never touches freed memory. */
JNIEXPORT void JNICALL Java_one_transport_ut2_ntv_UT2NetReader_close(JNIEnv *env, jobject self) {
    net_reader *r = ut2_get_ptr(env, self);
    if (r == NULL || r->closed)
        return;
    r->closed = 1;
    shutdown(r->fd, SHUT_RDWR);
    close(r->fd);
}
