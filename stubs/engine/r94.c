/*
 * A plain stand-in for the native engine library libr94, which is not part of this source: no
 * engine and no renderer run here. It holds every native method that ActivityGlView,
 * InputListener and Voice declare. Each engine call appends one line, naming the call and its
 * arguments, to the file named by the environment variable R94_TRACE (none when it is unset).
 * The voice part keeps real state: mute, talking, a simple coding of each captured frame (the high
 * byte of each sample) and the mixing of frames heard. Per-frame voice calls leave no trace line.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VERSION 1

#define SAMPLE_RATE 48000
#define FRAME_SAMPLES 480
/* A captured frame with a sample at least this loud counts as talking. */
#define LOUD 2048
#define SPEAKERS 16
/* What one speaker may have waiting to be mixed: ten frames. */
#define HELD (FRAME_SAMPLES * 10)

#define GL(name) Java_com_branevik_r94_ActivityGlView_##name
#define INPUT(name) Java_com_branevik_r94_InputListener_##name
#define VOICE(name) Java_com_branevik_r94_Voice_##name

static void trace(const char *format, ...)
{
    const char *path = getenv("R94_TRACE");
    FILE *file;
    va_list args;

    if (path == NULL || (file = fopen(path, "a")) == NULL)
        return;

    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}

/* The text of a Java string, or "" for null; give it back with release(). */
static const char *text(JNIEnv *env, jstring string)
{
    return string == NULL ? "" : (*env)->GetStringUTFChars(env, string, NULL);
}

static void release(JNIEnv *env, jstring string, const char *chars)
{
    if (string != NULL)
        (*env)->ReleaseStringUTFChars(env, string, chars);
}

/* The engine */

JNIEXPORT void JNICALL GL(nativeStartGame)(JNIEnv *env, jclass type, jobject surface, jint serverConnectionData, jint provider, jstring username, jstring password, jint serverID, jstring contentRoot, jfloat density, jboolean vrMode, jstring androidVersion, jstring device, jstring releaseBuild, jstring model, jint screenWidth, jint screenHeight)
{
    const char *user = text(env, username), *root = text(env, contentRoot), *android = text(env, androidVersion);
    const char *name = text(env, device), *build = text(env, releaseBuild), *kind = text(env, model);

    trace("nativeStartGame server=%d provider=%d username=%s server=%d root=%s density=%.2f vr=%d android=%s device=%s release=%s model=%s size=%dx%d",
          serverConnectionData, provider, user, serverID, root, density, vrMode, android, name, build, kind, screenWidth, screenHeight);

    release(env, username, user);
    release(env, contentRoot, root);
    release(env, androidVersion, android);
    release(env, device, name);
    release(env, releaseBuild, build);
    release(env, model, kind);
}

JNIEXPORT void JNICALL GL(nativeStopGame)(JNIEnv *env, jclass type)
{
    trace("nativeStopGame");
}

JNIEXPORT void JNICALL GL(nativeStartUpGraphics)(JNIEnv *env, jclass type, jobject surface, jfloat density, jstring model, jint width, jint height)
{
    const char *kind = text(env, model);

    trace("nativeStartUpGraphics density=%.2f model=%s size=%dx%d", density, kind, width, height);
    release(env, model, kind);
}

JNIEXPORT void JNICALL GL(nativeShutDownGraphics)(JNIEnv *env, jclass type, jobject surface)
{
    trace("nativeShutDownGraphics");
}

JNIEXPORT void JNICALL GL(nativeHandleBackPressed)(JNIEnv *env, jclass type)
{
    trace("nativeHandleBackPressed");
}

JNIEXPORT void JNICALL GL(nativeOnLowMemory)(JNIEnv *env, jclass type)
{
    trace("nativeOnLowMemory");
}

JNIEXPORT void JNICALL GL(nativePassText)(JNIEnv *env, jclass type, jlong textBox, jstring string, jboolean autoCorrect, jint state)
{
    const char *chars = text(env, string);

    trace("nativePassText box=%lld text=%s autoCorrect=%d state=%d", (long long) textBox, chars, autoCorrect, state);
    release(env, string, chars);
}

JNIEXPORT void JNICALL GL(nativeReleaseFocus)(JNIEnv *env, jclass type, jlong textBox)
{
    trace("nativeReleaseFocus box=%lld", (long long) textBox);
}

JNIEXPORT jint JNICALL GL(nativeVersion)(JNIEnv *env, jclass type)
{
    return VERSION;
}

/* Input, in points */

JNIEXPORT void JNICALL INPUT(nativePassInput)(JNIEnv *env, jclass type, jint pid, jint x, jint y, jint inputState, jint screenWidth, jint screenHeight)
{
    trace("nativePassInput pid=%d x=%d y=%d state=%d size=%dx%d", pid, x, y, inputState, screenWidth, screenHeight);
}

JNIEXPORT void JNICALL INPUT(nativePassTapGesture)(JNIEnv *env, jclass type, jint x, jint y)
{
    trace("nativePassTapGesture x=%d y=%d", x, y);
}

JNIEXPORT void JNICALL INPUT(nativePassPinchGesture)(JNIEnv *env, jclass type, jint state, jfloat scale, jfloat rotation, jint touch0X, jint touch0Y, jint touch1X, jint touch1Y)
{
    trace("nativePassPinchGesture state=%d scale=%.2f rotation=%.2f touch0=%d,%d touch1=%d,%d", state, scale, rotation, touch0X, touch0Y, touch1X, touch1Y);
}

/* Voice: the capture and playback threads call in at once, so all state is behind one lock. */

static pthread_mutex_t voice = PTHREAD_MUTEX_INITIALIZER;
static int muted = 0;
static int talking = 0;
static int sequence = 0;

/* A speaker's decoded samples not yet mixed; a slot with none is free. */
static struct
{
    jint user;
    int count;
    jshort pcm[HELD];
} speakers[SPEAKERS];

static void clear(void)
{
    int s;

    talking = 0;
    for (s = 0; s < SPEAKERS; s++)
        speakers[s].count = 0;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceStart)(JNIEnv *env, jclass type)
{
    pthread_mutex_lock(&voice);
    clear();
    pthread_mutex_unlock(&voice);

    trace("nativeVoiceStart rate=%d frame=%d", SAMPLE_RATE, FRAME_SAMPLES);
    return 0;
}

JNIEXPORT void JNICALL VOICE(nativeVoiceStop)(JNIEnv *env, jclass type)
{
    pthread_mutex_lock(&voice);
    clear();
    pthread_mutex_unlock(&voice);

    trace("nativeVoiceStop");
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceSampleRate)(JNIEnv *env, jclass type)
{
    return SAMPLE_RATE;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceFrameSamples)(JNIEnv *env, jclass type)
{
    return FRAME_SAMPLES;
}

/* Codes one frame, a byte a sample, into bits; 0 while muted. */
JNIEXPORT jint JNICALL VOICE(nativeVoiceCapture)(JNIEnv *env, jclass type, jshortArray pcm, jint samples, jbyteArray bits, jint bufferLength, jintArray number)
{
    jshort frame[FRAME_SAMPLES];
    jbyte coded[FRAME_SAMPLES];
    int count = samples, peak = 0, i;
    jint next;

    if (count > FRAME_SAMPLES)
        count = FRAME_SAMPLES;
    if (count > bufferLength)
        count = bufferLength;
    if (count <= 0)
        return 0;

    (*env)->GetShortArrayRegion(env, pcm, 0, count, frame);

    pthread_mutex_lock(&voice);

    if (muted)
    {
        talking = 0;
        pthread_mutex_unlock(&voice);
        return 0;
    }

    for (i = 0; i < count; i++)
    {
        int level = frame[i] < 0 ? -frame[i] : frame[i];

        if (level > peak)
            peak = level;
        coded[i] = (jbyte) (frame[i] >> 8);
    }

    talking = peak >= LOUD;
    next = ++sequence;

    pthread_mutex_unlock(&voice);

    (*env)->SetByteArrayRegion(env, bits, 0, count, coded);
    (*env)->SetIntArrayRegion(env, number, 0, 1, &next);
    return count;
}

/* Keeps a frame heard from userId until the next mix; -1 when no slot is free. */
JNIEXPORT jint JNICALL VOICE(nativeVoiceIncoming)(JNIEnv *env, jclass type, jint userId, jint number, jint level, jbyteArray bits, jint length)
{
    jbyte coded[HELD];
    int s, found = -1, i;

    if (length > HELD)
        length = HELD;
    if (length <= 0)
        return 0;

    (*env)->GetByteArrayRegion(env, bits, 0, length, coded);

    pthread_mutex_lock(&voice);

    for (s = 0; s < SPEAKERS; s++)
    {
        if (speakers[s].count > 0 && speakers[s].user == userId)
        {
            found = s;
            break;
        }
        if (found < 0 && speakers[s].count == 0)
            found = s;
    }

    if (found >= 0)
    {
        speakers[found].user = userId;
        for (i = 0; i < length && speakers[found].count < HELD; i++)
            speakers[found].pcm[speakers[found].count++] = (jshort) (coded[i] * 256);
    }

    pthread_mutex_unlock(&voice);
    return found < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceForget)(JNIEnv *env, jclass type, jint userId)
{
    int s;

    pthread_mutex_lock(&voice);
    for (s = 0; s < SPEAKERS; s++)
    {
        if (speakers[s].user == userId)
            speakers[s].count = 0;
    }
    pthread_mutex_unlock(&voice);
    return 0;
}

/* Sums what every speaker has waiting into pcm; returns how many samples, 0 when nothing. */
JNIEXPORT jint JNICALL VOICE(nativeVoiceMix)(JNIEnv *env, jclass type, jshortArray pcm, jint samples)
{
    jint sum[HELD];
    jshort mixed[HELD];
    int count = 0, s, i;

    if (samples > HELD)
        samples = HELD;

    pthread_mutex_lock(&voice);

    for (s = 0; s < SPEAKERS; s++)
    {
        if (speakers[s].count > count)
            count = speakers[s].count;
    }
    if (count > samples)
        count = samples;

    memset(sum, 0, sizeof(sum));
    for (s = 0; s < SPEAKERS; s++)
    {
        int taken = speakers[s].count < count ? speakers[s].count : count;

        for (i = 0; i < taken; i++)
            sum[i] += speakers[s].pcm[i];

        speakers[s].count -= taken;
        memmove(speakers[s].pcm, speakers[s].pcm + taken, speakers[s].count * sizeof(jshort));
    }

    pthread_mutex_unlock(&voice);

    for (i = 0; i < count; i++)
        mixed[i] = (jshort) (sum[i] > 32767 ? 32767 : sum[i] < -32768 ? -32768 : sum[i]);

    if (count > 0)
        (*env)->SetShortArrayRegion(env, pcm, 0, count, mixed);
    return count;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceMuted)(JNIEnv *env, jclass type)
{
    return muted;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceToggleMute)(JNIEnv *env, jclass type)
{
    jint now;

    pthread_mutex_lock(&voice);
    muted = !muted;
    if (muted)
        talking = 0;
    now = muted;
    pthread_mutex_unlock(&voice);
    return now;
}

JNIEXPORT jint JNICALL VOICE(nativeVoiceTalking)(JNIEnv *env, jclass type)
{
    return talking;
}
