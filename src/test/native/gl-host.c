/* Test host only: the class initialisers of the platform's EGL/GL bindings (android-all, reached through
   javax.microedition.khronos, which Robolectric never sandboxes). No GL exists here; nothing else is provided. */
#include <jni.h>
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *e, jclass c) {}
