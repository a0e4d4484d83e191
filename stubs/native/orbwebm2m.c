/* Stand-in for liborbwebm2m, the vendor P2P tunnel SDK behind com.zenvivio.m2m.TunnelAPIs.
 * The P2P cloud is a folder: a device stand-in given a UID (1-40 letters, digits or '-') writes
 * "<ip> <http port> <cmd port>" to the file <java.io.tmpdir>/m2m-standin/<uid>. A UID counts as reachable when
 * it is registered there and its device accepts TCP on its command channel; the tunnel is then "<uid>_<mode>".
 * A port mapping listens on 127.0.0.1:localPort and relays each connection to remotePort at the device's address;
 * remotePort 9002 stands for the device's command channel, -1 (no port known) for its HTTP port. */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define MAX 64
#define PROBE_PORT 9002

struct tunnel { char id[64]; struct sockaddr_in dev; int type, http, cmd; };
struct mapping { char id[64]; int port, fd; };
struct relay { int fd; struct sockaddr_in to; };

static struct tunnel tunnels[MAX];
static struct mapping maps[MAX];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static struct tunnel *find_tunnel(const char *id)
{
    for (int i = 0; i < MAX; i++)
        if (tunnels[i].type > 0 && !strcmp(tunnels[i].id, id))
            return &tunnels[i];
    return NULL;
}

/* the device registered under sid (address, HTTP and command ports); 0 when none is */
static int lookup(JNIEnv *env, const char *sid, struct tunnel *t)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "java.io.tmpdir"));
    const char *dir = (*env)->GetStringUTFChars(env, v, NULL);
    char path[512], ip[48];
    snprintf(path, sizeof path, "%s/m2m-standin/%s", dir, sid);
    (*env)->ReleaseStringUTFChars(env, v, dir);
    FILE *f = fopen(path, "r");
    int ok = f && fscanf(f, "%47s %d %d", ip, &t->http, &t->cmd) == 3 && inet_pton(AF_INET, ip, &t->dev.sin_addr) == 1;
    if (f)
        fclose(f);
    t->dev.sin_family = AF_INET;
    t->dev.sin_port = htons(t->cmd);
    return ok;
}

/* copies a Java string into buf; 0 when it is null or empty */
static int jstr(JNIEnv *env, jstring js, char *buf, int size)
{
    const char *s = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
    snprintf(buf, size, "%s", s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, js, s);
    return buf[0] != 0;
}

/* 0 connected, else ETIMEDOUT / the connect error */
static int connect_within(int fd, struct sockaddr_in *to, int ms)
{
    struct pollfd p = { fd, POLLOUT, 0 };
    int err = 0;
    socklen_t len = sizeof err;
    fcntl(fd, F_SETFL, O_NONBLOCK);
    if (connect(fd, (struct sockaddr *)to, sizeof *to) == 0)
        return 0;
    if (errno != EINPROGRESS)
        return errno;
    if (poll(&p, 1, ms) != 1)
        return ETIMEDOUT;
    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
    return err;
}

/* relays both ways; an end that finishes sending is passed on as a half close */
static void *relay_run(void *arg)
{
    struct relay *r = arg;
    int fd[2] = { r->fd, socket(AF_INET, SOCK_STREAM, 0) }, open = 2;
    struct pollfd p[2] = { { fd[0], POLLIN, 0 }, { fd[1], POLLIN, 0 } };
    char buf[16384];
    if (connect(fd[1], (struct sockaddr *)&r->to, sizeof r->to) < 0)
        open = 0;
    while (open > 0 && poll(p, 2, -1) > 0)
        for (int i = 0; i < 2; i++) {
            if (!p[i].revents)
                continue;
            int n = read(fd[i], buf, sizeof buf);
            if (n <= 0) {
                shutdown(fd[1 - i], SHUT_WR);
                p[i].fd = -1;
                open--;
            }
            for (int off = 0, w; off < n; off += w)
                if ((w = send(fd[1 - i], buf + off, n - off, MSG_NOSIGNAL)) <= 0) {
                    open = 0;
                    break;
                }
        }
    close(fd[0]);
    close(fd[1]);
    free(r);
    return NULL;
}

static void *accept_run(void *arg)
{
    struct relay *m = arg;
    int fd;
    pthread_t t;
    while ((fd = accept(m->fd, NULL, NULL)) >= 0) {
        struct relay *r = malloc(sizeof *r);
        r->fd = fd;
        r->to = m->to;
        pthread_create(&t, NULL, relay_run, r);
        pthread_detach(t);
    }
    close(m->fd);
    free(m);
    return NULL;
}

/* the stand-in keeps no files, so the path is not needed */
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_setConfigPath(JNIEnv *env, jclass cls, jstring path)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_getM2MVersion(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnClient2(JNIEnv *env, jobject self, jint timeout,
                                                                           jstring jsid, jstring jrdz, jint mode)
{
    char sid[48], rdz[48], res[64];
    struct sockaddr_in addr;
    struct tunnel dev = { .type = 0 };
    int ok = jstr(env, jsid, sid, sizeof sid) && strlen(sid) <= 40, err, fd;
    for (int i = 0; sid[i]; i++)
        ok &= isalnum((unsigned char)sid[i]) || sid[i] == '-';
    if (!ok)
        return (*env)->NewStringUTF(env, "1003");
    jstr(env, jrdz, rdz, sizeof rdz);
    if (inet_pton(AF_INET, rdz, &addr.sin_addr) != 1)
        return (*env)->NewStringUTF(env, "3100");
    if (!lookup(env, sid, &dev))
        return (*env)->NewStringUTF(env, "1005");
    fd = socket(AF_INET, SOCK_STREAM, 0);
    err = connect_within(fd, &dev.dev, timeout);
    close(fd);
    if (err)
        return (*env)->NewStringUTF(env, err == ETIMEDOUT ? "3001" : "1005");
    snprintf(res, sizeof res, "0,%s_%d", sid, mode);
    pthread_mutex_lock(&mu);
    struct tunnel *t = find_tunnel(res + 2);
    for (int i = 0; !t && i < MAX; i++)
        if (tunnels[i].type <= 0)
            t = &tunnels[i];
    if (t) {
        *t = dev;
        snprintf(t->id, sizeof t->id, "%s", res + 2);
        t->type = mode & -mode;
    }
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, t ? res : "1007");
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelConnType(JNIEnv *env, jobject self, jstring jid)
{
    char id[64];
    jstr(env, jid, id, sizeof id);
    pthread_mutex_lock(&mu);
    struct tunnel *t = find_tunnel(id);
    int type = t ? t->type : 0;
    pthread_mutex_unlock(&mu);
    return type;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelPeerAddress(JNIEnv *env, jobject self, jstring jid)
{
    char ip[INET_ADDRSTRLEN] = "";
    char id[64];
    jstr(env, jid, id, sizeof id);
    pthread_mutex_lock(&mu);
    struct tunnel *t = find_tunnel(id);
    if (t)
        inet_ntop(AF_INET, &t->dev.sin_addr, ip, sizeof ip);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, ip);
}

/* the callers pass (serverId, local port, device port) */
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_addClientPortMapping(JNIEnv *env, jobject self, jstring jid,
                                                                            jint local, jint remote)
{
    struct sockaddr_in at = { .sin_family = AF_INET, .sin_port = htons(local), .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    char id[64];
    jstr(env, jid, id, sizeof id);
    int ret = -1, one = 1, slot = -1, fd = -1;
    pthread_t th;
    pthread_mutex_lock(&mu);
    struct tunnel *t = find_tunnel(id);
    for (int i = 0; i < MAX && slot < 0; i++)
        if (maps[i].fd <= 0)
            slot = i;
    if (t)
        remote = remote == -1 ? t->http : remote == PROBE_PORT ? t->cmd : remote;
    if (t && slot >= 0 && remote > 0 && remote < 65536) {
        fd = socket(AF_INET, SOCK_STREAM, 0);
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
        if (bind(fd, (struct sockaddr *)&at, sizeof at) == 0 && listen(fd, 16) == 0) {
            struct relay *m = malloc(sizeof *m);
            m->fd = fd;
            m->to = t->dev;
            m->to.sin_port = htons(remote);
            snprintf(maps[slot].id, sizeof maps[slot].id, "%s", id);
            maps[slot].port = local;
            maps[slot].fd = fd;
            pthread_create(&th, NULL, accept_run, m);
            pthread_detach(th);
            ret = 0;
        } else {
            ret = -2;
            close(fd);
        }
    }
    pthread_mutex_unlock(&mu);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_delClientPortMapping(JNIEnv *env, jobject self, jstring jid, jint local)
{
    char id[64];
    jstr(env, jid, id, sizeof id);
    int ret = -1;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < MAX; i++)
        if (maps[i].fd > 0 && maps[i].port == local && !strcmp(maps[i].id, id)) {
            shutdown(maps[i].fd, SHUT_RDWR); /* ends the accept thread, which closes it */
            maps[i].fd = 0;
            ret = 0;
        }
    pthread_mutex_unlock(&mu);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnClient(JNIEnv *env, jobject self, jstring jid)
{
    char id[64];
    jstr(env, jid, id, sizeof id);
    pthread_mutex_lock(&mu);
    struct tunnel *t = find_tunnel(id);
    if (t)
        t->type = 0;
    pthread_mutex_unlock(&mu);
    return t ? 0 : -1;
}
