/*
 * Stand-in for the native library libsecobj_android. Each JNI function below implements one
 * native method of de.telvavex.secureobject (SecObj, Token, Challenge and their CppProxy classes)
 * by forwarding it to stubs.secobj.SecObjEngine, which does the work with javax.crypto.
 * Exceptions that the engine throws reach the caller as they are.
 */
#include <jni.h>

static jclass engine;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* JNI_OnLoad runs with the class loader of the class that loads the library. */
    jclass found = (*env)->FindClass(env, "stubs/secobj/SecObjEngine");
    if (found == NULL) return JNI_ERR;
    engine = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_6;
}

static jmethodID m(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, engine, name, sig);
}

#define P "Lde/telvavex/secureobject/"
#define S "Ljava/lang/String;"
#define SO(n) Java_de_telvavex_secureobject_SecObj_##n
#define SP(n) Java_de_telvavex_secureobject_SecObj_00024CppProxy_##n
#define TP(n) Java_de_telvavex_secureobject_Token_00024CppProxy_##n
#define CP(n) Java_de_telvavex_secureobject_Challenge_00024CppProxy_##n
#define OBJ(...) return (*env)->CallStaticObjectMethod(env, engine, __VA_ARGS__)
#define VOID(...) (*env)->CallStaticVoidMethod(env, engine, __VA_ARGS__)
#define LONG(...) return (*env)->CallStaticLongMethod(env, engine, __VA_ARGS__)

/* SecObj */
JNIEXPORT jobject JNICALL SO(create)(JNIEnv *env, jclass c, jstring tiny, jstring big) {
    OBJ(m(env, "create", "(" S S ")" P "SecObj;"), tiny, big);
}
JNIEXPORT jobject JNICALL SO(open)(JNIEnv *env, jclass c, jbyteArray data, jstring tiny, jstring big) {
    OBJ(m(env, "open", "([B" S S ")" P "SecObj;"), data, tiny, big);
}
JNIEXPORT void JNICALL SP(nativeDestroy)(JNIEnv *env, jobject self, jlong r) {
    VOID(m(env, "destroy", "(J)V"), r);
}
JNIEXPORT jbyteArray JNICALL SP(native_1save)(JNIEnv *env, jobject self, jlong r) {
    OBJ(m(env, "save", "(J)[B"), r);
}
JNIEXPORT jbyteArray JNICALL SP(native_1tokenExport)(JNIEnv *env, jobject self, jlong r, jobject tk) {
    OBJ(m(env, "tokenExport", "(J" P "Token;)[B"), r, tk);
}
JNIEXPORT jobject JNICALL SP(native_1tokenImport)(JNIEnv *env, jobject self, jlong r, jbyteArray ex) {
    OBJ(m(env, "tokenImport", "(J[B)" P "Token;"), r, ex);
}
JNIEXPORT jobject JNICALL SP(native_1tokenNew)(JNIEnv *env, jobject self, jlong r, jobject type, jlong part) {
    OBJ(m(env, "tokenNew", "(J" P "TkType;J)" P "Token;"), r, type, part);
}
JNIEXPORT jlong JNICALL SP(native_1urlId)(JNIEnv *env, jobject self, jlong r, jstring url) {
    LONG(m(env, "urlId", "(J" S ")J"), r, url);
}
JNIEXPORT jobject JNICALL SP(native_1urlPair)(JNIEnv *env, jobject self, jlong r, jstring url, jlong otp) {
    OBJ(m(env, "urlPair", "(J" S "J)" P "Token;"), r, url, otp);
}

/* Token */
JNIEXPORT void JNICALL TP(nativeDestroy)(JNIEnv *env, jobject self, jlong r) {
    VOID(m(env, "destroy", "(J)V"), r);
}
JNIEXPORT jobject JNICALL TP(native_1getType)(JNIEnv *env, jobject self, jlong r) {
    OBJ(m(env, "getType", "(J)" P "TkType;"), r);
}
JNIEXPORT jlong JNICALL TP(native_1getId)(JNIEnv *env, jobject self, jlong r) {
    LONG(m(env, "getId", "(J)J"), r);
}
JNIEXPORT jstring JNICALL TP(native_1getServerCburl)(JNIEnv *env, jobject self, jlong r) {
    OBJ(m(env, "getServerCburl", "(J)" S), r);
}
JNIEXPORT void JNICALL TP(native_1setStatus)(JNIEnv *env, jobject self, jlong r, jobject status) {
    VOID(m(env, "setStatus", "(J" P "TkStatus;)V"), r, status);
}
JNIEXPORT void JNICALL TP(native_1setDigits)(JNIEnv *env, jobject self, jlong r, jint digits) {
    VOID(m(env, "setDigits", "(JI)V"), r, digits);
}
JNIEXPORT void JNICALL TP(native_1setHmacType)(JNIEnv *env, jobject self, jlong r, jobject hmac) {
    VOID(m(env, "setHmacType", "(J" P "HmacType;)V"), r, hmac);
}
JNIEXPORT void JNICALL TP(native_1setSharedSecret)(JNIEnv *env, jobject self, jlong r, jbyteArray secret) {
    VOID(m(env, "setSharedSecret", "(J[B)V"), r, secret);
}
JNIEXPORT void JNICALL TP(native_1setCounter)(JNIEnv *env, jobject self, jlong r, jlong counter) {
    VOID(m(env, "setCounter", "(JJ)V"), r, counter);
}
JNIEXPORT void JNICALL TP(native_1setTimeStep)(JNIEnv *env, jobject self, jlong r, jlong step) {
    VOID(m(env, "setTimeStep", "(JJ)V"), r, step);
}
JNIEXPORT jstring JNICALL TP(native_1tan)(JNIEnv *env, jobject self, jlong r) {
    OBJ(m(env, "tan", "(J)" S), r);
}
JNIEXPORT jlong JNICALL TP(native_1timeLeft)(JNIEnv *env, jobject self, jlong r) {
    LONG(m(env, "timeLeft", "(J)J"), r);
}
JNIEXPORT jstring JNICALL TP(native_1pair)(JNIEnv *env, jobject self, jlong r, jstring url, jstring gda) {
    OBJ(m(env, "pair", "(J" S S ")" S), r, url, gda);
}
JNIEXPORT jobject JNICALL TP(native_1challenge)(JNIEnv *env, jobject self, jlong r, jstring url) {
    OBJ(m(env, "challenge", "(J" S ")" P "Challenge;"), r, url);
}

/* Challenge */
JNIEXPORT void JNICALL CP(nativeDestroy)(JNIEnv *env, jobject self, jlong r) {
    VOID(m(env, "destroy", "(J)V"), r);
}
JNIEXPORT jobject JNICALL CP(native_1getCt)(JNIEnv *env, jobject self, jlong r) {
    OBJ(m(env, "getCt", "(J)" P "ChalType;"), r);
}
#define FIELD(name, key) JNIEXPORT jstring JNICALL CP(name)(JNIEnv *env, jobject self, jlong r) { \
    OBJ(m(env, "field", "(J" S ")" S), r, (*env)->NewStringUTF(env, key)); }
FIELD(native_1getTr, "tr")
FIELD(native_1getCallbackUrl, "cb")
FIELD(native_1getSignatureAccept, "accept")
FIELD(native_1getSignatureDeny, "deny")
FIELD(native_1getTan, "tan")
FIELD(native_1getMessage, "msg")
FIELD(native_1getLogin, "login")
FIELD(native_1getHost, "host")
