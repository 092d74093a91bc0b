/*
 * Stand-in for the app's native libraries (usb100, uvc, UVCCamera, easycap), built by the pom
 * under each of those names. The purchase and certificate checks always refuse, there is no
 * certificate mark, and the URL functions answer the address of the licence server stand-in,
 * read from the system property viewer.licence.url (default: this machine).
 */
#include <jni.h>

#define DEFAULT_LICENCE_URL "http://localhost:18088/"

static jstring licence_url(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get_property,
            (*env)->NewStringUTF(env, "viewer.licence.url"),
            (*env)->NewStringUTF(env, DEFAULT_LICENCE_URL));
}

JNIEXPORT jboolean JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeVerifyPurchase(
        JNIEnv *env, jclass clazz, jstring purchase_data, jstring signature) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeVerifyCertMark(
        JNIEnv *env, jclass clazz, jobject context, jbyteArray mark) {
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeGetCertMark(
        JNIEnv *env, jclass clazz, jobject context) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeGetURL(
        JNIEnv *env, jclass clazz) {
    return licence_url(env);
}

JNIEXPORT jstring JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeGetURL3(
        JNIEnv *env, jclass clazz) {
    return licence_url(env);
}

JNIEXPORT jstring JNICALL Java_renvaren_android_viewer_PremiumUpgradeActivity_nativeGetURL2(
        JNIEnv *env, jclass clazz, jobject context) {
    return licence_url(env);
}
