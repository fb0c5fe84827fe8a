/* Stand-in for the maker's native sleep-analysis library "algorithm": not the maker's algorithm: plain arithmetic so
 * the app's code runs. This is the library (libalgorithm.so, built by build.sh) with the natives that
 * com.renledex.xiangshui.jni.AlgorithmUtils declares; each hands its arguments to the static method of the same name
 * in standin.algorithm.Algorithm (stubs/standin/algorithm), which does the arithmetic, and returns its result.
 * The class is looked up through the loader of AlgorithmUtils (JNI FindClass from its natives). */
#include <jni.h>

#define OWNER "standin/algorithm/Algorithm"
#define PHONE_IN "Lcom/renledex/xiangshui/jni/phone/PhoneAlgorithmIn;"
#define PHONE_OUT "Lcom/renledex/xiangshui/jni/phone/PhoneAlgorithmOut;"
#define RESTON_OUT "Lcom/renledex/xiangshui/jni/reston/RestonAlgorithmOut;"
#define SLEEPDOT_OUT "Lcom/renledex/xiangshui/jni/sleepdot/SleepDotAlgorithmOut;"

/* The static method; NULL with the Java exception pending when it is missing. */
static jmethodID method(JNIEnv *env, jclass *owner, const char *name, const char *signature)
{
	*owner = (*env)->FindClass(env, OWNER);
	if (*owner == NULL)
		return NULL;
	return (*env)->GetStaticMethodID(env, *owner, name, signature);
}

JNIEXPORT void JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterInit(JNIEnv *env, jclass cls)
{
	jclass owner;
	jmethodID m = method(env, &owner, "filterInit", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, owner, m);
}

JNIEXPORT jfloatArray JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterParse(JNIEnv *env, jclass cls, jintArray data, jint length)
{
	jclass owner;
	jmethodID m = method(env, &owner, "filterParse", "([II)[F");
	if (m == NULL)
		return NULL;
	return (jfloatArray) (*env)->CallStaticObjectMethod(env, owner, m, data, length);
}

JNIEXPORT void JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_filterEnd(JNIEnv *env, jclass cls)
{
	jclass owner;
	jmethodID m = method(env, &owner, "filterEnd", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, owner, m);
}

JNIEXPORT jobject JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_phone(JNIEnv *env, jclass cls, jobject in)
{
	jclass owner;
	jmethodID m = method(env, &owner, "phone", "(" PHONE_IN ")" PHONE_OUT);
	if (m == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, owner, m, in);
}

JNIEXPORT jobject JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_reston(JNIEnv *env, jclass cls, jint source, jint height, jint weight,
		jint sex, jint age, jbyteArray tbndata0, jbyteArray tbndata1, jbyteArray tbndata2, jbyteArray tbndata3,
		jbyte id)
{
	jclass owner;
	jmethodID m = method(env, &owner, "reston", "(IIIII[B[B[B[BB)" RESTON_OUT);
	if (m == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, owner, m, source, height, weight, sex, age, tbndata0, tbndata1,
			tbndata2, tbndata3, id);
}

JNIEXPORT jobject JNICALL
Java_com_renledex_xiangshui_jni_AlgorithmUtils_sleepdot(JNIEnv *env, jclass cls, jint length, jcharArray accX,
		jcharArray accY, jcharArray accZ, jint angle)
{
	jclass owner;
	jmethodID m = method(env, &owner, "sleepdot", "(I[C[C[CI)" SLEEPDOT_OUT);
	if (m == NULL)
		return NULL;
	return (*env)->CallStaticObjectMethod(env, owner, m, length, accX, accY, accZ, angle);
}
