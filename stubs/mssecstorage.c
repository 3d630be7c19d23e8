/*
 * Stand-in for the device's authentication library, libmssecstorage. The device authentication is
 * a licence check: this stand-in authenticates no device, so it always answers null.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_symbol_osx_securestorage_mssecstorage_symbolSecurityAuthenticate(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return NULL;
}
