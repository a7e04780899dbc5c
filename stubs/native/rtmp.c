/*
 * Stand-in for the project's native RTMP client library (librtmp.so: the push client behind
 * rtmp/RtmpPusher, the pull source behind rtmp/RtmpSource and the player behind
 * rtmp/RtmpPlayer). The real engine is not rebuilt here.
 *
 * What it really does: rtmpInit checks that the URL has the form rtmp://host[:port]/app/stream
 * and reports RtmpListener.onNativeEvent(7, 0) (connected) or (1, 0) (connect failed; the handle
 * is marked failed and every send then returns -1). No socket is opened: the "server" accepts
 * everything. rtmpSendVideo/rtmpSendAudio return the size given and, about once per second of
 * stream time (taken from their timestamp argument), report onNativeEvent(4, kbit/s) measured
 * from the bytes sent in that second. Headers, setters and the socks5 proxy are stored; the
 * auto-bitrate callback is never called (a perfect network). Player handles are plain records.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define FN(cls, name) Java_com_pridelix_StreamPusher_rtmp_##cls##_##name

typedef struct {
    int failed;
    int via_proxy;              /* a socks5 proxy was set when the handle was made */
    char url[1024];
    unsigned char sps[256], pps[256], vps[256];
    int sps_len, pps_len, vps_len;
    int sample_rate, channels;
    int width, height, fps, video_kbps, audio_kbps;
    int drop_ms, max_mem_mb, video_type;
    int ab_min, ab_max, ab_now;
    long long window_start;   /* stream time (ms) of the current 1 s window, -1 = none yet */
    long long window_bytes;
} RtmpConn;

typedef struct {
    char url[1024];
} RtmpPlay;

static JavaVM *g_vm;
static jclass g_listener;          /* global ref to rtmp/RtmpListener */
static jmethodID g_on_event;

static pthread_mutex_t g_proxy_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_proxy_ip[256], g_proxy_user[256], g_proxy_pwd[256];
static int g_proxy_port, g_proxy_on;

static void find_listener(JNIEnv *env)
{
    if (g_listener) return;
    jclass c = (*env)->FindClass(env, "com/pridelix/StreamPusher/rtmp/RtmpListener");
    if (!c) { (*env)->ExceptionClear(env); return; }
    g_on_event = (*env)->GetStaticMethodID(env, c, "onNativeEvent", "(II)V");
    if (!g_on_event) { (*env)->ExceptionClear(env); return; }
    g_listener = (jclass)(*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
}

/* Runs in the class loader of the class that loads the library (PushManager). */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    find_listener(env);
    return JNI_VERSION_1_6;
}

static void post_event(JNIEnv *env, int event, int extra)
{
    find_listener(env);
    if (!g_listener) return;
    (*env)->CallStaticVoidMethod(env, g_listener, g_on_event, event, extra);
}

static void get_str(JNIEnv *env, jstring s, char *dst, size_t cap)
{
    dst[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    strncpy(dst, c, cap - 1);
    dst[cap - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* rtmp://host[:port]/app/stream: non-empty host, port 1..65535 if present, non-empty app and
 * stream (the stream part may carry further '/' or a query). */
static int valid_rtmp_url(const char *u)
{
    if (strncmp(u, "rtmp://", 7) != 0) return 0;
    const char *p = u + 7, *host = p;
    while (*p && *p != ':' && *p != '/') p++;
    if (p == host) return 0;
    if (*p == ':') {
        long port = 0;
        const char *d = ++p;
        while (*p >= '0' && *p <= '9') { port = port * 10 + (*p - '0'); if (port > 65535) return 0; p++; }
        if (p == d || port < 1) return 0;
    }
    if (*p++ != '/') return 0;
    const char *app = p;
    while (*p && *p != '/') p++;
    if (p == app || *p != '/') return 0;
    return p[1] != 0;
}

static RtmpConn *conn(jlong h) { return (RtmpConn *)(intptr_t)h; }

JNIEXPORT jlong JNICALL FN(RtmpPusher, rtmpInit)(JNIEnv *env, jobject thiz, jstring url)
{
    RtmpConn *c = calloc(1, sizeof(RtmpConn));
    if (!c) return 0;
    get_str(env, url, c->url, sizeof c->url);
    c->window_start = -1;
    c->failed = !valid_rtmp_url(c->url);
    pthread_mutex_lock(&g_proxy_lock);
    c->via_proxy = g_proxy_on;
    pthread_mutex_unlock(&g_proxy_lock);
    post_event(env, c->failed ? 1 : 7, 0);
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpFree)(JNIEnv *env, jobject thiz, jlong h)
{
    free(conn(h));
}

JNIEXPORT jint JNICALL FN(RtmpPusher, rtmpSendMetaData)(JNIEnv *env, jobject thiz, jlong h,
        jint w, jint hgt, jint fps, jint vkbps, jint sr, jint ch, jint akbps)
{
    RtmpConn *c = conn(h);
    if (!c || c->failed) return -1;
    c->width = w; c->height = hgt; c->fps = fps; c->video_kbps = vkbps;
    c->sample_rate = sr; c->channels = ch; c->audio_kbps = akbps;
    return 0;
}

/* Copies a parameter set, dropping a leading 3- or 4-byte start code. */
static int store_ps(JNIEnv *env, jbyteArray a, jint len, unsigned char *dst)
{
    if (!a || len <= 0) return 0;
    jsize alen = (*env)->GetArrayLength(env, a);
    if (len > alen) len = alen;
    unsigned char tmp[260];
    int n = len < (jint)sizeof tmp ? len : (int)sizeof tmp;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)tmp);
    int skip = 0;
    if (n >= 4 && !tmp[0] && !tmp[1] && !tmp[2] && tmp[3] == 1) skip = 4;
    else if (n >= 3 && !tmp[0] && !tmp[1] && tmp[2] == 1) skip = 3;
    n -= skip;
    if (n > 256) n = 256;
    memcpy(dst, tmp + skip, n);
    return n;
}

JNIEXPORT jint JNICALL FN(RtmpPusher, rtmpSendVideoHeader)(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray sps, jint sps_len, jbyteArray pps, jint pps_len, jbyteArray vps, jint vps_len)
{
    RtmpConn *c = conn(h);
    if (!c || c->failed) return -1;
    c->sps_len = store_ps(env, sps, sps_len, c->sps);
    c->pps_len = store_ps(env, pps, pps_len, c->pps);
    c->vps_len = store_ps(env, vps, vps_len, c->vps);
    return 0;
}

JNIEXPORT jint JNICALL FN(RtmpPusher, rtmpSendAccHeader)(JNIEnv *env, jobject thiz, jlong h,
        jint sr, jint ch)
{
    RtmpConn *c = conn(h);
    if (!c || c->failed) return -1;
    c->sample_rate = sr; c->channels = ch;
    return 0;
}

/* Counts the bytes and reports the rate once a second of stream time has passed. */
static jint account(JNIEnv *env, RtmpConn *c, jint ts, jbyteArray data, jint size)
{
    if (!c || c->failed || !data || size < 0) return -1;
    if (c->window_start < 0 || ts < c->window_start) {
        c->window_start = ts;          /* first packet, or the clock restarted */
        c->window_bytes = 0;
    } else if (ts - c->window_start >= 1000) {
        /* the bytes sent in [window_start, ts); bits per ms = kbit/s */
        int kbps = (int)(c->window_bytes * 8 / (ts - c->window_start));
        c->window_start = ts;
        c->window_bytes = size;
        post_event(env, 4, kbps);
        return size;
    }
    c->window_bytes += size;
    return size;
}

/* Argument 2 is the kind (1 = key frame), argument 5 the timestamp in ms. */
JNIEXPORT jint JNICALL FN(RtmpPusher, rtmpSendVideo)(JNIEnv *env, jobject thiz, jlong h,
        jint kind, jint w, jint hgt, jint ts, jbyteArray data, jint size)
{
    return account(env, conn(h), ts, data, size);
}

JNIEXPORT jint JNICALL FN(RtmpPusher, rtmpSendAudio)(JNIEnv *env, jobject thiz, jlong h,
        jint kind, jint sr, jint ch, jint ts, jbyteArray data, jint size)
{
    return account(env, conn(h), ts, data, size);
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpSetDropTime)(JNIEnv *env, jobject thiz, jlong h, jint ms)
{
    if (conn(h)) conn(h)->drop_ms = ms;
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpSetMaxMemory)(JNIEnv *env, jobject thiz, jlong h, jint mb)
{
    if (conn(h)) conn(h)->max_mem_mb = mb;
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpSetVidoeType)(JNIEnv *env, jobject thiz, jlong h, jint type)
{
    if (conn(h)) conn(h)->video_type = type;
}

/* Values in bit/s; the network never degrades, so the encoder callback is not kept. */
JNIEXPORT void JNICALL FN(RtmpPusher, rtmpSetAutoBitrate)(JNIEnv *env, jobject thiz, jlong h,
        jint min, jint max, jint now, jobject cb)
{
    RtmpConn *c = conn(h);
    if (!c) return;
    c->ab_min = min; c->ab_max = max; c->ab_now = now;
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpOpenSocket5)(JNIEnv *env, jclass cls, jstring ip,
        jint port, jstring user, jstring pwd)
{
    pthread_mutex_lock(&g_proxy_lock);
    get_str(env, ip, g_proxy_ip, sizeof g_proxy_ip);
    get_str(env, user, g_proxy_user, sizeof g_proxy_user);
    get_str(env, pwd, g_proxy_pwd, sizeof g_proxy_pwd);
    g_proxy_port = port;
    g_proxy_on = 1;
    pthread_mutex_unlock(&g_proxy_lock);
}

JNIEXPORT void JNICALL FN(RtmpPusher, rtmpCloseSocket5)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_proxy_lock);
    g_proxy_on = 0;
    g_proxy_port = 0;
    g_proxy_ip[0] = g_proxy_user[0] = g_proxy_pwd[0] = 0;
    pthread_mutex_unlock(&g_proxy_lock);
}

static jlong new_play(JNIEnv *env, jstring url)
{
    RtmpPlay *p = calloc(1, sizeof(RtmpPlay));
    if (p) get_str(env, url, p->url, sizeof p->url);
    return (jlong)(intptr_t)p;
}

JNIEXPORT jlong JNICALL FN(RtmpSource, rtmpPlayInit)(JNIEnv *env, jobject thiz, jstring url)
{
    return new_play(env, url);
}

JNIEXPORT void JNICALL FN(RtmpSource, rtmpPlayFree)(JNIEnv *env, jobject thiz, jlong h)
{
    free((RtmpPlay *)(intptr_t)h);
}

JNIEXPORT jlong JNICALL FN(RtmpPlayer, createMediaPlayer)(JNIEnv *env, jobject thiz,
        jobject surface, jstring url)
{
    return new_play(env, url);
}

JNIEXPORT jlong JNICALL FN(RtmpPlayer, destroyMediaPlayer)(JNIEnv *env, jobject thiz, jlong h)
{
    free((RtmpPlay *)(intptr_t)h);
    return 0;
}
