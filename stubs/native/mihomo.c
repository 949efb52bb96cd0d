/*
 * Stand-in for libmihomo.so, the native proxy core (a Go library that is not served). It keeps the
 * calls that the JNI wrapper makes: a home dir, a TUN fd that it reads and counts as upload, the
 * log level and the default interface. It proxies nothing, so nothing is ever counted as download.
 * Its traffic answer is the last second's bytes, moved there once a second by its own thread.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "mihomo.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char home_dir[4096];
static char log_level[32] = "info";
static char interface_name[64];
static int tun_fd = -1;
static volatile int running;
static pthread_t reader, ticker;
static unsigned long long up_bytes, down_bytes, up_speed, down_speed;

static char *message(const char *format, const char *value) {
    char *text = malloc(512);
    snprintf(text, 512, format, value);
    return text;
}

static void *read_tun(void *unused) {
    char buffer[65536];
    struct pollfd pfd = { .fd = tun_fd, .events = POLLIN };
    while (running) {
        if (poll(&pfd, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buffer, sizeof buffer);
        if (n > 0) {
            __atomic_add_fetch(&up_bytes, (unsigned long long) n, __ATOMIC_SEQ_CST);
        } else if (n == 0 || errno != EINTR) {
            usleep(100000);
        }
    }
    return NULL;
}

static void *tick(void *unused) {
    while (running) {
        for (int i = 0; i < 10 && running; i++) usleep(100000);
        __atomic_store_n(&up_speed, __atomic_exchange_n(&up_bytes, 0, __ATOMIC_SEQ_CST), __ATOMIC_SEQ_CST);
        __atomic_store_n(&down_speed, __atomic_exchange_n(&down_bytes, 0, __ATOMIC_SEQ_CST), __ATOMIC_SEQ_CST);
    }
    return NULL;
}

char *mihomo_setup(const char *dir) {
    struct stat st;
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) return message("home dir %s does not exist", dir);
    pthread_mutex_lock(&lock);
    snprintf(home_dir, sizeof home_dir, "%s", dir);
    pthread_mutex_unlock(&lock);
    return NULL;
}

char *mihomo_start_tun(int fd, const char *config) {
    if (config == NULL || config[0] == '\0') return message("%s", "config is empty");
    if (fcntl(fd, F_GETFD) == -1) {
        char number[16];
        snprintf(number, sizeof number, "%d", fd);
        return message("TUN fd %s is not open", number);
    }
    mihomo_stop();
    pthread_mutex_lock(&lock);
    tun_fd = fd;
    up_bytes = down_bytes = up_speed = down_speed = 0;
    running = 1;
    pthread_create(&reader, NULL, read_tun, NULL);
    pthread_create(&ticker, NULL, tick, NULL);
    pthread_mutex_unlock(&lock);
    return NULL;
}

void mihomo_stop(void) {
    pthread_mutex_lock(&lock);
    if (running) {
        running = 0;
        pthread_join(reader, NULL);
        pthread_join(ticker, NULL);
        up_speed = down_speed = 0;
        close(tun_fd);
        tun_fd = -1;
    }
    pthread_mutex_unlock(&lock);
}

int mihomo_is_running(void) {
    return running;
}

char *mihomo_get_traffic(void) {
    char *json = malloc(64);
    snprintf(json, 64, "{\"up\":%llu,\"down\":%llu}",
             __atomic_load_n(&up_speed, __ATOMIC_SEQ_CST), __atomic_load_n(&down_speed, __ATOMIC_SEQ_CST));
    return json;
}

void mihomo_set_log_level(const char *level) {
    pthread_mutex_lock(&lock);
    snprintf(log_level, sizeof log_level, "%s", level);
    pthread_mutex_unlock(&lock);
}

void mihomo_notify_network_change(const char *name) {
    pthread_mutex_lock(&lock);
    snprintf(interface_name, sizeof interface_name, "%s", name);
    pthread_mutex_unlock(&lock);
}

char *mihomo_get_version(void) {
    pthread_mutex_lock(&lock);
    char *version = message("stand-in core 0.1, proxies nothing, interface %s",
                            interface_name[0] ? interface_name : "none");
    pthread_mutex_unlock(&lock);
    return version;
}
