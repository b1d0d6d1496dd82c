/*
 * Stand-in for the native library gpt123_p2p_mobile, the app's P2P core, which is not in this
 * repository. It lets P2pModule run: a command that is a JSON object comes back inside a reply that
 * names the package of the context it was handed; anything else throws IllegalArgumentException.
 * On a phone the real library takes its place.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_velvoza_P2pModule_nativeCommand(
    JNIEnv *env, jobject module, jstring commandJson, jobject applicationContext) {
    const char *command = (*env)->GetStringUTFChars(env, commandJson, NULL);
    const char *start = command + strspn(command, " \t\r\n");
    if (start[0] != '{') {
        (*env)->ReleaseStringUTFChars(env, commandJson, command);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
                         "command is not a JSON object");
        return NULL;
    }
    jclass contextClass = (*env)->GetObjectClass(env, applicationContext);
    jmethodID getPackageName =
        (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;");
    jstring packageName = (*env)->CallObjectMethod(env, applicationContext, getPackageName);
    const char *package = (*env)->GetStringUTFChars(env, packageName, NULL);
    size_t size = strlen(start) + strlen(package) + 40;
    char *reply = malloc(size);
    snprintf(reply, size, "{\"ok\":true,\"package\":\"%s\",\"command\":%s}", package, start);
    (*env)->ReleaseStringUTFChars(env, packageName, package);
    (*env)->ReleaseStringUTFChars(env, commandJson, command);
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}
