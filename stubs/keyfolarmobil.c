/* Yer tutucu: oyunun native motoru (libkeyfolarmobil) yerine. Gerçek motor ve çizici burada yok.
 * Yalnızca nativeOnText var: VeldeliaActivity'nin yolladığı her metni Java'nın System.out'una
 * bir satır olarak yazar, böylece bir koşu motora ne verildiğini gösterir. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_veldelia_mobil_VeldeliaActivity_nativeOnText(JNIEnv *env, jclass c, jstring s)
{
jclass sistem = (*env)->FindClass(env, "java/lang/System");
jobject out = (*env)->GetStaticObjectField(env, sistem, (*env)->GetStaticFieldID(env, sistem, "out", "Ljava/io/PrintStream;"));
(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"), s);
}
