/*
 * Stand-in for the rest of the project's native media library (libadapter.so): the libyuv-based
 * conversions behind video/YuvConvertor, the FFmpeg (swresample) resampler behind
 * audio/filter/AudioResampler and the FFmpeg audio-file decoder behind
 * audio/filter/AudioFileParser. Those engines are not rebuilt here; adapter.c holds the other
 * parts of the library.
 *
 * What it really does:
 * - YuvConvertor: real BT.601 (studio range) conversions on contiguous planes (Y stride = width,
 *   U and V stride = width / 2): NV21 -> I420; RGBA bytes (R,G,B,A, libyuv's "ABGR") -> I420
 *   with a row stride in bytes (convertABGRToYUVI420) or from a width x height source scaled
 *   (nearest pixel) to dstW x dstH (convertABGRToI420, arguments as VideoSource passes them);
 *   the unused copyPlane, I420 -> NV21/NV12 (rotation ignored) and I420 -> ARGB (bytes B,G,R,A).
 * - AudioResampler: one process-wide S16 resampler: linear interpolation across chunk borders,
 *   channel up-mix (copy) / down-mix (average); copies the input when not initialised.
 * - AudioFileParser: opens 16-bit PCM WAV files for real (fills AudioFormat.sampleRate,
 *   channelNum, byteWidth) and hands out blocks of 1024 frames; any other file gets handle 0, so
 *   the Java side falls back to MediaExtractor/MediaCodec.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(cls, name) Java_com_pridelix_StreamPusher_##cls##_##name

/* ---------------------------------------------------------------- YUV helpers (pure C) */

static inline uint8_t clamp255(int v) { return (uint8_t)(v < 0 ? 0 : v > 255 ? 255 : v); }
static inline uint8_t rgb_y(int r, int g, int b) { return clamp255(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16); }
static inline uint8_t rgb_u(int r, int g, int b) { return clamp255(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); }
static inline uint8_t rgb_v(int r, int g, int b) { return clamp255(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); }

/* RGBA (bytes R,G,B,A) of sw x sh with a row stride in bytes -> I420 of dw x dh (nearest pixel).
 * Chroma is the average of each 2x2 block. dst must hold dw*dh*3/2 bytes. */
static void rgba_to_i420(const uint8_t *src, int stride, int sw, int sh, uint8_t *dst, int dw, int dh)
{
    uint8_t *y = dst, *u = dst + dw * dh, *v = u + (dw / 2) * (dh / 2);
    for (int j = 0; j < dh; j++) {
        const uint8_t *row = src + (long)(j * (long)sh / dh) * stride;
        for (int i = 0; i < dw; i++) {
            const uint8_t *p = row + (long)(i * (long)sw / dw) * 4;
            y[(long)j * dw + i] = rgb_y(p[0], p[1], p[2]);
        }
    }
    for (int j = 0; j < dh / 2; j++) {
        for (int i = 0; i < dw / 2; i++) {
            int r = 0, g = 0, b = 0;
            for (int k = 0; k < 4; k++) {
                int sx = (int)((long)(2 * i + (k & 1)) * sw / dw), sy = (int)((long)(2 * j + (k >> 1)) * sh / dh);
                const uint8_t *p = src + (long)sy * stride + (long)sx * 4;
                r += p[0]; g += p[1]; b += p[2];
            }
            r = (r + 2) / 4; g = (g + 2) / 4; b = (b + 2) / 4;
            u[(long)j * (dw / 2) + i] = rgb_u(r, g, b);
            v[(long)j * (dw / 2) + i] = rgb_v(r, g, b);
        }
    }
}

/* NV21 (Y, then V,U interleaved with stride w) -> separate Y, U, V planes. */
static void nv21_to_i420(const uint8_t *sy, const uint8_t *vu, uint8_t *dy, uint8_t *du, uint8_t *dv, int w, int h)
{
    memcpy(dy, sy, (size_t)w * h);
    for (long i = 0; i < (long)(w / 2) * (h / 2); i++) {
        dv[i] = vu[2 * i];
        du[i] = vu[2 * i + 1];
    }
}

/* I420 -> ARGB in libyuv's byte order (B,G,R,A). */
static void i420_to_argb(const uint8_t *src, uint8_t *dst, int w, int h)
{
    const uint8_t *y = src, *u = src + w * h, *v = u + (w / 2) * (h / 2);
    for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
            int c = 298 * (y[(long)j * w + i] - 16);
            long k = (long)(j / 2) * (w / 2) + i / 2;
            int d = u[k] - 128, e = v[k] - 128;
            uint8_t *p = dst + ((long)j * w + i) * 4;
            p[0] = clamp255((c + 516 * d + 128) >> 8);
            p[1] = clamp255((c - 100 * d - 208 * e + 128) >> 8);
            p[2] = clamp255((c + 409 * e + 128) >> 8);
            p[3] = 255;
        }
    }
}

/* ---------------------------------------------------------------- ByteBuffer access */

typedef struct { uint8_t *p; long cap; jbyteArray arr; jbyte *elems; } Buf;

/* Direct buffers by address; heap buffers through array()/arrayOffset(). Index 0 is absolute. */
static int buf_get(JNIEnv *env, jobject bb, Buf *b)
{
    memset(b, 0, sizeof *b);
    if (!bb) return 0;
    b->p = (*env)->GetDirectBufferAddress(env, bb);
    if (b->p) { b->cap = (long)(*env)->GetDirectBufferCapacity(env, bb); return 1; }
    jclass c = (*env)->GetObjectClass(env, bb);
    jmethodID has = (*env)->GetMethodID(env, c, "hasArray", "()Z");
    jmethodID arr = (*env)->GetMethodID(env, c, "array", "()[B");
    jmethodID off = (*env)->GetMethodID(env, c, "arrayOffset", "()I");
    jmethodID cap = (*env)->GetMethodID(env, c, "capacity", "()I");
    (*env)->DeleteLocalRef(env, c);
    if (!has || !arr || !off || !cap || !(*env)->CallBooleanMethod(env, bb, has)) { (*env)->ExceptionClear(env); return 0; }
    b->arr = (jbyteArray)(*env)->CallObjectMethod(env, bb, arr);
    jint o = (*env)->CallIntMethod(env, bb, off);
    b->cap = (*env)->CallIntMethod(env, bb, cap);
    if ((*env)->ExceptionCheck(env) || !b->arr) { (*env)->ExceptionClear(env); return 0; }
    b->elems = (*env)->GetByteArrayElements(env, b->arr, NULL);
    if (!b->elems) return 0;
    b->p = (uint8_t *)b->elems + o;
    return 1;
}

static void buf_release(JNIEnv *env, Buf *b, int written)
{
    if (b->elems) (*env)->ReleaseByteArrayElements(env, b->arr, b->elems, written ? 0 : JNI_ABORT);
    if (b->arr) (*env)->DeleteLocalRef(env, b->arr);
    b->elems = NULL; b->arr = NULL;
}

/* ---------------------------------------------------------------- YuvConvertor */

/* VideoSource passes (rgba, i420, rgbaSize, width, height, width, height). */
JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertABGRToI420)(JNIEnv *env, jobject thiz,
        jbyteArray rgba, jbyteArray i420, jint src_len, jint w, jint h, jint dw, jint dh)
{
    if (!rgba || !i420 || w <= 0 || h <= 0 || dw <= 0 || dh <= 0) return -1;
    if ((*env)->GetArrayLength(env, rgba) < (jlong)w * h * 4 || src_len < (jlong)w * h * 4 ||
        (*env)->GetArrayLength(env, i420) < (jlong)dw * dh * 3 / 2) return -1;
    jbyte *s = (*env)->GetByteArrayElements(env, rgba, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, i420, NULL);
    if (s && d) rgba_to_i420((uint8_t *)s, w * 4, w, h, (uint8_t *)d, dw, dh);
    if (s) (*env)->ReleaseByteArrayElements(env, rgba, s, JNI_ABORT);
    if (d) (*env)->ReleaseByteArrayElements(env, i420, d, 0);
    return s && d ? 0 : -1;
}

/* (rgba buffer, i420, row stride in bytes, width, height), I420 at i420[0..]. */
JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertABGRToYUVI420)(JNIEnv *env, jobject thiz,
        jobject rgba, jbyteArray i420, jint stride, jint w, jint h)
{
    Buf b;
    int ret = -1;
    if (!i420 || w <= 0 || h <= 0 || stride < w * 4) return -1;
    if ((*env)->GetArrayLength(env, i420) < (jlong)w * h * 3 / 2) return -1;
    if (!buf_get(env, rgba, &b)) return -1;
    if (b.cap >= (long)stride * (h - 1) + (long)w * 4) {
        jbyte *d = (*env)->GetByteArrayElements(env, i420, NULL);
        if (d) {
            rgba_to_i420(b.p, stride, w, h, (uint8_t *)d, w, h);
            (*env)->ReleaseByteArrayElements(env, i420, d, 0);
            ret = 0;
        }
    }
    buf_release(env, &b, 0);
    return ret;
}

/* PushManager passes (w, h, w, h, 0): width and height; the strides are those of contiguous planes. */
JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertNV21ToI420)(JNIEnv *env, jclass cls,
        jobject sy, jobject svu, jobject dy, jobject du, jobject dv, jint w, jint h,
        jint stride_y, jint stride_vu, jint dst_stride)
{
    Buf b[5];
    jobject o[5] = { sy, svu, dy, du, dv };
    long need[5] = { (long)w * h, (long)(w / 2) * (h / 2) * 2, (long)w * h, (long)(w / 2) * (h / 2), (long)(w / 2) * (h / 2) };
    int ok = w > 0 && h > 0, got = 0;
    for (; ok && got < 5; got++) ok = buf_get(env, o[got], &b[got]) && b[got].cap >= need[got];
    if (ok) nv21_to_i420(b[0].p, b[1].p, b[2].p, b[3].p, b[4].p, w, h);
    for (int i = 0; i < got; i++) buf_release(env, &b[i], i >= 2);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(video_YuvConvertor, copyPlane)(JNIEnv *env, jclass cls, jobject src,
        jint sstride, jint w, jint h, jobject dst, jint dstride)
{
    Buf s, d;
    int ok = 0;
    if (w <= 0 || h <= 0 || sstride < w || dstride < w) return -1;
    if (buf_get(env, src, &s)) {
        if (buf_get(env, dst, &d)) {
            ok = s.cap >= (long)sstride * (h - 1) + w && d.cap >= (long)dstride * (h - 1) + w;
            for (int j = 0; ok && j < h; j++) memcpy(d.p + (long)j * dstride, s.p + (long)j * sstride, w);
            buf_release(env, &d, 1);
        }
        buf_release(env, &s, 0);
    }
    return ok ? 0 : -1;
}

/* Only the length is given: Y is the first 2/3 of it. v_first picks NV21 (V,U) or NV12 (U,V). */
static jint i420_to_semiplanar(JNIEnv *env, jbyteArray i420, jbyteArray out, jint len, int v_first)
{
    if (!i420 || !out || len <= 0) return -1;
    if ((*env)->GetArrayLength(env, i420) < len || (*env)->GetArrayLength(env, out) < len) return -1;
    long ysize = (long)len * 2 / 3, q = ysize / 4;
    jbyte *s = (*env)->GetByteArrayElements(env, i420, NULL);
    jbyte *d = (*env)->GetByteArrayElements(env, out, NULL);
    if (s && d) {
        memcpy(d, s, ysize);
        for (long i = 0; i < q; i++) {
            d[ysize + 2 * i] = s[ysize + (v_first ? q : 0) + i];
            d[ysize + 2 * i + 1] = s[ysize + (v_first ? 0 : q) + i];
        }
    }
    if (s) (*env)->ReleaseByteArrayElements(env, i420, s, JNI_ABORT);
    if (d) (*env)->ReleaseByteArrayElements(env, out, d, 0);
    return s && d ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertI420ToNV21)(JNIEnv *env, jclass cls,
        jbyteArray i420, jbyteArray nv21, jint len, jint rotate)
{
    return i420_to_semiplanar(env, i420, nv21, len, 1);
}

JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertI420ToNV12)(JNIEnv *env, jclass cls,
        jbyteArray i420, jbyteArray nv12, jint len, jint rotate)
{
    return i420_to_semiplanar(env, i420, nv12, len, 0);
}

JNIEXPORT jint JNICALL FN(video_YuvConvertor, convertYUVI420ToARGB)(JNIEnv *env, jclass cls,
        jobject src, jobject dst, jint w, jint h)
{
    Buf s, d;
    int ok = 0;
    if (w <= 0 || h <= 0) return -1;
    if (buf_get(env, src, &s)) {
        if (buf_get(env, dst, &d)) {
            ok = s.cap >= (long)w * h * 3 / 2 && d.cap >= (long)w * h * 4;
            if (ok) i420_to_argb(s.p, d.p, w, h);
            buf_release(env, &d, 1);
        }
        buf_release(env, &s, 0);
    }
    return ok ? 0 : -1;
}

/* ---------------------------------------------------------------- Resampler (pure C) */

typedef struct {
    int init, s16, in_rate, in_ch, out_rate, out_ch;
    double t;            /* next output position; index 0 = last frame of the previous chunk */
    int have_prev;
    int16_t prev[8];
} Resampler;

static Resampler g_rs;
static pthread_mutex_t g_rs_lock = PTHREAD_MUTEX_INITIALIZER;

/* AudioFormat.toChannelLayout: 4 mono, 3 stereo, 263 four channels, 1599 eight. */
static int layout_channels(int layout)
{
    switch (layout) {
    case 4: return 1;
    case 3: return 2;
    case 263: return 4;
    case 1599: return 8;
    default: { int n = __builtin_popcount((unsigned)layout); return n < 1 ? 1 : n > 8 ? 8 : n; }
    }
}

static void rs_init(Resampler *r, int in_rate, int in_ch, int in_fmt, int out_rate, int out_ch, int out_fmt)
{
    memset(r, 0, sizeof *r);
    r->in_rate = in_rate; r->in_ch = in_ch; r->out_rate = out_rate; r->out_ch = out_ch;
    r->s16 = in_fmt == 1 && out_fmt == 1 && in_rate > 0 && out_rate > 0;   /* format 1 = S16 */
    r->init = 1;
}

/* Down-mix averages the input channels that fold onto each output channel; up-mix repeats them. */
static void mix_frame(const int16_t *s, int inch, int16_t *d, int outch)
{
    for (int c = 0; c < outch; c++) {
        if (outch >= inch) { d[c] = s[c % inch]; continue; }
        int sum = 0, n = 0;
        for (int j = c; j < inch; j += outch) { sum += s[j]; n++; }
        d[c] = (int16_t)(sum / n);
    }
}

/* Returns the bytes written to out (at most out_cap); copies when uninitialised or not S16. */
static int rs_convert(Resampler *r, const uint8_t *in, int in_len, uint8_t *out, int out_cap)
{
    if (!r->init || !r->s16) {
        int n = in_len < out_cap ? in_len : out_cap;
        memcpy(out, in, n);
        return n;
    }
    int frames = in_len / (2 * r->in_ch), oc = r->out_ch;
    if (frames <= 0) return 0;
    int16_t *tmp = malloc(sizeof(int16_t) * (frames + 1) * oc), s[8];
    if (!tmp) return 0;
    for (int f = 0; f < frames; f++) {
        for (int c = 0; c < r->in_ch; c++)
            s[c] = (int16_t)(in[2 * (f * r->in_ch + c)] | in[2 * (f * r->in_ch + c) + 1] << 8);
        mix_frame(s, r->in_ch, tmp + (f + 1) * oc, oc);
    }
    if (!r->have_prev) { memcpy(tmp, tmp + oc, sizeof(int16_t) * oc); r->t = 1.0; r->have_prev = 1; }
    else memcpy(tmp, r->prev, sizeof(int16_t) * oc);
    double step = (double)r->in_rate / r->out_rate;
    int n = 0;
    for (; r->t < frames; r->t += step) {
        int i = (int)r->t;
        double f = r->t - i;
        if (n + 2 * oc > out_cap) continue;         /* out is full: time still advances */
        for (int c = 0; c < oc; c++) {
            double v = tmp[i * oc + c] + (tmp[(i + 1) * oc + c] - tmp[i * oc + c]) * f;
            int iv = (int)(v < 0 ? v - 0.5 : v + 0.5);
            iv = iv < -32768 ? -32768 : iv > 32767 ? 32767 : iv;
            out[n++] = (uint8_t)iv;
            out[n++] = (uint8_t)(iv >> 8);
        }
    }
    r->t -= frames;
    memcpy(r->prev, tmp + frames * oc, sizeof(int16_t) * oc);
    free(tmp);
    return n;
}

JNIEXPORT void JNICALL FN(audio_filter_AudioResampler, resamplerInit)(JNIEnv *env, jclass cls,
        jint in_rate, jint in_layout, jint in_fmt, jint out_rate, jint out_layout, jint out_fmt)
{
    pthread_mutex_lock(&g_rs_lock);
    rs_init(&g_rs, in_rate, layout_channels(in_layout), in_fmt, out_rate, layout_channels(out_layout), out_fmt);
    pthread_mutex_unlock(&g_rs_lock);
}

JNIEXPORT void JNICALL FN(audio_filter_AudioResampler, resamplerRelease)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_rs_lock);
    memset(&g_rs, 0, sizeof g_rs);
    pthread_mutex_unlock(&g_rs_lock);
}

JNIEXPORT jint JNICALL FN(audio_filter_AudioResampler, resamplerConvert)(JNIEnv *env, jclass cls,
        jbyteArray in, jbyteArray out)
{
    if (!in || !out) return -1;
    jsize in_len = (*env)->GetArrayLength(env, in), cap = (*env)->GetArrayLength(env, out);
    jbyte *s = (*env)->GetByteArrayElements(env, in, NULL);
    uint8_t *d = malloc(cap > 0 ? cap : 1);
    int n = -1;
    if (s && d) {
        pthread_mutex_lock(&g_rs_lock);
        n = rs_convert(&g_rs, (uint8_t *)s, in_len, d, cap);
        pthread_mutex_unlock(&g_rs_lock);
        (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)d);
    }
    if (s) (*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
    free(d);
    return n;
}

/* ---------------------------------------------------------------- WAV reader (pure C) */

typedef struct { FILE *f; long left; int rate, channels, block; } Wav;

static unsigned rd16(const uint8_t *p) { return p[0] | p[1] << 8; }
static unsigned rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }

/* A RIFF/WAVE file with 16-bit PCM (format 1, or extensible with the PCM sub-format), else NULL. */
static Wav *wav_open(const char *path)
{
    uint8_t h[12], ck[8], fmt[40];
    int have_fmt = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Wav *w = calloc(1, sizeof(Wav));
    if (!w || fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto fail;
    while (fread(ck, 1, 8, f) == 8) {
        unsigned size = rd32(ck + 4);
        if (!memcmp(ck, "fmt ", 4)) {
            if (size < 16) goto fail;
            unsigned n = size < sizeof fmt ? size : sizeof fmt;
            if (fread(fmt, 1, n, f) != n) goto fail;
            unsigned tag = rd16(fmt);
            if (tag == 0xFFFE && n >= 26) tag = rd16(fmt + 24);   /* sub-format GUID's first bytes */
            w->channels = rd16(fmt + 2);
            w->rate = (int)rd32(fmt + 4);
            w->block = rd16(fmt + 12);
            if (tag != 1 || rd16(fmt + 14) != 16 || w->channels < 1 || w->channels > 8 ||
                w->rate <= 0 || w->block != 2 * w->channels) goto fail;
            have_fmt = 1;
            if (fseek(f, (long)(size - n + (size & 1)), SEEK_CUR)) goto fail;
        } else if (!memcmp(ck, "data", 4)) {
            struct stat st;
            if (!have_fmt || fstat(fileno(f), &st)) goto fail;
            long rest = (long)st.st_size - ftell(f);
            w->left = (long)size < rest ? (long)size : rest;   /* streamed files may claim more */
            w->f = f;
            return w;
        } else if (fseek(f, (long)size + (size & 1), SEEK_CUR)) {
            goto fail;
        }
    }
fail:
    fclose(f);
    free(w);
    return NULL;
}

/* Up to 1024 frames; returns the bytes read, or -1 at the end. */
static int wav_read(Wav *w, uint8_t *dst, int cap)
{
    long n = 1024L * w->block;
    if (n > w->left) n = w->left;
    if (n > cap) n = cap;
    n -= n % w->block;
    if (n <= 0) return -1;
    n = (long)fread(dst, 1, n, w->f);
    n -= n % w->block;
    if (n <= 0) return -1;
    w->left -= n;
    return (int)n;
}

static void wav_close(Wav *w)
{
    if (!w) return;
    fclose(w->f);
    free(w);
}

/* ---------------------------------------------------------------- AudioFileParser */

JNIEXPORT jlong JNICALL FN(audio_filter_AudioFileParser, open)(JNIEnv *env, jclass cls,
        jstring path, jobject fmt)
{
    if (!path || !fmt) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return 0;
    Wav *w = wav_open(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!w) return 0;
    jclass c = (*env)->GetObjectClass(env, fmt);
    jfieldID fr = (*env)->GetFieldID(env, c, "sampleRate", "I");
    jfieldID fc = (*env)->GetFieldID(env, c, "channelNum", "I");
    jfieldID fb = (*env)->GetFieldID(env, c, "byteWidth", "I");
    (*env)->DeleteLocalRef(env, c);
    if (!fr || !fc || !fb) { (*env)->ExceptionClear(env); wav_close(w); return 0; }
    (*env)->SetIntField(env, fmt, fr, w->rate);
    (*env)->SetIntField(env, fmt, fc, w->channels);
    (*env)->SetIntField(env, fmt, fb, 2);
    return (jlong)(intptr_t)w;
}

JNIEXPORT jbyteArray JNICALL FN(audio_filter_AudioFileParser, decodeFrame)(JNIEnv *env, jclass cls,
        jlong h, jintArray size)
{
    Wav *w = (Wav *)(intptr_t)h;
    uint8_t buf[1024 * 16];
    jint n = w ? wav_read(w, buf, sizeof buf) : -1;
    jbyteArray out = NULL;
    if (n > 0) {
        out = (*env)->NewByteArray(env, n);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)buf);
        else { (*env)->ExceptionClear(env); n = 0; }  /* allocation failed: the caller retries */
    }
    if (size && (*env)->GetArrayLength(env, size) > 0) (*env)->SetIntArrayRegion(env, size, 0, 1, &n);
    return out;
}

JNIEXPORT void JNICALL FN(audio_filter_AudioFileParser, close)(JNIEnv *env, jclass cls, jlong h)
{
    wav_close((Wav *)(intptr_t)h);
}
