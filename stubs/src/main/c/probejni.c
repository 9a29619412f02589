/*
 * Stand-in for the product's native probejni library (not in the tree): the JNI side of
 * com.melsaro.diagnostics.capture.jni.ProbeJNI. getThreadTimestampJNI answers the calling
 * thread's CPU time in microseconds, from clock_gettime(CLOCK_THREAD_CPUTIME_ID).
 */
#include <jni.h>
#include <time.h>

JNIEXPORT jlong JNICALL
Java_com_melsaro_diagnostics_capture_jni_ProbeJNI_getThreadTimestampJNI(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    if (clock_gettime(CLOCK_THREAD_CPUTIME_ID, &ts) != 0)
        return -1;
    return (jlong) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
}
