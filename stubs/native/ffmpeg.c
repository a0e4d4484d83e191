/* Stand-in for libffmpeg, the JNI wrapper over FFmpeg behind com.obnonor.ffmpeg.FfmpegDecoder (file player:
 * demuxed video handed on as Annex-B / JPEG, audio as PCM), com.obnonor.sixffmpeg.H264RawStreamDecoder
 * (H.264/H.265 frames to RGB565) and com.obnonor.ffmpeg.FfmpegAudioDecoder (G.726/AAC to PCM).
 * All demuxing, decoding and conversion is Debian's FFmpeg. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* calls name(sig) on the referent of a WeakReference, unless it is gone or an exception is pending */
static void callback(JNIEnv *env, jobject weak, const char *name, const char *sig, ...)
{
    va_list args;
    jobject o;
    jclass c;
    jmethodID m;
    if (!weak || (*env)->ExceptionCheck(env))
        return;
    c = (*env)->GetObjectClass(env, weak);
    o = (*env)->CallObjectMethod(env, weak, (*env)->GetMethodID(env, c, "get", "()Ljava/lang/Object;"));
    if ((*env)->ExceptionCheck(env) || !o)
        return;
    (*env)->DeleteLocalRef(env, c);
    c = (*env)->GetObjectClass(env, o);
    if ((m = (*env)->GetMethodID(env, c, name, sig))) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, o, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, o);
}

static void set_listener(JNIEnv *env, jobject *ref, jobject weak)
{
    if (*ref)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = weak ? (*env)->NewGlobalRef(env, weak) : NULL;
}

static jbyteArray byte_array(JNIEnv *env, const void *data, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, data);
    return a;
}

/* a decoded audio frame as 16-bit interleaved PCM with ch channels at rate; NULL when nothing came out */
static jbyteArray pcm(JNIEnv *env, SwrContext **swr, AVFrame *f, int ch, int rate, int *len)
{
    jbyteArray a = NULL;
    if (!*swr) {
        AVChannelLayout in = f->ch_layout, out;
        if (in.order == AV_CHANNEL_ORDER_UNSPEC)
            av_channel_layout_default(&in, in.nb_channels);
        av_channel_layout_default(&out, ch);
        if (swr_alloc_set_opts2(swr, &out, AV_SAMPLE_FMT_S16, rate, &in, f->format, f->sample_rate, 0, NULL) < 0 || swr_init(*swr) < 0) {
            swr_free(swr);
            return NULL;
        }
    }
    int max = swr_get_out_samples(*swr, f->nb_samples);
    uint8_t *buf = av_malloc(max * ch * 2 + 1);
    int got = swr_convert(*swr, &buf, max, (const uint8_t **)f->extended_data, f->nb_samples);
    if (got > 0) {
        *len = got * ch * 2;
        a = byte_array(env, buf, *len);
    }
    av_free(buf);
    return a;
}

/* ---- FfmpegDecoder: one file at a time ---- */

static pthread_mutex_t fmu = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *fc;
static AVCodecContext *actx;
static AVBSFContext *bsf;
static SwrContext *fswr;
static AVFrame *ffrm;
static AVPacket *fpkt;
static jobject flistener;
static int vi = -1, ai = -1, out_rate, out_ch, need_headers;
static volatile int cancelled;

static int interrupted(void *unused) { return cancelled; }

static void close_file(void)
{
    avcodec_free_context(&actx);
    av_bsf_free(&bsf);
    swr_free(&fswr);
    av_frame_free(&ffrm);
    av_packet_free(&fpkt);
    avformat_close_input(&fc);
    vi = ai = -1;
}

/* appends NAL unit s[0..n) with a 4-byte start code (trailing zero bytes belong to the next start code) */
static int put_nal(uint8_t *d, int o, const uint8_t *s, int n)
{
    while (n > 0 && !s[n - 1])
        n--;
    if (n > 0) {
        memcpy(d + o, "\0\0\0\1", 4);
        memcpy(d + o + 4, s, n);
        o += n + 4;
    }
    return o;
}

/* appends every NAL unit of Annex-B data s[0..n), whatever its start codes, with 4-byte start codes */
static int put_nals(uint8_t *d, int o, const uint8_t *s, int n)
{
    int start = -1;
    for (int i = 0; i + 2 < n;)
        if (!s[i] && !s[i + 1] && s[i + 2] == 1) {
            if (start >= 0)
                o = put_nal(d, o, s + start, i - start);
            i += 3;
            start = i;
        } else {
            i++;
        }
    return start >= 0 ? put_nal(d, o, s + start, n - start) : o;
}

static double seconds(const AVPacket *p, const AVStream *st)
{
    int64_t t = p->pts != AV_NOPTS_VALUE ? p->pts : p->dts;
    return t == AV_NOPTS_VALUE ? 0 : t * av_q2d(st->time_base);
}

static void video_out(JNIEnv *env, const uint8_t *data, int n, double pts, int codec)
{
    jbyteArray a = byte_array(env, data, n);
    callback(env, flistener, "onVideoRawData", "([BIDI)V", a, n, pts, codec);
    (*env)->DeleteLocalRef(env, a);
}

/* H.264/HEVC go out as Annex-B with 4-byte start codes, the stream headers before the first picture */
static void send_video(JNIEnv *env, AVPacket *p)
{
    AVStream *st = fc->streams[vi];
    double pts = seconds(p, st);
    if (!bsf) {
        video_out(env, p->data, p->size, pts, st->codecpar->codec_id);
        return;
    }
    if (av_bsf_send_packet(bsf, p) < 0)
        return;
    while (av_bsf_receive_packet(bsf, p) == 0) {
        int extra = need_headers ? bsf->par_out->extradata_size : 0, n = 0;
        uint8_t *d = av_malloc(2 * (p->size + extra) + 8);
        if (extra)
            n = put_nals(d, n, bsf->par_out->extradata, extra);
        n = put_nals(d, n, p->data, p->size);
        need_headers = 0;
        if (n > 0)
            video_out(env, d, n, pts, st->codecpar->codec_id);
        av_free(d);
        av_packet_unref(p);
    }
}

static void send_audio(JNIEnv *env, AVPacket *p)
{
    double pts = seconds(p, fc->streams[ai]);
    if (avcodec_send_packet(actx, p) < 0)
        return;
    while (avcodec_receive_frame(actx, ffrm) == 0) {
        int len;
        jbyteArray a = pcm(env, &fswr, ffrm, out_ch, out_rate, &len);
        if (a) {
            callback(env, flistener, "onDecodePCM", "([BID)V", a, len, pts);
            (*env)->DeleteLocalRef(env, a);
        }
    }
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeOpen(JNIEnv *env, jclass cls, jstring url)
{
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    int ok;
    pthread_mutex_lock(&fmu);
    close_file();
    cancelled = 0;
    fc = avformat_alloc_context();
    fc->interrupt_callback.callback = interrupted;
    ok = avformat_open_input(&fc, path, NULL, NULL) == 0 && avformat_find_stream_info(fc, NULL) >= 0;
    if (ok) {
        vi = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
        ai = av_find_best_stream(fc, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
        fpkt = av_packet_alloc();
        ffrm = av_frame_alloc();
    }
    if (vi >= 0) {
        int id = fc->streams[vi]->codecpar->codec_id;
        const char *name = id == AV_CODEC_ID_H264 ? "h264_mp4toannexb" : id == AV_CODEC_ID_HEVC ? "hevc_mp4toannexb" : NULL;
        if (name && av_bsf_alloc(av_bsf_get_by_name(name), &bsf) == 0) {
            avcodec_parameters_copy(bsf->par_in, fc->streams[vi]->codecpar);
            bsf->time_base_in = fc->streams[vi]->time_base;
            if (av_bsf_init(bsf) < 0)
                av_bsf_free(&bsf);
        }
        need_headers = 1;
    }
    if (ai >= 0) {
        const AVCodec *dec = avcodec_find_decoder(fc->streams[ai]->codecpar->codec_id);
        actx = avcodec_alloc_context3(dec);
        if (!dec || avcodec_parameters_to_context(actx, fc->streams[ai]->codecpar) < 0 || avcodec_open2(actx, dec, NULL) < 0) {
            avcodec_free_context(&actx);
            ai = -1;
        } else {
            out_rate = actx->sample_rate;
            out_ch = actx->ch_layout.nb_channels > 1 ? 2 : 1;
        }
    }
    if (!ok)
        close_file();
    pthread_mutex_unlock(&fmu);
    (*env)->ReleaseStringUTFChars(env, url, path);
    return ok;
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeCancel(JNIEnv *env, jclass cls)
{
    cancelled = 1;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeClose(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&fmu);
    close_file();
    pthread_mutex_unlock(&fmu);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeHaveVideo(JNIEnv *env, jclass cls) { return vi >= 0; }
JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeHaveAudio(JNIEnv *env, jclass cls) { return ai >= 0; }
JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetSampleRate(JNIEnv *env, jclass cls) { return ai >= 0 ? out_rate : 0; }
JNIEXPORT jint JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetChannels(JNIEnv *env, jclass cls) { return ai >= 0 ? out_ch : 0; }

/* no pictures are decoded here: the player takes the compressed video of onVideoRawData */
JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeSetImageOutput(JNIEnv *env, jclass cls, jint w, jint h) {}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeSetListener(JNIEnv *env, jobject self, jobject weak)
{
    pthread_mutex_lock(&fmu);
    set_listener(env, &flistener, weak);
    pthread_mutex_unlock(&fmu);
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeDecodeOneFrame(JNIEnv *env, jclass cls)
{
    int ok;
    pthread_mutex_lock(&fmu);
    ok = fc && av_read_frame(fc, fpkt) >= 0;
    if (ok) {
        if (fpkt->stream_index == vi)
            send_video(env, fpkt);
        else if (fpkt->stream_index == ai)
            send_audio(env, fpkt);
        av_packet_unref(fpkt);
    }
    pthread_mutex_unlock(&fmu);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeSeekTo(JNIEnv *env, jclass cls, jint sec, jint flags)
{
    int ok;
    pthread_mutex_lock(&fmu);
    ok = fc && av_seek_frame(fc, -1, (int64_t)sec * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD) >= 0;
    if (ok) {
        if (actx)
            avcodec_flush_buffers(actx);
        if (bsf)
            av_bsf_flush(bsf);
        need_headers = 1;
    }
    pthread_mutex_unlock(&fmu);
    return ok;
}

JNIEXPORT jdouble JNICALL Java_com_obnonor_ffmpeg_FfmpegDecoder_nativeGetDuration(JNIEnv *env, jclass cls)
{
    double d;
    pthread_mutex_lock(&fmu);
    d = fc && fc->duration != AV_NOPTS_VALUE ? fc->duration / (double)AV_TIME_BASE : 0;
    pthread_mutex_unlock(&fmu);
    return d;
}

/* ---- H264RawStreamDecoder: one decoder per channel slot, videoType 3 H.264, 4 H.265 ---- */

#define SLOTS 64
static struct slot {
    int used, ch, codec;
    AVCodecContext *c;
    AVFrame *f;
    AVPacket *p;
    struct SwsContext *sws;
} slots[SLOTS];
static pthread_mutex_t smu = PTHREAD_MUTEX_INITIALIZER;

static void free_slot(struct slot *s)
{
    avcodec_free_context(&s->c);
    av_frame_free(&s->f);
    av_packet_free(&s->p);
    sws_freeContext(s->sws);
    memset(s, 0, sizeof *s);
}

/* the slot of channel ch decoding videoType, opened when new or when the type changed */
static struct slot *slot_for(int ch, int type)
{
    int codec = type == 4 ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264;
    struct slot *s = NULL;
    for (int i = 0; i < SLOTS && !s; i++)
        if (slots[i].used && slots[i].ch == ch)
            s = &slots[i];
    if (s && s->codec == codec)
        return s;
    if (s)
        free_slot(s);
    for (int i = 0; i < SLOTS && !s; i++)
        if (!slots[i].used)
            s = &slots[i];
    if (!s)
        return NULL;
    const AVCodec *dec = avcodec_find_decoder(codec);
    s->c = avcodec_alloc_context3(dec);
    s->c->thread_count = 1; /* a picture out for each frame in */
    if (avcodec_open2(s->c, dec, NULL) < 0) {
        free_slot(s);
        return NULL;
    }
    s->f = av_frame_alloc();
    s->p = av_packet_alloc();
    s->used = 1;
    s->ch = ch;
    s->codec = codec;
    return s;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_openDecoderch(JNIEnv *env, jobject self, jint type, jint ch)
{
    pthread_mutex_lock(&smu);
    int ok = slot_for(ch, type) != NULL;
    pthread_mutex_unlock(&smu);
    return ok;
}

JNIEXPORT void JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_closeDecoderch(JNIEnv *env, jobject self, jint ch)
{
    pthread_mutex_lock(&smu);
    for (int i = 0; i < SLOTS; i++)
        if (slots[i].used && slots[i].ch == ch)
            free_slot(&slots[i]);
    pthread_mutex_unlock(&smu);
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_sixffmpeg_H264RawStreamDecoder_decodeNalch(JNIEnv *env, jobject self, jbyteArray data,
                                                                                    jint len, jint ch, jint type)
{
    int shown = 0;
    pthread_mutex_lock(&smu);
    struct slot *s = slot_for(ch, type);
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    if (s && len > 0 && av_new_packet(s->p, len) == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)s->p->data);
        if (avcodec_send_packet(s->c, s->p) >= 0)
            while (!(*env)->ExceptionCheck(env) && avcodec_receive_frame(s->c, s->f) == 0) {
                int w = s->f->width, h = s->f->height, stride = w * 2;
                uint8_t *rgb = av_malloc(stride * h);
                s->sws = sws_getCachedContext(s->sws, w, h, s->f->format, w, h, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
                if (s->sws && sws_scale(s->sws, (const uint8_t *const *)s->f->data, s->f->linesize, 0, h, &rgb, &stride) > 0) {
                    jbyteArray a = byte_array(env, rgb, stride * h);
                    jclass c = (*env)->GetObjectClass(env, self);
                    jmethodID m = (*env)->GetMethodID(env, c, "onDecodeVideo", "([BII)V");
                    if (m)
                        (*env)->CallVoidMethod(env, self, m, a, w, h);
                    (*env)->DeleteLocalRef(env, c);
                    (*env)->DeleteLocalRef(env, a);
                    shown = m && !(*env)->ExceptionCheck(env);
                }
                av_free(rgb);
            }
        av_packet_unref(s->p);
    }
    pthread_mutex_unlock(&smu);
    return shown;
}

/* ---- FfmpegAudioDecoder: one stream decoder, mono 16-bit PCM out ---- */

static pthread_mutex_t amu = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *sctx;
static SwrContext *sswr;
static AVFrame *sfrm;
static AVPacket *spkt;
static jobject alistener;
static int srate;

static void free_audio(void)
{
    avcodec_free_context(&sctx);
    swr_free(&sswr);
    av_frame_free(&sfrm);
    av_packet_free(&spkt);
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_nativeSetListener(JNIEnv *env, jobject self, jobject weak)
{
    pthread_mutex_lock(&amu);
    set_listener(env, &alistener, weak);
    pthread_mutex_unlock(&amu);
}

/* type 0 AAC (ADTS) at rate; 2..5 G.726 at 16/24/32/40 kbit/s (2..5 bits a sample), 8000 Hz */
JNIEXPORT jboolean JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_createAudioDeocder(JNIEnv *env, jclass cls, jint type, jint rate)
{
    const AVCodec *dec = type == 0 ? avcodec_find_decoder(AV_CODEC_ID_AAC)
                       : type >= 2 && type <= 5 ? avcodec_find_decoder(AV_CODEC_ID_ADPCM_G726) : NULL;
    int ok;
    pthread_mutex_lock(&amu);
    free_audio();
    sctx = avcodec_alloc_context3(dec);
    srate = type == 0 && rate > 0 ? rate : 8000;
    sctx->sample_rate = srate;
    sctx->bits_per_coded_sample = type;
    av_channel_layout_default(&sctx->ch_layout, 1);
    ok = dec && avcodec_open2(sctx, dec, NULL) == 0;
    if (ok) {
        sfrm = av_frame_alloc();
        spkt = av_packet_alloc();
    } else {
        free_audio();
    }
    pthread_mutex_unlock(&amu);
    return ok;
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_decodeAudioBuffer(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
    pthread_mutex_lock(&amu);
    if (len > (*env)->GetArrayLength(env, data))
        len = (*env)->GetArrayLength(env, data);
    if (sctx && len > 0 && av_new_packet(spkt, len) == 0) {
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)spkt->data);
        if (avcodec_send_packet(sctx, spkt) >= 0)
            while (avcodec_receive_frame(sctx, sfrm) == 0) {
                int n;
                jbyteArray a = pcm(env, &sswr, sfrm, 1, srate, &n);
                if (a) {
                    callback(env, alistener, "onHuntAudioDecodePcm", "([BI)V", a, n);
                    (*env)->DeleteLocalRef(env, a);
                }
            }
        av_packet_unref(spkt);
    }
    pthread_mutex_unlock(&amu);
}

JNIEXPORT void JNICALL Java_com_obnonor_ffmpeg_FfmpegAudioDecoder_destoryAudioDeocder(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&amu);
    free_audio();
    pthread_mutex_unlock(&amu);
}
