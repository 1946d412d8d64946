/*
 * Stand-in for the UT2 native engine, which can't be had: a plain implementation in C with JNI
 * of the natives that the Java classes in one.transport.ut2.ntv call. It is not the engine: see
 * the README for what it does differently. This header holds what its files share.
 */
#ifndef UT2NATIVE_H
#define UT2NATIVE_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

/* Frame flags; the same bits as InpStreamStatus and UT2Server.STREAM_CLOSE / STREAM_CANCEL. */
#define UT2_F_CLOSE 1
#define UT2_F_CANCEL 2
/* A frame: stream id (2 bytes), flags (1), length (4), all big-endian, then the data. */
#define UT2_FRAME_HEAD 7

/* The native pointer kept in UT2Obj.ptr. */
void *ut2_get_ptr(JNIEnv *env, jobject obj);
void ut2_set_ptr(JNIEnv *env, jobject obj, void *ptr);

/* Appends one line to the log that UT2Debug.doLog writes to stderr. */
void ut2_log(const char *fmt, ...);

/* A byte queue with its own lock; the handles of UT2Buf point to one. */
typedef struct ut2_buf {
    pthread_mutex_t lock;
    uint8_t *data;
    size_t pos, len, cap; /* the unread bytes are data[pos, len) */
} ut2_buf;

ut2_buf *ut2_buf_new(void);
void ut2_buf_free(ut2_buf *b);
void ut2_buf_put(ut2_buf *b, const void *src, size_t n);
/* Removes up to n bytes into dst (which may be NULL to drop them); returns how many. */
size_t ut2_buf_take(ut2_buf *b, void *dst, size_t n);
size_t ut2_buf_length(ut2_buf *b);

/* Writes all n bytes to a socket (blocking, no SIGPIPE); 0 on success, -1 on error. */
int ut2_send_all(int fd, const void *src, size_t n);
/* Writes one frame with one send; 0 on success, -1 on error. */
int ut2_send_frame(int fd, uint16_t stream, uint8_t flags, const void *data, uint32_t len);

/* Big-endian helpers. */
void ut2_put16(uint8_t *p, uint16_t v);
void ut2_put32(uint8_t *p, uint32_t v);
uint16_t ut2_get16(const uint8_t *p);
uint32_t ut2_get32(const uint8_t *p);

#endif
