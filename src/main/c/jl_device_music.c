/*
 * Native part of JL_BluetoothRcspDeviceMusic: the speaker's file browsing.
 *
 * Directory request: [0x01, mode, 0xFE, page start hi, page start lo, page size, update flag,
 * depth, cluster of each level (4 bytes, big-endian)...]. Play-file request: [0x01, mode, 0xFD,
 * count, cluster (4 bytes)...]. Both are sent by calling back the instance's sendCommandToDevice.
 *
 * Directory reply data: [0x01, mode, 0xFE, entry count, entries...]; an entry is [flags, cluster
 * (4 bytes), name length, name]. Flags bit 0: a regular file; bit 1: the name is GBK (else
 * UTF-16LE). The names are decoded by the instance's getJavaString and each entry is made by its
 * createFileInfoItem.
 */
#include <jni.h>

#define MUSIC_COMMAND 0x01
#define DIR_LIST 0xFE
#define PLAY_FILE 0xFD
#define MAX_COMMAND 1024

static const char *SEND_SIG = "([BLcom/jieli/bluetooth/rcsp/JL_BluetoothRcspRespond;)I";

static jint send_command(JNIEnv *env, jobject self, jobject respond, const unsigned char *command, int len)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID send = (*env)->GetMethodID(env, cls, "sendCommandToDevice", SEND_SIG);
    jbyteArray array;
    jint ret;

    if (send == NULL)
        return -1;
    array = (*env)->NewByteArray(env, len);
    if (array == NULL)
        return -1;
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) command);
    ret = (*env)->CallIntMethod(env, self, send, array, respond);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env))
        return -1;
    return ret;
}

/* Writes the clusters of path from command[at] on; returns the length, or -1 when too long. */
static int put_path(JNIEnv *env, jintArray path, unsigned char *command, int at)
{
    jint count = path == NULL ? 0 : (*env)->GetArrayLength(env, path);
    jint *clusters;
    int i;

    if (count > 255 || at + 1 + 4 * count > MAX_COMMAND)
        return -1;
    command[at++] = (unsigned char) count;
    if (count == 0)
        return at;
    clusters = (*env)->GetIntArrayElements(env, path, NULL);
    for (i = 0; i < count; i++) {
        command[at++] = (unsigned char) (clusters[i] >> 24);
        command[at++] = (unsigned char) (clusters[i] >> 16);
        command[at++] = (unsigned char) (clusters[i] >> 8);
        command[at++] = (unsigned char) clusters[i];
    }
    (*env)->ReleaseIntArrayElements(env, path, clusters, JNI_ABORT);
    return at;
}

/* The module keeps no state; this checks that the Java side it calls back is there. */
JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleInitialize(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);

    if ((*env)->GetMethodID(env, cls, "sendCommandToDevice", SEND_SIG) == NULL
            || (*env)->GetMethodID(env, cls, "createFileInfoItem", "(Ljava/lang/String;II)Ljava/lang/Object;") == NULL
            || (*env)->GetMethodID(env, cls, "getJavaString", "([BI)Ljava/lang/String;") == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleFinalize(JNIEnv *env, jobject self)
{
    /* nothing is held between calls */
}

JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendGetDirInfoCommand(JNIEnv *env, jobject self,
        jobject respond, jint modeIndex, jint pageStart, jint pageNumber, jint updateFlag, jintArray path)
{
    unsigned char command[MAX_COMMAND];
    int len;

    command[0] = MUSIC_COMMAND;
    command[1] = (unsigned char) modeIndex;
    command[2] = DIR_LIST;
    command[3] = (unsigned char) (pageStart >> 8);
    command[4] = (unsigned char) pageStart;
    command[5] = (unsigned char) pageNumber;
    command[6] = (unsigned char) updateFlag;
    len = put_path(env, path, command, 7);
    if (len < 0)
        return -1;
    return send_command(env, self, respond, command, len);
}

JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendPlayMusicFileRequest(JNIEnv *env, jobject self,
        jobject respond, jint modeIndex, jintArray path)
{
    unsigned char command[MAX_COMMAND];
    int len;

    command[0] = MUSIC_COMMAND;
    command[1] = (unsigned char) modeIndex;
    command[2] = PLAY_FILE;
    len = put_path(env, path, command, 3);
    if (len < 0)
        return -1;
    return send_command(env, self, respond, command, len);
}

/* Returns a java.util.ArrayList of the entries; parsing stops at an entry that runs past the end. */
JNIEXPORT jobject JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_getFileInfoItems(JNIEnv *env, jobject self, jbyteArray data)
{
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID listNew = (*env)->GetMethodID(env, listClass, "<init>", "()V");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID getJavaString = (*env)->GetMethodID(env, cls, "getJavaString", "([BI)Ljava/lang/String;");
    jmethodID createItem = (*env)->GetMethodID(env, cls, "createFileInfoItem", "(Ljava/lang/String;II)Ljava/lang/Object;");
    jobject list = (*env)->NewObject(env, listClass, listNew);
    jint len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *b = (const unsigned char *) bytes;
    int count = len > 3 ? b[3] : 0;
    int at = 4;
    int i;

    for (i = 0; i < count && at + 6 <= len && at + 6 + b[at + 5] <= len; i++) {
        int flags = b[at];
        jint cluster = (jint) (((unsigned int) b[at + 1] << 24) | ((unsigned int) b[at + 2] << 16)
                | ((unsigned int) b[at + 3] << 8) | b[at + 4]);
        int nameLen = b[at + 5];
        jbyteArray name = (*env)->NewByteArray(env, nameLen);
        jobject text;
        jobject item;

        (*env)->SetByteArrayRegion(env, name, 0, nameLen, bytes + at + 6);
        text = (*env)->CallObjectMethod(env, self, getJavaString, name, (flags & 2) ? 1 : 0);
        item = (*env)->CallObjectMethod(env, self, createItem, text, cluster, flags & 1);
        (*env)->CallBooleanMethod(env, list, listAdd, item);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, item);
        at += 6 + nameLen;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return list;
}
