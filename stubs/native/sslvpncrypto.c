/*
 * Stand-in for the native library sslvpncrypto, which can't be had here.
 *
 * It implements MyIPSec's four native methods with real encryption: the key given to ipsecInit is
 * hashed with SHA-256 into an AES-256 key, and each packet becomes nonce (12 bytes), ciphertext and
 * GCM tag (16 bytes). The stand-in gateway (stubs/gateway) does the same in Java.
 *
 * It also makes the tun device's stand-in: TunDevice.socketPair() returns the two ends of an
 * AF_UNIX SOCK_SEQPACKET socket pair as java.io.FileDescriptor objects (stubs/tun).
 */
#include <jni.h>
#include <string.h>
#include <sys/socket.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>

#define NONCE_LEN 12
#define TAG_LEN 16

static unsigned char aes_key[32];
static int key_ready = 0;

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecInit(
        JNIEnv *env, jobject self, jstring keyName, jint length) {
    const char *key = (*env)->GetStringUTFChars(env, keyName, NULL);
    if (key == NULL || length <= 0 || (size_t) length > strlen(key)) {
        if (key != NULL) (*env)->ReleaseStringUTFChars(env, keyName, key);
        return -1;
    }
    SHA256((const unsigned char *) key, (size_t) length, aes_key);
    (*env)->ReleaseStringUTFChars(env, keyName, key);
    key_ready = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecCleanup(
        JNIEnv *env, jobject self) {
    memset(aes_key, 0, sizeof aes_key);
    key_ready = 0;
    return 0;
}

/* Runs AES-256-GCM over in, encrypting or decrypting. Returns the output length, or -1. */
static int gcm(int encrypt, const unsigned char *nonce, const unsigned char *in, int inLen,
        unsigned char *out, unsigned char *tag) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, total = -1;
    if (ctx != NULL
            && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, NULL, NULL, encrypt) == 1
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_IVLEN, NONCE_LEN, NULL) == 1
            && EVP_CipherInit_ex(ctx, NULL, NULL, aes_key, nonce, encrypt) == 1
            && EVP_CipherUpdate(ctx, out, &len, in, inLen) == 1) {
        total = len;
        if (!encrypt && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) != 1) {
            total = -1;
        } else if (EVP_CipherFinal_ex(ctx, out + len, &len) != 1) {
            total = -1;
        } else {
            total += len;
            if (encrypt && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) != 1) {
                total = -1;
            }
        }
    }
    EVP_CIPHER_CTX_free(ctx);
    return total;
}

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecEncode(
        JNIEnv *env, jobject self, jbyteArray input, jbyteArray output, jint inLength,
        jint outLength) {
    if (!key_ready || inLength < 0 || inLength + NONCE_LEN + TAG_LEN > outLength
            || inLength > (*env)->GetArrayLength(env, input)
            || outLength > (*env)->GetArrayLength(env, output)) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    unsigned char *o = (unsigned char *) out;
    int n = -1;
    if (RAND_bytes(o, NONCE_LEN) == 1) {
        n = gcm(1, o, (unsigned char *) in, inLength, o + NONCE_LEN, o + NONCE_LEN + inLength);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return n < 0 ? -1 : NONCE_LEN + n + TAG_LEN;
}

JNIEXPORT jint JNICALL Java_com_example_sslvpn_1android_1sdk_MyIPSec_ipsecDecode(
        JNIEnv *env, jobject self, jbyteArray input, jint inLength, jbyteArray output,
        jint outLength) {
    int plainLen = inLength - NONCE_LEN - TAG_LEN;
    if (!key_ready || plainLen < 0 || plainLen > outLength
            || inLength > (*env)->GetArrayLength(env, input)
            || outLength > (*env)->GetArrayLength(env, output)) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    unsigned char *i = (unsigned char *) in;
    int n = gcm(0, i, i + NONCE_LEN, plainLen, (unsigned char *) out, i + NONCE_LEN + plainLen);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, n < 0 ? JNI_ABORT : 0);
    return n;
}

JNIEXPORT jobjectArray JNICALL Java_stubs_tun_TunDevice_socketPair(JNIEnv *env, jclass cls) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) {
        return NULL;
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID fdField = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobjectArray pair = (*env)->NewObjectArray(env, 2, fdClass, NULL);
    for (int k = 0; k < 2; k++) {
        jobject fd = (*env)->NewObject(env, fdClass, init);
        (*env)->SetIntField(env, fd, fdField, fds[k]);
        (*env)->SetObjectArrayElement(env, pair, k, fd);
    }
    return pair;
}
