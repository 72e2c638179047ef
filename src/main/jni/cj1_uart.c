/*
 * Native side of Cj1UartNative: sets an open CJ-1 UART descriptor raw (no echo, no line
 * editing, 8 data bits) at the given baud rate.
 */
#include <errno.h>
#include <jni.h>
#include <string.h>
#include <termios.h>

static void throwIo(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static int descriptorOf(JNIEnv *env, jobject descriptor) {
    jclass type = (*env)->GetObjectClass(env, descriptor);
    /* Android's FileDescriptor keeps the number in "descriptor", the JDK's in "fd". */
    jfieldID field = (*env)->GetFieldID(env, type, "descriptor", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, type, "fd", "I");
        if (field == NULL) return -1;
    }
    return (*env)->GetIntField(env, descriptor, field);
}

JNIEXPORT void JNICALL Java_com_selsatia_dmr_radio_cj1_Cj1UartNative_configure(
    JNIEnv *env, jobject self, jobject descriptor, jint baudRate) {
    speed_t speed;
    switch (baudRate) {
        case 57600: speed = B57600; break;
        case 230400: speed = B230400; break;
        default: throwIo(env, "The CJ-1 UART baud rate is not supported."); return;
    }
    int fd = descriptorOf(env, descriptor);
    if (fd < 0) return;
    struct termios settings;
    if (tcgetattr(fd, &settings) != 0) { throwIo(env, strerror(errno)); return; }
    cfmakeraw(&settings);
    settings.c_cflag |= CLOCAL | CREAD;
    settings.c_cc[VMIN] = 0;
    settings.c_cc[VTIME] = 0;
    if (cfsetispeed(&settings, speed) != 0 || cfsetospeed(&settings, speed) != 0 ||
        tcsetattr(fd, TCSANOW, &settings) != 0) {
        throwIo(env, strerror(errno));
        return;
    }
    tcflush(fd, TCIOFLUSH);
}
