/*
 * Stand-in for the web server's native library behind NativeStub's native methods. Each function
 * hands its arguments to the static method of the same name in the host stand-in,
 * host.ServletHost, and returns that method's result.
 */
#include <jni.h>
#include <stdarg.h>

static jint callHost(JNIEnv *env, const char *name, const char *signature, ...)
{
   va_list args;
   jint rc;
   jclass host = (*env)->FindClass(env, "host/ServletHost");
   jmethodID method;

   if (host == NULL)
      return 2;
   method = (*env)->GetStaticMethodID(env, host, name, signature);
   if (method == NULL)
      return 2;
   va_start(args, signature);
   rc = (*env)->CallStaticIntMethodV(env, host, method, args);
   va_end(args);
   return rc;
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1write
   (JNIEnv *env, jclass cls, jint context, jbyteArray buffer, jint length)
{
   return callHost(env, "write", "(I[BI)I", context, buffer, length);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1extract
   (JNIEnv *env, jclass cls, jint context, jstring header, jbyteArray value, jint bufferSize)
{
   return callHost(env, "extract", "(ILjava/lang/String;[BI)I", context, header, value, bufferSize);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1set
   (JNIEnv *env, jclass cls, jint context, jstring header, jstring value)
{
   return callHost(env, "set", "(ILjava/lang/String;Ljava/lang/String;)I", context, header, value);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1setReturnCode
   (JNIEnv *env, jclass cls, jint context, jint returnCode, jstring reasonText)
{
   return callHost(env, "setReturnCode", "(IILjava/lang/String;)I", context, returnCode, reasonText);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1log_1error
   (JNIEnv *env, jclass cls, jstring errorText)
{
   return callHost(env, "log_error", "(Ljava/lang/String;)I", errorText);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1read
   (JNIEnv *env, jclass cls, jint context, jbyteArray buffer, jint length)
{
   return callHost(env, "read", "(I[BI)I", context, buffer, length);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1translate
   (JNIEnv *env, jclass cls, jint context, jstring source, jbyteArray value, jint bufferSize)
{
   return callHost(env, "translate", "(ILjava/lang/String;[BI)I", context, source, value, bufferSize);
}

JNIEXPORT jint JNICALL Java_lotus_domino_servlet_NativeStub_native_1getServerVariable
   (JNIEnv *env, jclass cls, jint context, jstring variable, jbyteArray value, jint bufferSize)
{
   return callHost(env, "getServerVariable", "(ILjava/lang/String;[BI)I", context, variable, value, bufferSize);
}
