/* Stand-in for libhunt-autodiscovery, the LAN device search behind com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery.
 * sendRequest() sends the datagram "HUNT_SEARCH" to each UDP address in the Java system property hunt.discovery
 * ("ip:port", several separated by commas, default 127.0.0.1:9013); recvResponse() takes one reply (up to 256
 * bytes) without waiting. */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static int sock = -1;

static void discovery_address(JNIEnv *env, char *out, int size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "hunt.discovery"),
                                                         (*env)->NewStringUTF(env, "127.0.0.1:9013"));
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_HuntAutoDiscovery_HuntAutoDiscovery_sendRequest(JNIEnv *env, jclass cls)
{
    char list[1024], *addr, *colon, *rest;
    jboolean sent = JNI_FALSE;
    discovery_address(env, list, sizeof list);
    if (sock < 0)
        sock = socket(AF_INET, SOCK_DGRAM, 0);
    for (addr = strtok_r(list, ",", &rest); addr; addr = strtok_r(NULL, ",", &rest)) {
        struct sockaddr_in to = { .sin_family = AF_INET };
        colon = strrchr(addr, ':');
        if (!colon)
            continue;
        *colon = 0;
        to.sin_port = htons(atoi(colon + 1));
        if (inet_pton(AF_INET, addr, &to.sin_addr) == 1 && sendto(sock, "HUNT_SEARCH", 11, 0, (struct sockaddr *)&to, sizeof to) == 11)
            sent = JNI_TRUE;
    }
    return sent;
}

JNIEXPORT jboolean JNICALL Java_com_obnonor_HuntAutoDiscovery_HuntAutoDiscovery_recvResponse(JNIEnv *env, jclass cls, jbyteArray buf)
{
    jbyte reply[256] = { 0 };
    int n, size = (*env)->GetArrayLength(env, buf);
    if (sock < 0 || (n = recv(sock, reply, sizeof reply, MSG_DONTWAIT)) <= 0)
        return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, buf, 0, size < 256 ? size : 256, reply);
    return JNI_TRUE;
}
