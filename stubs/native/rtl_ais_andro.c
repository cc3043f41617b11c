/*
 * Stand-in for the native library rtl_ais_andro, the RTL-SDR dongle driver and AIS decoder that
 * core/RtlAisJava loads. The dongle is a device that these machines do not have, so this plain
 * replacement has no USB access, no AIS decoding and no NMEA output. It implements the native
 * methods that RtlAisJava calls and reports through RtlAisJava's static hooks as they document.
 *
 * The stand-in dongle "hears" a signal it generates itself: a carrier on each of the two channels,
 * shifted by the dongle's own crystal error (drawn at each open) less the configured ppm, with
 * noise, and now and then a burst as long as one AIS slot. From that signal it reports the channel
 * levels (show_levels), the bursts counted on each channel every sec_for_decoder_stat seconds and,
 * when asked, a PPM search. With show_waterfall it serves the signal as 8-bit unsigned interleaved
 * I/Q on TCP 127.0.0.1:10150.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/select.h>
#include <sys/socket.h>
#include <sys/time.h>

#define SAMPLE_RATE 1600000   /* the dongle's rate, as waterfall/WFMain expects it */
#define BLOCK 131072          /* complex samples a block: one 262144-byte packet */
#define BLOCK_MS 250          /* a block every 250 ms, a modest pace */
#define CHUNK 64              /* samples summed into one channel sample: 25 kHz wide */
#define PPM_CHUNK 8192        /* samples summed for the PPM search: 200 Hz wide */
#define PPM_RANGE 50
#define PPM_STEP 5
#define CARRIER 8.0           /* amplitudes in steps of the 8-bit samples */
#define BURST 40.0
#define NOISE 4.0
#define BURST_SAMPLES 42667   /* one AIS slot, 26.67 ms */
#define BURST_LEVEL 20.0      /* a channel sample above this is a burst */
#define WATERFALL_PORT 10150

/* exit codes as RTLSDRAIS_Exception defines them */
#define EXIT_OK 0
#define EXIT_ALREADY_OPEN 1
#define EXIT_INVALID_FD 2
#define EXIT_ARGS_LFREQ_RFREQ 6
#define EXIT_FORCED 27

struct channel {
    double freq;      /* Hz */
    double offset;    /* where it appears in the signal, Hz from the tuned centre */
    double phase;
    int burst_start;  /* sample of this block where the burst starts */
    int burst_left;   /* burst samples still to come */
    int above;        /* the last channel sample was above BURST_LEVEL */
    int bursts;       /* bursts counted since the last statistic */
    double level_sum; /* mean amplitudes since the last level report */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t packet_ready = PTHREAD_COND_INITIALIZER;
static int running;             /* from a successful open until open returns */
static int stop_code = -1;      /* the exit code a close asked for, -1 while none */
static int ppm_search;          /* a PPM search is asked for */
static unsigned char packet[2 * BLOCK];
static unsigned long packet_seq;

static float signal_iq[2 * BLOCK];
static unsigned int rng;

static double noise(void) {
    rng ^= rng << 13;
    rng ^= rng >> 17;
    rng ^= rng << 5;
    return (rng / 4294967296.0 * 2 - 1) * NOISE;
}

static void call_clear(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

static void say(JNIEnv *env, jclass cls, const char *fmt, ...) {
    char text[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "printf_receiver", "(Ljava/lang/String;)V"), s);
    call_clear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void exit_code(JNIEnv *env, jclass cls, int code, const char *msg) {
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "native_exit_code", "(ILjava/lang/String;)V"), code, s);
    call_clear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void report(JNIEnv *env, jclass cls, const char *hook, const char *sig, int a, int b, int c) {
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, hook, sig), a, b, c);
    call_clear(env);
}

/* one block of the signal the dongle hears, gain scaling the carriers and bursts */
static void generate(struct channel ch[2], double gain) {
    for (int k = 0; k < 2; k++) {
        if (ch[k].burst_left == 0 && rng % 3 == 0) {
            ch[k].burst_start = rng % BLOCK;
            ch[k].burst_left = BURST_SAMPLES;
        }
        noise();
    }
    for (int n = 0; n < BLOCK; n++) {
        double i = noise(), q = noise();
        for (int k = 0; k < 2; k++) {
            double a = CARRIER;
            if (ch[k].burst_left > 0 && n >= ch[k].burst_start) {
                a = BURST;
                ch[k].burst_left--;
            }
            i += gain * a * cos(ch[k].phase);
            q += gain * a * sin(ch[k].phase);
            ch[k].phase = fmod(ch[k].phase + 2 * M_PI * ch[k].offset / SAMPLE_RATE, 2 * M_PI);
        }
        signal_iq[2 * n] = i;
        signal_iq[2 * n + 1] = q;
    }
    for (int k = 0; k < 2; k++)
        ch[k].burst_start = 0;
}

/*
 * Mixes the block down by offset and sums chunk samples at a time into channel samples. Returns
 * their mean amplitude; with above given, counts in *rises the channel samples that rise above
 * BURST_LEVEL.
 */
static double measure(double offset, int chunk, int *above, int *rises) {
    double step = -2 * M_PI * offset / SAMPLE_RATE, sum = 0, re = 0, im = 0;
    for (int n = 0; n < BLOCK; n++) {
        double c = cos(step * n), s = sin(step * n);
        re += signal_iq[2 * n] * c - signal_iq[2 * n + 1] * s;
        im += signal_iq[2 * n] * s + signal_iq[2 * n + 1] * c;
        if ((n + 1) % chunk == 0) {
            double a = hypot(re, im) / chunk;
            sum += a;
            if (above) {
                if (a > BURST_LEVEL && !*above)
                    (*rises)++;
                *above = a > BURST_LEVEL;
            }
            re = im = 0;
        }
    }
    return sum / (BLOCK / chunk);
}

static int percent(double amplitude) {
    int p = (int) (amplitude * 100 / 128);
    return p > 100 ? 100 : p;
}

/* the carrier of channel 0 measured where each correction from -PPM_RANGE to PPM_RANGE expects it */
static void search_ppm(JNIEnv *env, jclass cls, struct channel *ch, double centre, int ppm) {
    double noise_level = measure(0, PPM_CHUNK, NULL, NULL);
    int best = 0;
    double best_level = -1;
    for (int c = -PPM_RANGE; c <= PPM_RANGE; c += PPM_STEP) {
        double level = measure(ch->freq - centre - centre * (c - ppm) * 1e-6, PPM_CHUNK, NULL, NULL);
        report(env, cls, "native_ais_ppm_statistic", "(III)V", c, (int) lround(20 * log10(level / noise_level)), percent(level));
        if (level > best_level) {
            best_level = level;
            best = c;
        }
    }
    say(env, cls, "PPM search done: best correction %d ppm", best);
}

static void *serve_waterfall(void *arg) {
    int server = *(int *) arg, client = -1;
    unsigned long sent = 0;
    static unsigned char out[2 * BLOCK];
    struct timeval send_timeout = {1, 0};

    pthread_mutex_lock(&lock);
    while (stop_code < 0) {
        if (client < 0) {
            pthread_mutex_unlock(&lock);
            fd_set fds;
            FD_ZERO(&fds);
            FD_SET(server, &fds);
            struct timeval wait = {0, 200000};
            if (select(server + 1, &fds, NULL, NULL, &wait) > 0) {
                client = accept(server, NULL, NULL);
                if (client >= 0)
                    setsockopt(client, SOL_SOCKET, SO_SNDTIMEO, &send_timeout, sizeof send_timeout);
            }
            pthread_mutex_lock(&lock);
            sent = packet_seq;
            continue;
        }
        if (packet_seq == sent) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_sec += 1;
            pthread_cond_timedwait(&packet_ready, &lock, &until);
            continue;
        }
        memcpy(out, packet, sizeof out);
        sent = packet_seq;
        pthread_mutex_unlock(&lock);
        for (size_t done = 0; done < sizeof out;) {
            ssize_t n = send(client, out + done, sizeof out - done, MSG_NOSIGNAL);
            if (n <= 0) {
                close(client);
                client = -1;
                break;
            }
            done += n;
        }
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    if (client >= 0)
        close(client);
    close(server);
    return NULL;
}

static int open_waterfall_server(void) {
    int one = 1, server = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons(WATERFALL_PORT);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (server < 0 || bind(server, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(server, 1) < 0) {
        if (server >= 0)
            close(server);
        return -1;
    }
    return server;
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

JNIEXPORT jboolean JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_init_1native(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_release_1native(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_isNativeRunning(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int r = running;
    pthread_mutex_unlock(&lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* A search asked for before the run has begun is done once it has. */
JNIEXPORT jboolean JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_start_1ppm_1serach(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    ppm_search = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

static void ask_stop(int code) {
    pthread_mutex_lock(&lock);
    if (running && stop_code < 0)
        stop_code = code;
    pthread_cond_broadcast(&packet_ready);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_close(JNIEnv *env, jclass cls) {
    ask_stop(EXIT_OK);
}

JNIEXPORT void JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_close_1fast(JNIEnv *env, jclass cls) {
    ask_stop(EXIT_OK);
}

JNIEXPORT void JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_forceclose(JNIEnv *env, jclass cls) {
    ask_stop(EXIT_FORCED);
}

/* Blocks on RtlAisJava.start's thread for the whole run. */
JNIEXPORT void JNICALL Java_eu_pribetec_rtl_1sdr_1ais_1driver_core_RtlAisJava_open(JNIEnv *env, jclass cls,
        jint fd, jstring usbfs_path, jint left_freq_hz, jint right_freq_hz, jint sample_rate, jint output_rate,
        jint dev_index, jint ppm, jint bandwidth, jint ais_port, jstring ais_host, jint sec_for_decoder_stat,
        jint edge, jint add_sample_num, jint dc_filter, jint agc, jint show_nmea, jint show_levels,
        jint show_waterfall, jint gain_percent) {
    pthread_mutex_lock(&lock);
    int already_open = running;
    if (!already_open && fd >= 0 && left_freq_hz < right_freq_hz) {
        running = 1;
        stop_code = -1;
    }
    pthread_mutex_unlock(&lock);
    if (already_open) {
        exit_code(env, cls, EXIT_ALREADY_OPEN, "device already open");
        return;
    }
    if (fd < 0) {
        exit_code(env, cls, EXIT_INVALID_FD, "invalid file descriptor");
        return;
    }
    if (left_freq_hz >= right_freq_hz) {
        exit_code(env, cls, EXIT_ARGS_LFREQ_RFREQ, "left frequency must be below right frequency");
        return;
    }

    rng = (unsigned int) time(NULL) * 2654435761u | 1;
    int crystal_ppm = (int) (rng % (2 * PPM_RANGE / PPM_STEP + 1)) * PPM_STEP - PPM_RANGE;
    double centre = (left_freq_hz / 2.0 + right_freq_hz / 2.0);
    double gain = gain_percent < 0 ? 1 : gain_percent / 50.0;
    struct channel ch[2];
    memset(ch, 0, sizeof ch);
    ch[0].freq = left_freq_hz;
    ch[1].freq = right_freq_hz;
    for (int k = 0; k < 2; k++)
        ch[k].offset = ch[k].freq - centre - centre * (crystal_ppm - ppm) * 1e-6;

    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "native_success", "()V"));
    call_clear(env);
    say(env, cls, "Stand-in dongle tuned to %.0f Hz, %d S/s, channels %d and %d Hz, correction %d ppm, gain %s",
        centre, SAMPLE_RATE, left_freq_hz, right_freq_hz, ppm, gain_percent < 0 ? "auto" : "manual");

    pthread_t server_thread;
    int server = show_waterfall ? open_waterfall_server() : -1;
    if (server >= 0)
        pthread_create(&server_thread, NULL, serve_waterfall, &server);
    else if (show_waterfall)
        say(env, cls, "Waterfall: cannot listen on 127.0.0.1:%d", WATERFALL_PORT);

    double last_level = now(), last_stat = last_level;
    int blocks = 0, code;
    for (;;) {
        double start = now();
        pthread_mutex_lock(&lock);
        code = stop_code;
        int search = ppm_search;
        ppm_search = 0;
        pthread_mutex_unlock(&lock);
        if (code >= 0)
            break;

        generate(ch, gain);
        for (int k = 0; k < 2; k++)
            ch[k].level_sum += measure(ch[k].freq - centre, CHUNK, &ch[k].above, &ch[k].bursts);
        blocks++;
        if (server >= 0) {
            pthread_mutex_lock(&lock);
            for (int n = 0; n < 2 * BLOCK; n++) {
                double v = 127.5 + signal_iq[n];
                packet[n] = v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v;
            }
            packet_seq++;
            pthread_cond_broadcast(&packet_ready);
            pthread_mutex_unlock(&lock);
        }
        if (search)
            search_ppm(env, cls, &ch[0], centre, ppm);
        if (start - last_level >= 1) {
            for (int k = 0; k < 2; k++) {
                if (show_levels)
                    report(env, cls, "native_soundlevel_statistic", "(II)V", percent(ch[k].level_sum / blocks), k, 0);
                ch[k].level_sum = 0;
            }
            blocks = 0;
            last_level = start;
        }
        if (sec_for_decoder_stat > 0 && start - last_stat >= sec_for_decoder_stat) {
            report(env, cls, "native_ais_statistic", "(II)V", ch[0].bursts, ch[1].bursts, 0);
            ch[0].bursts = ch[1].bursts = 0;
            last_stat = start;
        }
        double left = BLOCK_MS / 1000.0 - (now() - start);
        if (left > 0)
            usleep((useconds_t) (left * 1e6));
    }

    if (server >= 0)
        pthread_join(server_thread, NULL);
    say(env, cls, "Stand-in dongle closed");
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    exit_code(env, cls, code, code == EXIT_FORCED ? "forced close" : "");
}
