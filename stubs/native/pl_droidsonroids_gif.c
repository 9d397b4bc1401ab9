/*
 * Stand-in for the GIF library libpl_droidsonroids_gif.so, which MyApplication loads and no Java
 * code calls into: an empty library, so that the load succeeds.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
