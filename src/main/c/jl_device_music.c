/*
 * Native part of JL_BluetoothRcspDeviceMusic: the speaker's file browsing.
 *
 * Directory request: [0x01, mode, 0xFE, page start (2 bytes), page size, update flag, depth,
 * cluster of each level (4 bytes, big-endian)...]. Play-file request: [0x01, mode, 0xFD, count,
 * cluster (4 bytes)...]. Both go out by the instance's sendCommandToDevice.
 *
 * Directory reply data: [0x01, mode, 0xFE, entry count, entries...]; an entry is [flags, cluster
 * (4 bytes), name length, name]. Flags bit 0: a regular file; bit 1: the name is GBK (else
 * UTF-16LE). Names are decoded by the instance's getJavaString, entries made by createFileInfoItem.
 */
#include <jni.h>

#define MAX_COMMAND 1024

static const char *SEND_SIG = "([BLcom/jieli/bluetooth/rcsp/JL_BluetoothRcspRespond;)I";
static const char *ITEM_SIG = "(Ljava/lang/String;II)Ljava/lang/Object;";
static const char *STRING_SIG = "([BI)Ljava/lang/String;";

/* Appends the count and clusters of path from command[at] on and sends the command. */
static jint send_with_path(JNIEnv *env, jobject self, jobject respond, unsigned char *command, int at, jintArray path)
{
    jint count = path == NULL ? 0 : (*env)->GetArrayLength(env, path);
    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "sendCommandToDevice", SEND_SIG);
    jbyteArray array;
    jint ret;
    int i;

    if (send == NULL || count > 255 || at + 1 + 4 * count > MAX_COMMAND)
        return -1;
    command[at++] = (unsigned char) count;
    if (count > 0) {
        jint *clusters = (*env)->GetIntArrayElements(env, path, NULL);
        for (i = 0; i < count; i++, at += 4) {
            command[at] = (unsigned char) (clusters[i] >> 24);
            command[at + 1] = (unsigned char) (clusters[i] >> 16);
            command[at + 2] = (unsigned char) (clusters[i] >> 8);
            command[at + 3] = (unsigned char) clusters[i];
        }
        (*env)->ReleaseIntArrayElements(env, path, clusters, JNI_ABORT);
    }
    array = (*env)->NewByteArray(env, at);
    if (array == NULL)
        return -1;
    (*env)->SetByteArrayRegion(env, array, 0, at, (const jbyte *) command);
    ret = (*env)->CallIntMethod(env, self, send, array, respond);
    (*env)->DeleteLocalRef(env, array);
    return (*env)->ExceptionCheck(env) ? -1 : ret;
}

/* The module keeps no state between calls. */
JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleInitialize(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_jniModuleFinalize(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendGetDirInfoCommand(JNIEnv *env, jobject self,
        jobject respond, jint modeIndex, jint pageStart, jint pageNumber, jint updateFlag, jintArray path)
{
    unsigned char command[MAX_COMMAND] = {0x01, (unsigned char) modeIndex, 0xFE, (unsigned char) (pageStart >> 8),
            (unsigned char) pageStart, (unsigned char) pageNumber, (unsigned char) updateFlag};

    return send_with_path(env, self, respond, command, 7, path);
}

JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_sendPlayMusicFileRequest(JNIEnv *env, jobject self,
        jobject respond, jint modeIndex, jintArray path)
{
    unsigned char command[MAX_COMMAND] = {0x01, (unsigned char) modeIndex, 0xFD};

    return send_with_path(env, self, respond, command, 3, path);
}

/* Returns a java.util.ArrayList of the entries; parsing stops at an entry that runs past the end. */
JNIEXPORT jobject JNICALL
Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcspDeviceMusic_getFileInfoItems(JNIEnv *env, jobject self, jbyteArray data)
{
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID getJavaString = (*env)->GetMethodID(env, cls, "getJavaString", STRING_SIG);
    jmethodID createItem = (*env)->GetMethodID(env, cls, "createFileInfoItem", ITEM_SIG);
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jint len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *b = (const unsigned char *) bytes;
    int count = len > 3 ? b[3] : 0;
    int at = 4;
    int i;

    for (i = 0; i < count && at + 6 <= len && at + 6 + b[at + 5] <= len; i++) {
        int nameLen = b[at + 5];
        jint cluster = (jint) (((unsigned int) b[at + 1] << 24) | ((unsigned int) b[at + 2] << 16)
                | ((unsigned int) b[at + 3] << 8) | b[at + 4]);
        jbyteArray name = (*env)->NewByteArray(env, nameLen);
        jobject text;
        jobject item;

        (*env)->SetByteArrayRegion(env, name, 0, nameLen, bytes + at + 6);
        text = (*env)->CallObjectMethod(env, self, getJavaString, name, (b[at] & 2) ? 1 : 0);
        item = (*env)->CallObjectMethod(env, self, createItem, text, cluster, b[at] & 1);
        (*env)->CallBooleanMethod(env, list, listAdd, item);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, text);
        (*env)->DeleteLocalRef(env, item);
        at += 6 + nameLen;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return list;
}
