/*
 * Stand-in for part of the project's native media library (libadapter.so): the OpenSL ES mic
 * capture behind audio/OpenSLRecorder, the software AAC and H.264 encoders behind
 * audio/AudioSwEncoder and video/VideoSwEncoder, and the FFmpeg MP4/FLV recorder and GIF
 * writer behind muxer/FFmpegMuxer and muxer/GIFMuxer. None of those engines is rebuilt here.
 * adapter_media.c holds the rest of the library (YUV conversion, resampler, WAV decoder).
 *
 * What it really does:
 * - OpenSLRecorder: a silent microphone. startRecorder starts a C thread (attached to the VM)
 *   that calls the static OpenSLRecorder.onData(ByteBuffer, int) every 10 ms of real time with
 *   10 ms of S16 silence at 44100 Hz mono (882 bytes); stopRecorder stops and joins it.
 * - AudioSwEncoder: input blocks of 1024 frames (1024 x channels x 2 bytes); the "coded" frame is
 *   a copy of the block.
 * - VideoSwEncoder: writes Annex-B whose slice payload is sampled from the input frame, sized
 *   from the bitrate. The first frame and every gop-th one are key frames: SPS (0x67, a real
 *   baseline SPS with the frame size), PPS (0x68) and an IDR slice (0x65), flags[0] = 1; the
 *   others are one non-IDR slice (NAL type 1). getSPSAndPPS finds the SPS and PPS NALs in the
 *   bytes given and writes each as a 4-byte big-endian length followed by the NAL.
 * - FFmpegMuxer: writes a plain record file, not MP4/FLV: each record is a type byte, an 8-byte
 *   big-endian timestamp (ms), a 4-byte big-endian size and the bytes ('H' header text, 'S' SPS,
 *   'P' PPS, 'X' extra data, 'K' key video, 'V' other video, 'A' audio, 'T' trailer). When the
 *   size or duration limit given to initRecorder (if > 0) is reached it calls the static
 *   FFmpegMuxer.onMaxLimitCallback once (1 = size, 2 = duration); writeTrailer calls
 *   onRecordStopCallback(duration ms, bytes written).
 * - GIFMuxer: writes a real GIF89a (grey-scale from the I420 luma, uncompressed LZW codes), one
 *   image per frame, looping, delay from the frame rate.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(cls, name) Java_com_pridelix_StreamPusher_##cls##_##name

static JavaVM *g_vm;

/* ---------------------------------------------------------------- OpenSLRecorder */

#define MIC_BYTES 882                 /* 10 ms, 44100 Hz, mono, S16 */
static unsigned char g_silence[MIC_BYTES];
static jclass g_osl_cls;              /* global ref to audio/OpenSLRecorder */
static jmethodID g_osl_on_data;
static pthread_mutex_t g_mic_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t g_mic_thread;
static int g_mic_started;
static volatile int g_mic_running;

static void osl_set_class(JNIEnv *env, jclass c)
{
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onData", "(Ljava/nio/ByteBuffer;I)V");
    if (!m) { (*env)->ExceptionClear(env); return; }
    if (g_osl_cls) (*env)->DeleteGlobalRef(env, g_osl_cls);
    g_osl_cls = (jclass)(*env)->NewGlobalRef(env, c);
    g_osl_on_data = m;
}

/* Runs in the class loader of the class that loads the library (PushManager): C threads only
 * see the system class loader, so the callback class is looked up here. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_VERSION_1_6;
    jclass c = (*env)->FindClass(env, "com/pridelix/StreamPusher/audio/OpenSLRecorder");
    if (c) { osl_set_class(env, c); (*env)->DeleteLocalRef(env, c); }
    else (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

static void *mic_loop(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "OpenSLRecorder", NULL };
    struct timespec next;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, &args) != JNI_OK) return NULL;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (g_mic_running) {
        next.tv_nsec += 10000000L;
        if (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        if (!g_mic_running) break;
        /* a fresh buffer object each time: position 0, the same silent memory */
        jobject buf = (*env)->NewDirectByteBuffer(env, g_silence, MIC_BYTES);
        if (buf && g_osl_cls)
            (*env)->CallStaticVoidMethod(env, g_osl_cls, g_osl_on_data, buf, (jint)MIC_BYTES);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        if (buf) (*env)->DeleteLocalRef(env, buf);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(audio_OpenSLRecorder, initRecorder)(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(audio_OpenSLRecorder, startRecorder)(JNIEnv *env, jclass cls)
{
    jboolean ok = JNI_TRUE;
    pthread_mutex_lock(&g_mic_lock);
    if (!g_mic_started) {
        osl_set_class(env, cls);   /* the calling class itself, in its own class loader */
        g_mic_running = 1;
        if (pthread_create(&g_mic_thread, NULL, mic_loop, NULL) == 0) g_mic_started = 1;
        else { g_mic_running = 0; ok = JNI_FALSE; }
    }
    pthread_mutex_unlock(&g_mic_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(audio_OpenSLRecorder, stopRecorder)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_mic_lock);
    if (g_mic_started) {
        g_mic_running = 0;
        if (pthread_equal(pthread_self(), g_mic_thread)) pthread_detach(g_mic_thread);
        else pthread_join(g_mic_thread, NULL);
        g_mic_started = 0;
    }
    pthread_mutex_unlock(&g_mic_lock);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- AudioSwEncoder */

typedef struct { int sample_rate, channels, bitrate; } AudioEnc;

JNIEXPORT jlong JNICALL FN(audio_AudioSwEncoder, initAudio)(JNIEnv *env, jobject thiz,
        jint sr, jint ch, jint bitrate)
{
    AudioEnc *e = calloc(1, sizeof(AudioEnc));
    if (!e) return 0;
    e->sample_rate = sr; e->channels = ch > 0 ? ch : 1; e->bitrate = bitrate;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL FN(audio_AudioSwEncoder, getInputSize)(JNIEnv *env, jobject thiz, jlong h)
{
    AudioEnc *e = (AudioEnc *)(intptr_t)h;
    return 1024 * (e ? e->channels : 1) * 2;
}

JNIEXPORT jint JNICALL FN(audio_AudioSwEncoder, encodeAudio)(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray in, jint n, jbyteArray out)
{
    if (!h || !in || !out || n <= 0) return 0;
    jsize cap = (*env)->GetArrayLength(env, out), inlen = (*env)->GetArrayLength(env, in);
    if (n > inlen) n = inlen;
    if (n > cap) n = cap;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    if (!src) return 0;
    (*env)->SetByteArrayRegion(env, out, 0, n, src);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL FN(audio_AudioSwEncoder, uninitAudio)(JNIEnv *env, jobject thiz, jlong h)
{
    free((AudioEnc *)(intptr_t)h);
}

/* ---------------------------------------------------------------- VideoSwEncoder */

typedef struct { int width, height, fps, gop, bitrate; long long frame_no; } VideoEnc;

typedef struct { unsigned char *p; int cap, bit; } BitWriter;

static void bw_put(BitWriter *b, unsigned v, int n)
{
    for (int i = n - 1; i >= 0; i--, b->bit++) {
        if ((b->bit >> 3) >= b->cap) return;
        if ((v >> i) & 1) b->p[b->bit >> 3] |= 0x80 >> (b->bit & 7);
    }
}

static void bw_ue(BitWriter *b, unsigned v)
{
    int n = 0;
    v++;
    while ((v >> n) > 1) n++;
    bw_put(b, 0, n);
    bw_put(b, v, n + 1);
}

/* NAL header byte, then the RBSP with emulation-prevention bytes; returns the NAL length. */
static int make_nal(unsigned char *dst, int header, const unsigned char *rbsp, int n)
{
    int o = 0, zeros = 0;
    dst[o++] = (unsigned char)header;
    for (int i = 0; i < n; i++) {
        if (zeros >= 2 && rbsp[i] <= 3) { dst[o++] = 3; zeros = 0; }
        dst[o++] = rbsp[i];
        zeros = rbsp[i] ? 0 : zeros + 1;
    }
    return o;
}

/* Baseline-profile SPS for the frame size (with cropping for sizes not a multiple of 16). */
static int make_sps(unsigned char *dst, int w, int h)
{
    unsigned char r[64] = {0};
    BitWriter b = { r, sizeof r, 0 };
    int mbw = (w + 15) / 16, mbh = (h + 15) / 16, mbs = mbw * mbh;
    int crop_r = (mbw * 16 - w) / 2, crop_b = (mbh * 16 - h) / 2;
    bw_put(&b, 66, 8);                                  /* profile_idc: baseline */
    bw_put(&b, 0xC0, 8);                                /* constraint_set0/1 */
    bw_put(&b, mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51, 8);
    bw_ue(&b, 0);                                       /* seq_parameter_set_id */
    bw_ue(&b, 0);                                       /* log2_max_frame_num_minus4 */
    bw_ue(&b, 2);                                       /* pic_order_cnt_type */
    bw_ue(&b, 1);                                       /* max_num_ref_frames */
    bw_put(&b, 0, 1);                                   /* gaps_in_frame_num_allowed */
    bw_ue(&b, mbw - 1);
    bw_ue(&b, mbh - 1);
    bw_put(&b, 1, 1);                                   /* frame_mbs_only */
    bw_put(&b, 1, 1);                                   /* direct_8x8_inference */
    bw_put(&b, crop_r || crop_b, 1);
    if (crop_r || crop_b) { bw_ue(&b, 0); bw_ue(&b, crop_r); bw_ue(&b, 0); bw_ue(&b, crop_b); }
    bw_put(&b, 0, 1);                                   /* vui_parameters_present */
    bw_put(&b, 1, 1);                                   /* rbsp_stop_one_bit */
    return make_nal(dst, 0x67, r, (b.bit + 7) >> 3);
}

static int make_pps(unsigned char *dst)
{
    unsigned char r[16] = {0};
    BitWriter b = { r, sizeof r, 0 };
    bw_ue(&b, 0); bw_ue(&b, 0);                         /* pps id, sps id */
    bw_put(&b, 0, 2);                                   /* CAVLC, no field pic order */
    bw_ue(&b, 0); bw_ue(&b, 0); bw_ue(&b, 0);           /* slice groups, ref idx l0/l1 */
    bw_put(&b, 0, 3);                                   /* weighted pred / bipred */
    bw_ue(&b, 0); bw_ue(&b, 0); bw_ue(&b, 0);           /* qp/qs/chroma offsets (se 0) */
    bw_put(&b, 4, 3);                                   /* deblocking control, no constrained intra, no redundant */
    bw_put(&b, 1, 1);                                   /* rbsp_stop_one_bit */
    return make_nal(dst, 0x68, r, (b.bit + 7) >> 3);
}

JNIEXPORT jlong JNICALL FN(video_VideoSwEncoder, initVideo)(JNIEnv *env, jobject thiz,
        jint w, jint h, jint fps, jint gop, jint bitrate)
{
    VideoEnc *e = calloc(1, sizeof(VideoEnc));
    if (!e) return 0;
    e->width = w; e->height = h; e->fps = fps; e->gop = gop; e->bitrate = bitrate;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL FN(video_VideoSwEncoder, resetVideo)(JNIEnv *env, jobject thiz, jlong h,
        jint w, jint hgt, jint fps, jint gop, jint bitrate)
{
    VideoEnc *e = (VideoEnc *)(intptr_t)h;
    if (!e) return -1;
    e->width = w; e->height = hgt; e->fps = fps; e->gop = gop; e->bitrate = bitrate;
    return 0;
}

JNIEXPORT void JNICALL FN(video_VideoSwEncoder, uninitVideo)(JNIEnv *env, jobject thiz, jlong h)
{
    free((VideoEnc *)(intptr_t)h);
}

static const unsigned char START[4] = { 0, 0, 0, 1 };

JNIEXPORT jint JNICALL FN(video_VideoSwEncoder, encodeVideo)(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray in, jint n, jbyteArray out, jbyteArray flags)
{
    VideoEnc *e = (VideoEnc *)(intptr_t)h;
    if (!e || !in || !out || n <= 0) return 0;
    jsize cap = (*env)->GetArrayLength(env, out), inlen = (*env)->GetArrayLength(env, in);
    if (n > inlen) n = inlen;
    int gop = e->gop > 0 ? e->gop : 1;
    int key = e->frame_no % gop == 0;
    unsigned char *buf = malloc(cap > 0 ? cap : 1);
    if (!buf) return 0;
    int pos = 0;
    if (key && cap >= 160) {
        memcpy(buf, START, 4); pos = 4;
        pos += make_sps(buf + pos, e->width, e->height);
        memcpy(buf + pos, START, 4); pos += 4;
        pos += make_pps(buf + pos);
    }
    int fps = e->fps > 0 ? e->fps : 15;
    long long target = (long long)e->bitrate / 8 / fps * (key ? 2 : 1);
    if (target > cap - pos - 5) target = cap - pos - 5;
    if (target < 16) { free(buf); return 0; }      /* no room: the frame is dropped */
    memcpy(buf + pos, START, 4); pos += 4;
    buf[pos++] = key ? 0x65 : 0x41;
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    if (!src) { free(buf); return 0; }
    for (long long i = 0; i < target; i++) {      /* samples of the input; no zero bytes, so no start-code emulation */
        unsigned char v = (unsigned char)src[i * n / target];
        buf[pos++] = v ? v : 0x80;
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, pos, (jbyte *)buf);
    free(buf);
    e->frame_no++;
    if (flags && (*env)->GetArrayLength(env, flags) > 0) {
        jbyte k = (jbyte)key;
        (*env)->SetByteArrayRegion(env, flags, 0, 1, &k);
    }
    return pos;
}

/* Finds the first NAL of the given type after a 3- or 4-byte start code; its length excludes
 * the next start code and trailing zero bytes. */
static int find_nal(const unsigned char *p, int n, int type, int *len)
{
    for (int i = 0; i + 3 < n; i++) {
        if (p[i] || p[i + 1] || p[i + 2] != 1) continue;
        int s = i + 3;
        if ((p[s] & 0x1f) != type) continue;
        int e = s + 1;
        while (e + 2 < n && !(p[e] == 0 && p[e + 1] == 0 && p[e + 2] <= 1)) e++;
        if (e + 2 >= n) e = n;
        while (e > s + 1 && p[e - 1] == 0) e--;
        *len = e - s;
        return s;
    }
    return -1;
}

static void put_len_nal(JNIEnv *env, jbyteArray dst, const unsigned char *p, int n, int type)
{
    int len = 0, s = find_nal(p, n, type, &len);
    if (!dst) return;
    jsize cap = (*env)->GetArrayLength(env, dst);
    if (s < 0 || len + 4 > cap) len = 0;
    if (cap < 4) return;
    jbyte be[4] = { (jbyte)(len >> 24), (jbyte)(len >> 16), (jbyte)(len >> 8), (jbyte)len };
    (*env)->SetByteArrayRegion(env, dst, 0, 4, be);
    if (len) (*env)->SetByteArrayRegion(env, dst, 4, len, (const jbyte *)p + s);
}

JNIEXPORT void JNICALL FN(video_VideoSwEncoder, getSPSAndPPS)(JNIEnv *env, jobject thiz,
        jbyteArray enc, jint n, jbyteArray sps, jbyteArray pps)
{
    if (!enc) return;
    jsize alen = (*env)->GetArrayLength(env, enc);
    if (n > alen) n = alen;
    if (n < 0) n = 0;
    jbyte *p = (*env)->GetByteArrayElements(env, enc, NULL);
    if (!p) return;
    put_len_nal(env, sps, (unsigned char *)p, n, 7);
    put_len_nal(env, pps, (unsigned char *)p, n, 8);
    (*env)->ReleaseByteArrayElements(env, enc, p, JNI_ABORT);
}

/* ---------------------------------------------------------------- FFmpegMuxer */

static struct {
    pthread_mutex_t lock;
    FILE *f;
    char fmt[16];
    long long bytes, max_bytes, max_ms, duration;
    int limit_hit;
    int w, h, fps, vbitrate, sr, ch, abitrate, has_video, has_audio;
    unsigned char *sps, *pps, *extra;
    int sps_len, pps_len, extra_len;
} g_rec = { .lock = PTHREAD_MUTEX_INITIALIZER };

static void rec_record(int type, long long ts, const void *data, int size)
{
    unsigned char h[13];
    if (!g_rec.f) return;
    h[0] = (unsigned char)type;
    for (int i = 0; i < 8; i++) h[1 + i] = (unsigned char)(ts >> (56 - 8 * i));
    for (int i = 0; i < 4; i++) h[9 + i] = (unsigned char)((unsigned)size >> (24 - 8 * i));
    fwrite(h, 1, 13, g_rec.f);
    if (size > 0) fwrite(data, 1, size, g_rec.f);
    g_rec.bytes += 13 + (size > 0 ? size : 0);
}

static unsigned char *dup_array(JNIEnv *env, jbyteArray a, jint len, int *out_len)
{
    *out_len = 0;
    if (!a || len <= 0) return NULL;
    jsize alen = (*env)->GetArrayLength(env, a);
    if (len > alen) len = alen;
    unsigned char *p = malloc(len);
    if (!p) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)p);
    *out_len = len;
    return p;
}

static void rec_reset(void)
{
    if (g_rec.f) fclose(g_rec.f);
    free(g_rec.sps); free(g_rec.pps); free(g_rec.extra);
    g_rec.f = NULL; g_rec.sps = g_rec.pps = g_rec.extra = NULL;
    g_rec.sps_len = g_rec.pps_len = g_rec.extra_len = 0;
    g_rec.bytes = g_rec.duration = 0;
    g_rec.limit_hit = g_rec.has_video = g_rec.has_audio = 0;
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, initRecorder)(JNIEnv *env, jobject thiz,
        jstring path, jstring fmt, jlong max_bytes, jlong max_ms)
{
    pthread_mutex_lock(&g_rec.lock);
    rec_reset();
    g_rec.max_bytes = max_bytes;
    g_rec.max_ms = max_ms;
    g_rec.fmt[0] = 0;
    if (fmt) {
        const char *s = (*env)->GetStringUTFChars(env, fmt, NULL);
        if (s) { snprintf(g_rec.fmt, sizeof g_rec.fmt, "%s", s); (*env)->ReleaseStringUTFChars(env, fmt, s); }
    }
    if (path) {
        const char *s = (*env)->GetStringUTFChars(env, path, NULL);
        if (s) {
            g_rec.f = fopen(s, "wb");
            if (!g_rec.f) fprintf(stderr, "FFmpegMuxer stand-in: cannot create %s\n", s);
            (*env)->ReleaseStringUTFChars(env, path, s);
        }
    }
    pthread_mutex_unlock(&g_rec.lock);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, initVideoStream)(JNIEnv *env, jobject thiz,
        jint w, jint h, jint fps, jint fps_base, jint bitrate, jint codec_flag,
        jbyteArray extra, jint extra_len, jbyteArray sps, jint sps_len, jbyteArray pps, jint pps_len)
{
    pthread_mutex_lock(&g_rec.lock);
    g_rec.has_video = 1;
    g_rec.w = w; g_rec.h = h; g_rec.fps = fps; g_rec.vbitrate = bitrate;
    free(g_rec.sps); free(g_rec.pps); free(g_rec.extra);
    g_rec.sps = dup_array(env, sps, sps_len, &g_rec.sps_len);
    g_rec.pps = dup_array(env, pps, pps_len, &g_rec.pps_len);
    g_rec.extra = dup_array(env, extra, extra_len, &g_rec.extra_len);
    pthread_mutex_unlock(&g_rec.lock);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, initAudioStream)(JNIEnv *env, jobject thiz,
        jint sr, jint ch, jint bitrate, jint codec)
{
    pthread_mutex_lock(&g_rec.lock);
    g_rec.has_audio = 1;
    g_rec.sr = sr; g_rec.ch = ch; g_rec.abitrate = bitrate;
    pthread_mutex_unlock(&g_rec.lock);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, writeHeader)(JNIEnv *env, jobject thiz)
{
    char text[256];
    int n = 0;
    pthread_mutex_lock(&g_rec.lock);
    n += snprintf(text + n, sizeof text - n, "format=%s", g_rec.fmt);
    if (g_rec.has_video)
        n += snprintf(text + n, sizeof text - n, " video=%dx%d@%d bitrate=%d", g_rec.w, g_rec.h, g_rec.fps, g_rec.vbitrate);
    if (g_rec.has_audio)
        n += snprintf(text + n, sizeof text - n, " audio=%dHz/%dch bitrate=%d", g_rec.sr, g_rec.ch, g_rec.abitrate);
    rec_record('H', 0, text, n);
    if (g_rec.sps_len) rec_record('S', 0, g_rec.sps, g_rec.sps_len);
    if (g_rec.pps_len) rec_record('P', 0, g_rec.pps, g_rec.pps_len);
    if (g_rec.extra_len) rec_record('X', 0, g_rec.extra, g_rec.extra_len);
    pthread_mutex_unlock(&g_rec.lock);
}

static void rec_packet(JNIEnv *env, jobject thiz, int type, jbyteArray buf, jint size, jlong ts)
{
    int limit = 0;
    if (!buf || size < 0) return;
    jsize alen = (*env)->GetArrayLength(env, buf);
    if (size > alen) size = alen;
    jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
    if (!p) return;
    pthread_mutex_lock(&g_rec.lock);
    rec_record(type, ts, p, size);
    if (ts > g_rec.duration) g_rec.duration = ts;
    if (!g_rec.limit_hit) {
        if (g_rec.max_bytes > 0 && g_rec.bytes >= g_rec.max_bytes) limit = 1;
        else if (g_rec.max_ms > 0 && ts >= g_rec.max_ms) limit = 2;
        if (limit) g_rec.limit_hit = 1;
    }
    pthread_mutex_unlock(&g_rec.lock);
    (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
    if (limit) {
        jclass c = (*env)->GetObjectClass(env, thiz);
        jmethodID m = (*env)->GetStaticMethodID(env, c, "onMaxLimitCallback", "(I)V");
        if (m) (*env)->CallStaticVoidMethod(env, c, m, limit);
        (*env)->DeleteLocalRef(env, c);
    }
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, writeAudioPacket)(JNIEnv *env, jobject thiz,
        jbyteArray buf, jint size, jlong ts)
{
    rec_packet(env, thiz, 'A', buf, size, ts);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, writeVideoPacket)(JNIEnv *env, jobject thiz,
        jbyteArray buf, jint size, jlong ts, jboolean key)
{
    rec_packet(env, thiz, key ? 'K' : 'V', buf, size, ts);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, writeTrailer)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_rec.lock);
    rec_record('T', g_rec.duration, NULL, 0);
    if (g_rec.f) fflush(g_rec.f);
    long long dur = g_rec.duration, bytes = g_rec.bytes;
    pthread_mutex_unlock(&g_rec.lock);
    jclass c = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "onRecordStopCallback", "(JJ)V");
    if (m) (*env)->CallStaticVoidMethod(env, c, m, (jlong)dur, (jlong)bytes);
    (*env)->DeleteLocalRef(env, c);
}

JNIEXPORT void JNICALL FN(muxer_FFmpegMuxer, closeRecorder)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_rec.lock);
    rec_reset();
    pthread_mutex_unlock(&g_rec.lock);
}

/* ---------------------------------------------------------------- GIFMuxer */

static struct {
    pthread_mutex_t lock;
    FILE *f;
    int w, h, fps;
} g_gif = { .lock = PTHREAD_MUTEX_INITIALIZER };

static void put16(unsigned char *p, int v) { p[0] = (unsigned char)v; p[1] = (unsigned char)(v >> 8); }

JNIEXPORT void JNICALL FN(muxer_GIFMuxer, initRecorder)(JNIEnv *env, jobject thiz,
        jstring path, jint w, jint h, jint fps)
{
    pthread_mutex_lock(&g_gif.lock);
    if (g_gif.f) fclose(g_gif.f);
    g_gif.f = NULL;
    g_gif.w = w; g_gif.h = h; g_gif.fps = fps;
    const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (s) {
        g_gif.f = fopen(s, "wb");
        if (!g_gif.f) fprintf(stderr, "GIFMuxer stand-in: cannot create %s\n", s);
        (*env)->ReleaseStringUTFChars(env, path, s);
    }
    pthread_mutex_unlock(&g_gif.lock);
}

JNIEXPORT void JNICALL FN(muxer_GIFMuxer, writeHeader)(JNIEnv *env, jobject thiz)
{
    unsigned char hd[13] = { 'G', 'I', 'F', '8', '9', 'a', 0, 0, 0, 0, 0xF7, 0, 0 };
    static const unsigned char loop[19] = { 0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
                                            '2', '.', '0', 3, 1, 0, 0, 0 };
    unsigned char pal[768];
    pthread_mutex_lock(&g_gif.lock);
    if (g_gif.f) {
        put16(hd + 6, g_gif.w); put16(hd + 8, g_gif.h);
        for (int i = 0; i < 256; i++) pal[3 * i] = pal[3 * i + 1] = pal[3 * i + 2] = (unsigned char)i;
        fwrite(hd, 1, 13, g_gif.f);
        fwrite(pal, 1, 768, g_gif.f);
        fwrite(loop, 1, 19, g_gif.f);
    }
    pthread_mutex_unlock(&g_gif.lock);
}

/* One image from the luma plane: 9-bit LZW codes, a clear code before every 254 literals so the
 * code width never grows (valid LZW without compression). */
JNIEXPORT void JNICALL FN(muxer_GIFMuxer, writePacket)(JNIEnv *env, jobject thiz,
        jbyteArray buf, jint size)
{
    if (!buf) return;
    jsize alen = (*env)->GetArrayLength(env, buf);
    if (size > alen) size = alen;
    pthread_mutex_lock(&g_gif.lock);
    long npix = (long)g_gif.w * g_gif.h;
    if (!g_gif.f || npix <= 0 || size < npix) { pthread_mutex_unlock(&g_gif.lock); return; }
    unsigned char *codes = malloc(npix * 9 / 8 + npix / 254 * 2 + 16);
    jbyte *y = (*env)->GetByteArrayElements(env, buf, NULL);
    if (!codes || !y) {
        free(codes);
        if (y) (*env)->ReleaseByteArrayElements(env, buf, y, JNI_ABORT);
        pthread_mutex_unlock(&g_gif.lock);
        return;
    }
    long n = 0;
    unsigned acc = 0;
    int nbits = 0;
#define EMIT(c) do { acc |= (unsigned)(c) << nbits; nbits += 9; \
                     while (nbits >= 8) { codes[n++] = (unsigned char)acc; acc >>= 8; nbits -= 8; } } while (0)
    for (long i = 0; i < npix; i++) {
        if (i % 254 == 0) EMIT(256);
        int v = ((int)(unsigned char)y[i] - 16) * 255 / 219;   /* studio-range luma to 0..255 */
        EMIT(v < 0 ? 0 : v > 255 ? 255 : v);
    }
    EMIT(257);
    if (nbits) codes[n++] = (unsigned char)acc;
#undef EMIT
    (*env)->ReleaseByteArrayElements(env, buf, y, JNI_ABORT);
    int delay = g_gif.fps > 0 ? 100 / g_gif.fps : 10;
    unsigned char gce[8] = { 0x21, 0xF9, 4, 0, 0, 0, 0, 0 };
    unsigned char desc[11] = { 0x2C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8 };   /* + LZW minimum code size */
    put16(gce + 4, delay);
    put16(desc + 5, g_gif.w); put16(desc + 7, g_gif.h);
    fwrite(gce, 1, 8, g_gif.f);
    fwrite(desc, 1, 11, g_gif.f);
    for (long o = 0; o < n; o += 255) {
        unsigned char len = (unsigned char)(n - o > 255 ? 255 : n - o);
        fputc(len, g_gif.f);
        fwrite(codes + o, 1, len, g_gif.f);
    }
    fputc(0, g_gif.f);
    free(codes);
    pthread_mutex_unlock(&g_gif.lock);
}

JNIEXPORT void JNICALL FN(muxer_GIFMuxer, writeTrailer)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_gif.lock);
    if (g_gif.f) { fputc(0x3B, g_gif.f); fflush(g_gif.f); }
    pthread_mutex_unlock(&g_gif.lock);
}

JNIEXPORT void JNICALL FN(muxer_GIFMuxer, closeRecorder)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_gif.lock);
    if (g_gif.f) fclose(g_gif.f);
    g_gif.f = NULL;
    pthread_mutex_unlock(&g_gif.lock);
}
