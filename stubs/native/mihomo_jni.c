/*
 * Stand-in for libmihomo_jni.so, the JNI wrapper of the native proxy core (not served). Loading it
 * registers MihomoNative's native methods (JNI_OnLoad with RegisterNatives); nativeRegisterJni,
 * MihomoNative's fallback, registers them again. Each method hands on to the core (mihomo.h).
 */
#include <jni.h>
#include <stdlib.h>

#include "mihomo.h"

static jobject vpn_service;

static jstring take_string(JNIEnv *env, char *text) {
    if (text == NULL) return NULL;
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

static void with_chars(JNIEnv *env, jstring value, void (*call)(const char *)) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    call(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void native_setup(JNIEnv *env, jobject self, jstring home_dir) {
    const char *chars = (*env)->GetStringUTFChars(env, home_dir, NULL);
    char *error = mihomo_setup(chars);
    (*env)->ReleaseStringUTFChars(env, home_dir, chars);
    if (error != NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), error);
        free(error);
    }
}

static jstring native_start_tun(JNIEnv *env, jobject self, jint fd, jstring config) {
    const char *chars = (*env)->GetStringUTFChars(env, config, NULL);
    char *error = mihomo_start_tun(fd, chars);
    (*env)->ReleaseStringUTFChars(env, config, chars);
    return take_string(env, error);
}

static void native_stop(JNIEnv *env, jobject self) {
    mihomo_stop();
}

static jboolean native_is_running(JNIEnv *env, jobject self) {
    return mihomo_is_running() ? JNI_TRUE : JNI_FALSE;
}

static jstring native_get_traffic(JNIEnv *env, jobject self) {
    return take_string(env, mihomo_get_traffic());
}

static void native_set_log_level(JNIEnv *env, jobject self, jstring level) {
    with_chars(env, level, mihomo_set_log_level);
}

static void native_notify_network_change(JNIEnv *env, jobject self, jstring interface_name) {
    with_chars(env, interface_name, mihomo_notify_network_change);
}

static jstring native_get_version(JNIEnv *env, jobject self) {
    return take_string(env, mihomo_get_version());
}

/* Keeps the service, whose protect() the core would call for its own sockets. */
static void native_register_vpn_service(JNIEnv *env, jobject self, jobject service) {
    if (vpn_service != NULL) (*env)->DeleteGlobalRef(env, vpn_service);
    vpn_service = (*env)->NewGlobalRef(env, service);
}

static const JNINativeMethod methods[] = {
    {"nativeSetup", "(Ljava/lang/String;)V", (void *) native_setup},
    {"nativeStartTun", "(ILjava/lang/String;)Ljava/lang/String;", (void *) native_start_tun},
    {"nativeStop", "()V", (void *) native_stop},
    {"nativeIsRunning", "()Z", (void *) native_is_running},
    {"nativeGetTraffic", "()Ljava/lang/String;", (void *) native_get_traffic},
    {"nativeSetLogLevel", "(Ljava/lang/String;)V", (void *) native_set_log_level},
    {"nativeNotifyNetworkChange", "(Ljava/lang/String;)V", (void *) native_notify_network_change},
    {"nativeGetVersion", "()Ljava/lang/String;", (void *) native_get_version},
    {"nativeRegisterVpnService", "(Landroid/net/VpnService;)V", (void *) native_register_vpn_service},
};

static jint register_methods(JNIEnv *env, jclass clazz) {
    return (*env)->RegisterNatives(env, clazz, methods, sizeof methods / sizeof methods[0]);
}

JNIEXPORT void JNICALL Java_com_example_tizlink_MihomoNative_nativeRegisterJni(JNIEnv *env, jobject self) {
    register_methods(env, (*env)->GetObjectClass(env, self));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass clazz = (*env)->FindClass(env, "com/example/tizlink/MihomoNative");
    if (clazz == NULL || register_methods(env, clazz) != 0) {
        (*env)->ExceptionClear(env);
        return JNI_VERSION_1_6;
    }
    return JNI_VERSION_1_6;
}
