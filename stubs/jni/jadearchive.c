/*
 * Stand-in for the native archive reader libjadearchive. The real library hooks the Unity
 * engine's own native code, which is not here; this one answers the JNI calls of
 * jade.hosted.HostedArchive and jade.hosted.HostedPatch from their inputs alone: no engine
 * loads game code, so nothing is ever redirected or placed.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int readable(JNIEnv *env, jstring path) {
    if (path == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int result = name != NULL && access(name, R_OK) == 0;
    if (name != NULL) (*env)->ReleaseStringUTFChars(env, path, name);
    return result;
}

/* Counts the placeholder files that exist. */
JNIEXPORT jint JNICALL Java_jade_hosted_HostedArchive_install(JNIEnv *env, jclass type,
        jstring primary, jstring secondary) {
    return readable(env, primary) + readable(env, secondary);
}

JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_translated(JNIEnv *env, jclass type, jint on) {
    return 0;
}

/* Counts the chunks whose file <chunkPath>/<sha256>.data is present. */
JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_configure(JNIEnv *env, jclass type,
        jstring libPath, jstring chunkPath, jintArray archive, jintArray index, jobjectArray digest) {
    const char *folder = (*env)->GetStringUTFChars(env, chunkPath, NULL);
    jsize count = (*env)->GetArrayLength(env, digest);
    jint present = 0;
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring) (*env)->GetObjectArrayElement(env, digest, i);
        const char *sha = (*env)->GetStringUTFChars(env, item, NULL);
        char path[4096];
        snprintf(path, sizeof path, "%s/%s.data", folder, sha);
        if (access(path, R_OK) == 0) present++;
        (*env)->ReleaseStringUTFChars(env, item, sha);
    }
    (*env)->ReleaseStringUTFChars(env, chunkPath, folder);
    return present;
}

/* 0 only for a readable file. */
JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_metadata(JNIEnv *env, jclass type, jstring path) {
    return readable(env, path) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_metadataRedirected(JNIEnv *env, jclass type) {
    return 0;
}

JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_redirected(JNIEnv *env, jclass type) {
    return 0;
}

JNIEXPORT jint JNICALL Java_jade_hosted_HostedPatch_redirectSites(JNIEnv *env, jclass type) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_jade_hosted_HostedPatch_placement(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, "not placed");
}
