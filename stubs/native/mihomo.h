/* Stand-in for libmihomo.so (the native proxy core): the calls that the JNI wrapper makes. Answers
 * that are char * are malloc'ed for the caller to free; NULL means success. */
#ifndef MIHOMO_H
#define MIHOMO_H

char *mihomo_setup(const char *home_dir);
char *mihomo_start_tun(int fd, const char *config);
void mihomo_stop(void);
int mihomo_is_running(void);
char *mihomo_get_traffic(void);
void mihomo_set_log_level(const char *level);
void mihomo_notify_network_change(const char *interface_name);
char *mihomo_get_version(void);

#endif
