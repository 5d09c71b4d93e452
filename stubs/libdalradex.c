/*
 * Stand-in for libdalradex, the native proxy core that CoreBridge loads; built by stubs/up with gcc.
 * It tunnels nothing: start checks its inputs, resolves the route's host and opens a TCP connection
 * to it, sending the password as a hello line; health sends a ping on that connection and reopens
 * it once when the route has closed it; traffic reports the bytes really sent and received.
 * Every call returns "" on success or an error code that Texts.error shows.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1, port;
static volatile int cancelled;
static long long sent, received;
static char host[256], secret[256];

/* Opens a connection to host:port, giving up when cancel is called; returns the socket or -1. */
static int dial(const char *name, int to, const char **error) {
    struct addrinfo hints = {0}, *found;
    char service[16];
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", to);
    if (getaddrinfo(name, service, &hints, &found) != 0) { *error = "region_unavailable"; return -1; }
    int fd = socket(found->ai_family, SOCK_STREAM, 0);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int result = connect(fd, found->ai_addr, found->ai_addrlen);
    freeaddrinfo(found);
    for (int waited = 0; result != 0 && errno == EINPROGRESS && waited < 100 && !cancelled; waited++) {
        struct pollfd wait = {fd, POLLOUT, 0};
        if (poll(&wait, 1, 100) > 0) {
            socklen_t size = sizeof result;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &result, &size);
            if (result != 0) errno = result;
            break;
        }
    }
    if (cancelled) { close(fd); *error = "cancelled"; return -1; }
    if (result != 0) { close(fd); *error = "connection_failed"; return -1; }
    fcntl(fd, F_SETFL, 0);
    return fd;
}

/* Sends a line and reads its echo, counting both; returns 0 when the route answered. */
static int exchange(int fd, const char *line) {
    size_t length = strlen(line);
    char echo[300];
    size_t got = 0;
    struct timeval limit = {5, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
    ssize_t out = send(fd, line, length, MSG_NOSIGNAL);
    if (out > 0) sent += out;
    if (out != (ssize_t) length) return -1;
    while (got < length) {
        ssize_t in = recv(fd, echo + got, length - got, 0);
        if (in <= 0) return -1;
        got += in; received += in;
    }
    return 0;
}

/* Opens the route and says hello with the password; returns the socket or -1 with error set. */
static int route(const char **error) {
    char hello[300];
    snprintf(hello, sizeof hello, "AUTH %s\n", secret);
    int fd = dial(host, port, error);
    if (fd >= 0 && exchange(fd, hello) != 0) { close(fd); fd = -1; *error = "connection_failed"; }
    return fd;
}

static jstring text(JNIEnv *env, const char *value) { return (*env)->NewStringUTF(env, value); }

JNIEXPORT jstring JNICALL Java_com_dalradex_android_CoreBridge_probe(JNIEnv *env, jclass type, jstring name, jstring password) {
    const char *value = (*env)->GetStringUTFChars(env, name, NULL);
    struct addrinfo hints = {0}, *found;
    hints.ai_socktype = SOCK_STREAM;
    int failed = getaddrinfo(value, NULL, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, name, value);
    if (failed) return text(env, "region_unavailable");
    freeaddrinfo(found);
    return text(env, "");
}

JNIEXPORT jstring JNICALL Java_com_dalradex_android_CoreBridge_start(JNIEnv *env, jclass type, jstring name, jstring password, jint to, jstring kind) {
    const char *h = (*env)->GetStringUTFChars(env, name, NULL), *p = (*env)->GetStringUTFChars(env, password, NULL),
               *k = (*env)->GetStringUTFChars(env, kind, NULL), *error = "";
    int known = !strcmp(k, "hysteria2") || !strcmp(k, "reality") || !strcmp(k, "trojan") || !strcmp(k, "amneziawg");
    if (!known || to < 1 || to > 65535 || !*h || !*p || strlen(h) >= sizeof host || strlen(p) >= sizeof secret - 8) error = "invalid_request";
    else {
        snprintf(host, sizeof host, "%s", h); snprintf(secret, sizeof secret, "%s", p); port = to;
        cancelled = 0;
        int fd = route(&error);
        if (fd >= 0) { pthread_mutex_lock(&lock); if (sock >= 0) close(sock); sock = fd; pthread_mutex_unlock(&lock); }
    }
    (*env)->ReleaseStringUTFChars(env, name, h); (*env)->ReleaseStringUTFChars(env, password, p); (*env)->ReleaseStringUTFChars(env, kind, k);
    return text(env, error);
}

JNIEXPORT jboolean JNICALL Java_com_dalradex_android_CoreBridge_health(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int healthy = sock >= 0 && exchange(sock, "PING\n") == 0;
    if (!healthy && sock >= 0) {
        /* The route dropped the connection: one new try, as a core reconnects on its own. */
        const char *error;
        close(sock); cancelled = 0;
        sock = route(&error);
    }
    pthread_mutex_unlock(&lock);
    return healthy;
}

JNIEXPORT void JNICALL Java_com_dalradex_android_CoreBridge_cancel(JNIEnv *env, jclass type) { cancelled = 1; }

JNIEXPORT void JNICALL Java_com_dalradex_android_CoreBridge_stop(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    if (sock >= 0) close(sock);
    sock = -1; sent = 0; received = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_dalradex_android_CoreBridge_traffic(JNIEnv *env, jclass type) {
    char totals[64];
    pthread_mutex_lock(&lock);
    snprintf(totals, sizeof totals, "%lld %lld", sent, received);
    pthread_mutex_unlock(&lock);
    return text(env, totals);
}
