// libBestieCam: the project's native image engine behind com.prinotra.android.BestieCam.NativeFunc.
#include <jni.h>
#include <pthread.h>
#include <string>

namespace {

pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
std::string modelDir;

struct Guard {
    Guard() { pthread_mutex_lock(&lock); }
    ~Guard() { pthread_mutex_unlock(&lock); }
};

}  // namespace

#define JNI_FN(name) Java_com_prinotra_android_BestieCam_NativeFunc_##name

extern "C" {

JNIEXPORT void JNICALL JNI_FN(setCacheFolder)(JNIEnv *env, jclass, jstring path) {
    if (path == nullptr) return;
    const char *chars = env->GetStringUTFChars(path, nullptr);
    Guard guard;
    modelDir = chars;
    env->ReleaseStringUTFChars(path, chars);
}

JNIEXPORT jint JNICALL JNI_FN(exit)(JNIEnv *, jclass) {
    Guard guard;
    modelDir.clear();
    return 0;
}

}  // extern "C"
