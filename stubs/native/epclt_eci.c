/*
 * Stand-in for the vendor's native ECI client library libepclt_eci (not available).
 *
 * It implements the JNI functions of com.jalvono.eci.NativeClient and carries each call over
 * TCP to the ECI server at node:resource, in the IPC packet format version 1 that IpcClient
 * and IpcServerRunnable speak: an init packet, then per call a request and its reply (the
 * function's name or "eci_error"), and "ende" on close. Window commands are not supported.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define DIGITS      11                    /* width of a number field */
#define PH_LEN      (6 * DIGITS + 1 + 7 * DIGITS) /* packet header: 6 numbers, the type, 7 names */
#define DH_LEN      (DIGITS + 25 + 2 * 21) /* data header of an 'H' packet: 78 bytes */
#define PACKET_SIZE 4096
#define INIT_CODE   "IPC by E+P GERMANY"

/* Appends a number field: blanks, digits, NUL. */
static char *put_number(char *p, int n) {
    char digits[DIGITS];
    int len = snprintf(digits, sizeof digits, "%d", n);
    memset(p, ' ', DIGITS - 1 - len);
    memcpy(p + DIGITS - 1 - len, digits, len + 1);
    return p + DIGITS;
}

/* Appends a string field of the given width, NUL padded. */
static char *put_string(char *p, const char *s, int width) {
    memset(p, 0, width);
    strncpy(p, s, width - 1);
    return p + width;
}

static int write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = write(fd, buf, len);
        if (n <= 0) return -1;
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

static int read_all(int fd, char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = read(fd, buf, len);
        if (n <= 0) return -1;
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

/* Sends a message: data split into packets of at most PACKET_SIZE bytes. */
static int send_message(int fd, const char *func, const char *data, int size) {
    int first = PACKET_SIZE - PH_LEN - DH_LEN, rest = PACKET_SIZE - PH_LEN;
    int packets = 1 + (size > first ? (size - first + rest - 1) / rest : 0);
    int offset = 0;
    for (int seq = 1; seq <= packets; seq++) {
        char header[PH_LEN + DH_LEN], *p = header;
        int head = seq == 1;
        int volume = size - offset < (head ? first : rest) ? size - offset : (head ? first : rest);
        p = put_number(p, PH_LEN);
        p = put_number(p, head ? DH_LEN + volume : volume);
        *p++ = head ? 'H' : 'B';
        p = put_number(p, 7 * DIGITS);
        p = put_number(p, PH_LEN + (head ? DH_LEN : 0) + volume);
        p = put_number(p, seq);
        p = put_number(p, packets);
        const char *names[] = { "server", "C", "C", "client", "C", "C", "node" };
        for (int i = 0; i < 7; i++) p = put_string(p, names[i], DIGITS);
        if (head) {
            p = put_number(p, DH_LEN);
            p = put_string(p, func, 25);
            p = put_string(p, "axalant", 21);
            p = put_string(p, "epclt_eci", 21);
        }
        if (write_all(fd, header, p - header) || write_all(fd, data + offset, volume)) return -1;
        offset += volume;
    }
    return 0;
}

/* Reads a message; returns its data (malloc'ed) and sets its size and function name. */
static char *read_message(int fd, char func[26], int *size) {
    char header[PH_LEN], dh[DH_LEN], *data = NULL;
    int seq, packets;
    *size = 0;
    do {
        if (read_all(fd, header, PH_LEN)) break;
        int rest = atoi(header + DIGITS);
        seq = atoi(header + 2 * DIGITS + 1 + 2 * DIGITS);
        packets = atoi(header + 2 * DIGITS + 1 + 3 * DIGITS);
        if (header[2 * DIGITS] == 'H') {
            if (read_all(fd, dh, DH_LEN)) break;
            memcpy(func, dh + DIGITS, 25);
            func[25] = 0;
            rest -= atoi(dh);
        }
        char *more = realloc(data, *size + rest + 1);
        if (more == NULL) break;
        data = more;
        if (read_all(fd, data + *size, rest)) break;
        *size += rest;
        if (seq == packets) return data;
    } while (1);
    free(data);
    return NULL;
}

static jfieldID field(JNIEnv *env, jobject self, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, sig);
}

static int socket_of(JNIEnv *env, jobject self) {
    return (int)(*env)->GetLongField(env, self, field(env, self, "lHeader", "J"));
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciInit(JNIEnv *env, jclass cls, jint mask) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciExit(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciConnect(JNIEnv *env, jobject self, jint type,
        jstring node, jstring resource, jstring partner, jstring id) {
    const char *host = (*env)->GetStringUTFChars(env, node, NULL);
    const char *port = (*env)->GetStringUTFChars(env, resource, NULL);
    struct addrinfo hints = { 0 }, *res = NULL;
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) == 0) {
        for (struct addrinfo *a = res; a != NULL && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, node, host);
    (*env)->ReleaseStringUTFChars(env, resource, port);
    if (fd < 0) return 1;
    char init[DIGITS];
    put_number(init, PACKET_SIZE);
    if (send_message(fd, INIT_CODE, init, DIGITS)) {
        close(fd);
        return 2;
    }
    (*env)->SetLongField(env, self, field(env, self, "lHeader", "J"), fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciCall(JNIEnv *env, jobject self, jstring func,
        jbyteArray inPar) {
    int fd = socket_of(env, self), size = (*env)->GetArrayLength(env, inPar), rc = 0;
    const char *name = (*env)->GetStringUTFChars(env, func, NULL);
    jbyte *in = (*env)->GetByteArrayElements(env, inPar, NULL);
    char reply[26] = "connection lost";
    char *data = NULL;
    if (fd <= 0 || send_message(fd, name, (const char *)in, size) || !(data = read_message(fd, reply, &size))) {
        rc = -1;
        size = 0;
    }
    (*env)->ReleaseByteArrayElements(env, inPar, in, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, func, name);
    jbyteArray out = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)data);
    free(data);
    (*env)->SetObjectField(env, self, field(env, self, "yaRetPar", "[B"), out);
    (*env)->SetObjectField(env, self, field(env, self, "sRetCode", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, reply));
    return rc;
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciClose(JNIEnv *env, jobject self) {
    int fd = socket_of(env, self);
    if (fd > 0) {
        send_message(fd, "ende", "ENDE\0\n", 6);
        close(fd);
        (*env)->SetLongField(env, self, field(env, self, "lHeader", "J"), 0);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvono_eci_NativeClient_eciWin(JNIEnv *env, jobject self, jstring win) {
    return -1;
}
