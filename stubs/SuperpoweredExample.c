/*
 * Stand-in for the native audio engine libSuperpoweredExample.so behind com.evderio.music.MusicEngine
 * (an audio renderer that can't be had here). It keeps the state it is given, plays no sound, and
 * prints each call on stderr; it also logs each call through android.util.Log under the tag
 * "MusicEngine", so that the app's log shows what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define MAX_PLAYERS 8

static struct {
    int created, playerCount, index, playing;
    long sampleRate, framesPerBlock;
    long offsets[MAX_PLAYERS * 2];
    int pitch[MAX_PLAYERS];
    float tempo;
    double seek;
    char path[1024];
} engine;

static void say(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    fprintf(stderr, "MusicEngine: %s\n", message);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "MusicEngine"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_init(JNIEnv *env, jobject self, jlongArray config) {
    jlong values[2] = {0, 0};
    (*env)->GetLongArrayRegion(env, config, 0, 2, values);
    engine.sampleRate = (long) values[0];
    engine.framesPerBlock = (long) values[1];
    engine.created = 1;
    engine.tempo = 1.0f;
    say(env, "init sampleRate=%ld framesPerBlock=%ld", engine.sampleRate, engine.framesPerBlock);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setPlayers(JNIEnv *env, jobject self, jstring path, jlongArray offsets) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(engine.path, sizeof engine.path, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    jsize count = (*env)->GetArrayLength(env, offsets);
    if (count > MAX_PLAYERS * 2) {
        count = MAX_PLAYERS * 2;
    }
    jlong values[MAX_PLAYERS * 2];
    (*env)->GetLongArrayRegion(env, offsets, 0, count, values);
    for (int i = 0; i < count; i++) {
        engine.offsets[i] = (long) values[i];
    }
    say(env, "setPlayers players=%d path=%s", (int) count / 2, engine.path);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setPitch(JNIEnv *env, jobject self, jint pitch, jint playerIndex) {
    if (playerIndex >= 0 && playerIndex < MAX_PLAYERS) {
        engine.pitch[playerIndex] = pitch;
    }
    say(env, "setPitch pitch=%d player=%d", pitch, playerIndex);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setIndex(JNIEnv *env, jobject self, jint playerIndex) {
    engine.index = playerIndex;
    say(env, "setIndex index=%d", playerIndex);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setTempo(JNIEnv *env, jobject self, jfloat tempo) {
    engine.tempo = tempo;
    say(env, "setTempo ratio=%.3f", tempo);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setSeekTo(JNIEnv *env, jobject self, jdouble seekTo) {
    engine.seek = seekTo;
    say(env, "setSeekTo position=%.3f", seekTo);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_destroy(JNIEnv *env, jobject self) {
    engine.created = 0;
    engine.playing = 0;
    say(env, "destroy");
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_setPlayerCount(JNIEnv *env, jobject self, jint playerCount) {
    engine.playerCount = playerCount;
    say(env, "setPlayerCount count=%d", playerCount);
}

JNIEXPORT void JNICALL Java_com_evderio_music_MusicEngine_onPlayPause(JNIEnv *env, jobject self, jboolean play, jint playerIndex) {
    engine.playing = play ? 1 : 0;
    engine.index = playerIndex;
    say(env, "onPlayPause play=%d index=%d", engine.playing, playerIndex);
}

JNIEXPORT jboolean JNICALL Java_com_evderio_music_MusicEngine_isCreated(JNIEnv *env, jobject self) {
    return engine.created ? JNI_TRUE : JNI_FALSE;
}
