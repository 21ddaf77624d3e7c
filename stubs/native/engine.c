/* Stand-in for the native engine: every native method of the plug-in is forwarded to a static Java
   method of the same name and descriptor in a class of package standin.engine (Engine, Export, Generator,
   Toolbox, Viewport), and its result returned. A Java exception stays pending and so reaches the caller. */
#include <jni.h>
#include "com_esri_prt_clients_ce_CEClient.h"
#include "com_esri_prt_clients_ce_CEClientOcclusion.h"
#include "com_esri_prt_clients_ce_CEToolbox.h"
#include "com_esri_prt_clients_ce_ExportManager.h"

#define METHOD_COUNT 92

static const char *const CLASS_NAMES[] = {
	"standin/engine/Engine", "standin/engine/Export", "standin/engine/Generator", "standin/engine/Toolbox",
	"standin/engine/Viewport"
};

static const struct {
	int cls;
	const char *name;
	const char *sig;
} METHODS[METHOD_COUNT] = {
	{ 0, "_validate", "([C[C[I[I[B[I[I[I[I[I[D[I[I[I[I)[C" },
	{ 0, "_getEncoderInfo", "([C)[B" },
	{ 0, "_getDecoderInfo", "([C)[B" },
	{ 0, "_listDecoderIds", "()[C" },
	{ 0, "_listEncoderIds", "()[C" },
	{ 0, "_getRuleFileInfo", "([CJ)[B" },
	{ 0, "_createResolveMap", "([C)[[C" },
	{ 0, "_flushCacheEntry", "(I[CJ)V" },
	{ 0, "_flushAll", "(J)V" },
	{ 2, "_generate", "(JJ[C[I[C[I[D[I[I[I[I[D[D[D[I[I[I[I[I[I[I[I[I[I[I[I[I[I[IJ[J[J[J[I[B[I[I[I[I[I[I[I[D[I[I[I[I[I[I[I[I[I[I)I" },
	{ 0, "_createLogHandler", "(Lcom/esri/prt/clients/ce/CELogHandler;)J" },
	{ 0, "_destroyLogHandler", "(J)I" },
	{ 0, "_createCallback", "(Lcom/esri/prt/clients/ce/AbstractCallbacks;)J" },
	{ 0, "_destroyCallback", "(J)I" },
	{ 0, "_createCache", "(Lcom/esri/prt/clients/ce/PRTCache;)J" },
	{ 0, "_destroyCache", "(J)V" },
	{ 0, "_createDefaultCache", "()J" },
	{ 4, "_createRenderer", "()J" },
	{ 4, "_abortRenderer", "(J)V" },
	{ 4, "_destroyRenderer", "(J)V" },
	{ 4, "_getRenderQueueSize", "(J)I" },
	{ 4, "_render", "(J[J[IILorg/corebounce/lib3d2/C3DContext;IIFFZZI[D[DI[FIZZZ)J" },
	{ 4, "_setRendererEditModelAlpha", "(JF)V" },
	{ 4, "_processRenderQueue", "(J)V" },
	{ 4, "_relocateRenderHandle", "(JDDD)V" },
	{ 4, "_disposeRenderHandles", "([JI)I" },
	{ 4, "_createIntersector", "()J" },
	{ 4, "_destroyIntersector", "(J)V" },
	{ 4, "_relocateIntersectorHandle", "(JDDD)V" },
	{ 4, "_intersects", "(J[FZ)Z" },
	{ 4, "_lassoIntersects", "(J[F[I[IIIIIJ)Z" },
	{ 4, "_clearRasterCache", "()V" },
	{ 4, "_snap", "(J[F[F[F[F[F[F[F)B" },
	{ 4, "_getDistanceToIntersectorHandle", "(J[F[F[F)F" },
	{ 4, "_disposeFromIntersector", "(J)V" },
	{ 4, "_getIntersectorQueueSize", "(J)I" },
	{ 4, "_processIntersectorQueue", "(J)V" },
	{ 0, "_getPRTVersion", "()Ljava/lang/String;" },
	{ 0, "_searchKey", "([C[I[C[C[I[I)[C" },
	{ 4, "_getIntersectingShapesInShapePicker", "(J[F[FZ)[I" },
	{ 4, "_getDistanceToShapeInShapePicker", "(JI[F[F[F)F" },
	{ 4, "_relocateShapePickerEntry", "(JDDD)V" },
	{ 4, "_disposeFromShapePicker", "(J)V" },
	{ 4, "_createPicker", "()J" },
	{ 4, "_destroyPicker", "(J)V" },
	{ 4, "_getPickerQueueSize", "(J)I" },
	{ 4, "_processPickerQueue", "(J)V" },
	{ 2, "_getPickerHandle", "(JI)J" },
	{ 2, "_getShapeAttributes", "(JII[Ljava/lang/Object;)V" },
	{ 2, "_getShapeRenderHandle", "(JI)J" },
	{ 2, "_getGeometry", "(JI)[Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 2, "getShapeTreeNodeGeometry", "(JI)[Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 0, "_deleteTransientBlob", "(J)V" },
	{ 2, "_getImmutableShapeTree", "(JI)[Lcom/esri/prt/clients/ce/ImmutableShapeTree;" },
	{ 0, "_exit", "()V" },
	{ 0, "_getPrefKeys", "()Ljava/lang/String;" },
	{ 0, "_setBooleanPref", "(Ljava/lang/String;Z)V" },
	{ 0, "_setLongPref", "(Ljava/lang/String;J)V" },
	{ 0, "_setDoublePref", "(Ljava/lang/String;D)V" },
	{ 0, "_setStringPref", "(Ljava/lang/String;[C)V" },
	{ 0, "_getBooleanPref", "(Ljava/lang/String;)Z" },
	{ 0, "_getLongPref", "(Ljava/lang/String;)J" },
	{ 0, "_getDoublePref", "(Ljava/lang/String;)D" },
	{ 0, "_getStringPref", "(Ljava/lang/String;)[C" },
	{ 0, "_hasBooleanPref", "(Ljava/lang/String;)Z" },
	{ 0, "_hasLongPref", "(Ljava/lang/String;)Z" },
	{ 0, "_hasDoublePref", "(Ljava/lang/String;)Z" },
	{ 0, "_hasStringPref", "(Ljava/lang/String;)Z" },
	{ 0, "_init", "([[CI)I" },
	{ 0, "_readTextureMetaData", "([CJ)[B" },
	{ 0, "_readTexturePixelData", "([CLjava/nio/ByteBuffer;J)I" },
	{ 0, "_encodeTexture", "([CLjava/nio/ByteBuffer;[C[IIIII[I[B[I[I[I[I[I[D[I[I[I[IJ)I" },
	{ 0, "_readTextureMetaData", "(Ljava/nio/ByteBuffer;[CJ)[B" },
	{ 0, "_readTexturePixelData", "(Ljava/nio/ByteBuffer;[CLjava/nio/ByteBuffer;J)I" },
	{ 0, "_destroyDefaultCache", "(J)V" },
	{ 2, "_createOcclusionSet", "()J" },
	{ 2, "_destroyOcclusionSet", "(J)V" },
	{ 2, "_disposeOcclusionHandles", "(J[JI)V" },
	{ 3, "nativeMergeVertices", "(Lcom/esri/prt/clients/ce/MeshWrapper;F)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeRemoveVerticesColinear", "(Lcom/esri/prt/clients/ce/MeshWrapper;FZ)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeRemoveEdgesCoplanar", "(Lcom/esri/prt/clients/ce/MeshWrapper;FZ)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeRemoveFacesDouble", "(Lcom/esri/prt/clients/ce/MeshWrapper;Z)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeRemoveFacesZero", "(Lcom/esri/prt/clients/ce/MeshWrapper;F)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeRemoveEdgesZero", "(Lcom/esri/prt/clients/ce/MeshWrapper;F)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "nativeConformNormals", "(Lcom/esri/prt/clients/ce/MeshWrapper;)Lcom/esri/prt/clients/ce/MeshWrapper;" },
	{ 3, "computeOffset", "(F[F)[F" },
	{ 3, "computeSkeleton", "([F)[F" },
	{ 3, "convexify", "([F)[F" },
	{ 1, "prepare", "(Lcom/esri/prt/clients/ce/IExportSession;Lcom/procedural/ceexport/AbstractExportContext;)I" },
	{ 1, "collect", "(JJ[D[DLcom/esri/prt/clients/ce/IExportSession;Lcom/procedural/ceexport/AbstractExportContext;)[Lcom/procedural/ceexport/NativeFileRecordWrapper;" },
	{ 1, "finalize", "(Lcom/esri/prt/clients/ce/IExportSession;Lcom/procedural/ceexport/AbstractExportContext;)[Lcom/procedural/ceexport/NativeFileRecordWrapper;" },
	{ 1, "addCGAProblem", "(JLjava/lang/String;Ljava/lang/String;)V" },
};

static jclass classes[5];
static jmethodID methods[METHOD_COUNT];

/* Looks the class and method up once (again later if that failed). When one is missing, its
   NoClassDefFoundError or NoSuchMethodError stays pending for the caller. */
static jmethodID method(JNIEnv *env, int k) {
	const int c = METHODS[k].cls;
	if (methods[k])
		return methods[k];
	if (!classes[c]) {
		jclass local = (*env)->FindClass(env, CLASS_NAMES[c]);
		if (!local)
			return 0;
		classes[c] = (jclass) (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
	}
	methods[k] = (*env)->GetStaticMethodID(env, classes[c], METHODS[k].name, METHODS[k].sig);
	return methods[k];
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	int k;
	(void) reserved;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	for (k = 0; k < METHOD_COUNT; k++)
		if (!method(env, k))
			(*env)->ExceptionClear(env);
	return JNI_VERSION_1_8;
}

JNIEXPORT jcharArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1validate(JNIEnv *env, jclass c, jcharArray a0, jcharArray a1, jintArray a2, jintArray a3, jbyteArray a4, jintArray a5, jintArray a6, jintArray a7, jintArray a8, jintArray a9, jdoubleArray a10, jintArray a11, jintArray a12, jintArray a13, jintArray a14) {
	jmethodID m = method(env, 0);
	return m ? (jcharArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getEncoderInfo(JNIEnv *env, jclass c, jcharArray a0) {
	jmethodID m = method(env, 1);
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getDecoderInfo(JNIEnv *env, jclass c, jcharArray a0) {
	jmethodID m = method(env, 2);
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jcharArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1listDecoderIds(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 3);
	return m ? (jcharArray) (*env)->CallStaticObjectMethod(env, classes[0], m) : 0;
}

JNIEXPORT jcharArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1listEncoderIds(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 4);
	return m ? (jcharArray) (*env)->CallStaticObjectMethod(env, classes[0], m) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getRuleFileInfo(JNIEnv *env, jclass c, jcharArray a0, jlong a1) {
	jmethodID m = method(env, 5);
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0, a1) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1createResolveMap(JNIEnv *env, jclass c, jcharArray a0) {
	jmethodID m = method(env, 6);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1flushCacheEntry(JNIEnv *env, jclass c, jint a0, jcharArray a1, jlong a2) {
	jmethodID m = method(env, 7);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1flushAll(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 8);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0);
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1generate(JNIEnv *env, jclass c, jlong a0, jlong a1, jcharArray a2, jintArray a3, jcharArray a4, jintArray a5, jdoubleArray a6, jintArray a7, jintArray a8, jintArray a9, jintArray a10, jdoubleArray a11, jdoubleArray a12, jdoubleArray a13, jintArray a14, jintArray a15, jintArray a16, jintArray a17, jintArray a18, jintArray a19, jintArray a20, jintArray a21, jintArray a22, jintArray a23, jintArray a24, jintArray a25, jintArray a26, jintArray a27, jintArray a28, jlong a29, jlongArray a30, jlongArray a31, jlongArray a32, jintArray a33, jbyteArray a34, jintArray a35, jintArray a36, jintArray a37, jintArray a38, jintArray a39, jintArray a40, jintArray a41, jdoubleArray a42, jintArray a43, jintArray a44, jintArray a45, jintArray a46, jintArray a47, jintArray a48, jintArray a49, jintArray a50, jintArray a51, jintArray a52) {
	jmethodID m = method(env, 9);
	return m ? (*env)->CallStaticIntMethod(env, classes[2], m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23, a24, a25, a26, a27, a28, a29, a30, a31, a32, a33, a34, a35, a36, a37, a38, a39, a40, a41, a42, a43, a44, a45, a46, a47, a48, a49, a50, a51, a52) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createLogHandler(JNIEnv *env, jclass c, jobject a0) {
	jmethodID m = method(env, 10);
	return m ? (*env)->CallStaticLongMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyLogHandler(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 11);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createCallback(JNIEnv *env, jclass c, jobject a0) {
	jmethodID m = method(env, 12);
	return m ? (*env)->CallStaticLongMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyCallback(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 13);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createCache(JNIEnv *env, jclass c, jobject a0) {
	jmethodID m = method(env, 14);
	return m ? (*env)->CallStaticLongMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyCache(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 15);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0);
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createDefaultCache(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 16);
	return m ? (*env)->CallStaticLongMethod(env, classes[0], m) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createRenderer(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 17);
	return m ? (*env)->CallStaticLongMethod(env, classes[4], m) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1abortRenderer(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 18);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyRenderer(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 19);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1getRenderQueueSize(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 20);
	return m ? (*env)->CallStaticIntMethod(env, classes[4], m, a0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1render(JNIEnv *env, jclass c, jlong a0, jlongArray a1, jintArray a2, jint a3, jobject a4, jint a5, jint a6, jfloat a7, jfloat a8, jboolean a9, jboolean a10, jint a11, jdoubleArray a12, jdoubleArray a13, jint a14, jfloatArray a15, jint a16, jboolean a17, jboolean a18, jboolean a19) {
	jmethodID m = method(env, 21);
	return m ? (*env)->CallStaticLongMethod(env, classes[4], m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1setRendererEditModelAlpha(JNIEnv *env, jclass c, jlong a0, jfloat a1) {
	jmethodID m = method(env, 22);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1processRenderQueue(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 23);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1relocateRenderHandle(JNIEnv *env, jclass c, jlong a0, jdouble a1, jdouble a2, jdouble a3) {
	jmethodID m = method(env, 24);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1disposeRenderHandles(JNIEnv *env, jclass c, jlongArray a0, jint a1) {
	jmethodID m = method(env, 25);
	return m ? (*env)->CallStaticIntMethod(env, classes[4], m, a0, a1) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createIntersector(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 26);
	return m ? (*env)->CallStaticLongMethod(env, classes[4], m) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyIntersector(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 27);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1relocateIntersectorHandle(JNIEnv *env, jclass c, jlong a0, jdouble a1, jdouble a2, jdouble a3) {
	jmethodID m = method(env, 28);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1intersects(JNIEnv *env, jclass c, jlong a0, jfloatArray a1, jboolean a2) {
	jmethodID m = method(env, 29);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[4], m, a0, a1, a2) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1lassoIntersects(JNIEnv *env, jclass c, jlong a0, jfloatArray a1, jintArray a2, jintArray a3, jint a4, jint a5, jint a6, jint a7, jlong a8) {
	jmethodID m = method(env, 30);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[4], m, a0, a1, a2, a3, a4, a5, a6, a7, a8) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1clearRasterCache(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 31);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m);
}

JNIEXPORT jbyte JNICALL Java_com_esri_prt_clients_ce_CEClient__1snap(JNIEnv *env, jclass c, jlong a0, jfloatArray a1, jfloatArray a2, jfloatArray a3, jfloatArray a4, jfloatArray a5, jfloatArray a6, jfloatArray a7) {
	jmethodID m = method(env, 32);
	return m ? (*env)->CallStaticByteMethod(env, classes[4], m, a0, a1, a2, a3, a4, a5, a6, a7) : 0;
}

JNIEXPORT jfloat JNICALL Java_com_esri_prt_clients_ce_CEClient__1getDistanceToIntersectorHandle(JNIEnv *env, jclass c, jlong a0, jfloatArray a1, jfloatArray a2, jfloatArray a3) {
	jmethodID m = method(env, 33);
	return m ? (*env)->CallStaticFloatMethod(env, classes[4], m, a0, a1, a2, a3) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1disposeFromIntersector(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 34);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1getIntersectorQueueSize(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 35);
	return m ? (*env)->CallStaticIntMethod(env, classes[4], m, a0) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1processIntersectorQueue(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 36);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jstring JNICALL Java_com_esri_prt_clients_ce_CEClient__1getPRTVersion(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 37);
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, classes[0], m) : 0;
}

JNIEXPORT jcharArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1searchKey(JNIEnv *env, jclass c, jcharArray a0, jintArray a1, jcharArray a2, jcharArray a3, jintArray a4, jintArray a5) {
	jmethodID m = method(env, 38);
	return m ? (jcharArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0, a1, a2, a3, a4, a5) : 0;
}

JNIEXPORT jintArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getIntersectingShapesInShapePicker(JNIEnv *env, jclass c, jlong a0, jfloatArray a1, jfloatArray a2, jboolean a3) {
	jmethodID m = method(env, 39);
	return m ? (jintArray) (*env)->CallStaticObjectMethod(env, classes[4], m, a0, a1, a2, a3) : 0;
}

JNIEXPORT jfloat JNICALL Java_com_esri_prt_clients_ce_CEClient__1getDistanceToShapeInShapePicker(JNIEnv *env, jclass c, jlong a0, jint a1, jfloatArray a2, jfloatArray a3, jfloatArray a4) {
	jmethodID m = method(env, 40);
	return m ? (*env)->CallStaticFloatMethod(env, classes[4], m, a0, a1, a2, a3, a4) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1relocateShapePickerEntry(JNIEnv *env, jclass c, jlong a0, jdouble a1, jdouble a2, jdouble a3) {
	jmethodID m = method(env, 41);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1disposeFromShapePicker(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 42);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1createPicker(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 43);
	return m ? (*env)->CallStaticLongMethod(env, classes[4], m) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyPicker(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 44);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1getPickerQueueSize(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 45);
	return m ? (*env)->CallStaticIntMethod(env, classes[4], m, a0) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1processPickerQueue(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 46);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[4], m, a0);
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1getPickerHandle(JNIEnv *env, jclass c, jlong a0, jint a1) {
	jmethodID m = method(env, 47);
	return m ? (*env)->CallStaticLongMethod(env, classes[2], m, a0, a1) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1getShapeAttributes(JNIEnv *env, jclass c, jlong a0, jint a1, jint a2, jobjectArray a3) {
	jmethodID m = method(env, 48);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[2], m, a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1getShapeRenderHandle(JNIEnv *env, jclass c, jlong a0, jint a1) {
	jmethodID m = method(env, 49);
	return m ? (*env)->CallStaticLongMethod(env, classes[2], m, a0, a1) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getGeometry(JNIEnv *env, jclass c, jlong a0, jint a1) {
	jmethodID m = method(env, 50);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[2], m, a0, a1) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_CEClient_getShapeTreeNodeGeometry(JNIEnv *env, jclass c, jlong a0, jint a1) {
	jmethodID m = method(env, 51);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[2], m, a0, a1) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1deleteTransientBlob(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 52);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0);
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getImmutableShapeTree(JNIEnv *env, jclass c, jlong a0, jint a1) {
	jmethodID m = method(env, 53);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[2], m, a0, a1) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1exit(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 54);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m);
}

JNIEXPORT jstring JNICALL Java_com_esri_prt_clients_ce_CEClient__1getPrefKeys(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 55);
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, classes[0], m) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1setBooleanPref(JNIEnv *env, jclass c, jstring a0, jboolean a1) {
	jmethodID m = method(env, 56);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1setLongPref(JNIEnv *env, jclass c, jstring a0, jlong a1) {
	jmethodID m = method(env, 57);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1setDoublePref(JNIEnv *env, jclass c, jstring a0, jdouble a1) {
	jmethodID m = method(env, 58);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1setStringPref(JNIEnv *env, jclass c, jstring a0, jcharArray a1) {
	jmethodID m = method(env, 59);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0, a1);
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1getBooleanPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 60);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClient__1getLongPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 61);
	return m ? (*env)->CallStaticLongMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jdouble JNICALL Java_com_esri_prt_clients_ce_CEClient__1getDoublePref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 62);
	return m ? (*env)->CallStaticDoubleMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jcharArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1getStringPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 63);
	return m ? (jcharArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1hasBooleanPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 64);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1hasLongPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 65);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1hasDoublePref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 66);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_prt_clients_ce_CEClient__1hasStringPref(JNIEnv *env, jclass c, jstring a0) {
	jmethodID m = method(env, 67);
	return m ? (*env)->CallStaticBooleanMethod(env, classes[0], m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1init(JNIEnv *env, jclass c, jobjectArray a0, jint a1) {
	jmethodID m = method(env, 68);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0, a1) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1readTextureMetaData___3CJ(JNIEnv *env, jclass c, jcharArray a0, jlong a1) {
	jmethodID m = method(env, 69);
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0, a1) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1readTexturePixelData___3CLjava_nio_ByteBuffer_2J(JNIEnv *env, jclass c, jcharArray a0, jobject a1, jlong a2) {
	jmethodID m = method(env, 70);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0, a1, a2) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1encodeTexture(JNIEnv *env, jclass c, jcharArray a0, jobject a1, jcharArray a2, jintArray a3, jint a4, jint a5, jint a6, jint a7, jintArray a8, jbyteArray a9, jintArray a10, jintArray a11, jintArray a12, jintArray a13, jintArray a14, jdoubleArray a15, jintArray a16, jintArray a17, jintArray a18, jintArray a19, jlong a20) {
	jmethodID m = method(env, 71);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19, a20) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_esri_prt_clients_ce_CEClient__1readTextureMetaData__Ljava_nio_ByteBuffer_2_3CJ(JNIEnv *env, jclass c, jobject a0, jcharArray a1, jlong a2) {
	jmethodID m = method(env, 72);
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, classes[0], m, a0, a1, a2) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_CEClient__1readTexturePixelData__Ljava_nio_ByteBuffer_2_3CLjava_nio_ByteBuffer_2J(JNIEnv *env, jclass c, jobject a0, jcharArray a1, jobject a2, jlong a3) {
	jmethodID m = method(env, 73);
	return m ? (*env)->CallStaticIntMethod(env, classes[0], m, a0, a1, a2, a3) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClient__1destroyDefaultCache(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 74);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[0], m, a0);
}

JNIEXPORT jlong JNICALL Java_com_esri_prt_clients_ce_CEClientOcclusion__1createOcclusionSet(JNIEnv *env, jclass c) {
	jmethodID m = method(env, 75);
	return m ? (*env)->CallStaticLongMethod(env, classes[2], m) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClientOcclusion__1destroyOcclusionSet(JNIEnv *env, jclass c, jlong a0) {
	jmethodID m = method(env, 76);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[2], m, a0);
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_CEClientOcclusion__1disposeOcclusionHandles(JNIEnv *env, jclass c, jlong a0, jlongArray a1, jint a2) {
	jmethodID m = method(env, 77);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[2], m, a0, a1, a2);
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeMergeVertices(JNIEnv *env, jclass c, jobject a0, jfloat a1) {
	jmethodID m = method(env, 78);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeRemoveVerticesColinear(JNIEnv *env, jclass c, jobject a0, jfloat a1, jboolean a2) {
	jmethodID m = method(env, 79);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1, a2) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeRemoveEdgesCoplanar(JNIEnv *env, jclass c, jobject a0, jfloat a1, jboolean a2) {
	jmethodID m = method(env, 80);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1, a2) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeRemoveFacesDouble(JNIEnv *env, jclass c, jobject a0, jboolean a1) {
	jmethodID m = method(env, 81);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeRemoveFacesZero(JNIEnv *env, jclass c, jobject a0, jfloat a1) {
	jmethodID m = method(env, 82);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeRemoveEdgesZero(JNIEnv *env, jclass c, jobject a0, jfloat a1) {
	jmethodID m = method(env, 83);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1) : 0;
}

JNIEXPORT jobject JNICALL Java_com_esri_prt_clients_ce_CEToolbox_nativeConformNormals(JNIEnv *env, jclass c, jobject a0) {
	jmethodID m = method(env, 84);
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, classes[3], m, a0) : 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_esri_prt_clients_ce_CEToolbox_computeOffset(JNIEnv *env, jclass c, jfloat a0, jfloatArray a1) {
	jmethodID m = method(env, 85);
	return m ? (jfloatArray) (*env)->CallStaticObjectMethod(env, classes[3], m, a0, a1) : 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_esri_prt_clients_ce_CEToolbox_computeSkeleton(JNIEnv *env, jclass c, jfloatArray a0) {
	jmethodID m = method(env, 86);
	return m ? (jfloatArray) (*env)->CallStaticObjectMethod(env, classes[3], m, a0) : 0;
}

JNIEXPORT jfloatArray JNICALL Java_com_esri_prt_clients_ce_CEToolbox_convexify(JNIEnv *env, jclass c, jfloatArray a0) {
	jmethodID m = method(env, 87);
	return m ? (jfloatArray) (*env)->CallStaticObjectMethod(env, classes[3], m, a0) : 0;
}

JNIEXPORT jint JNICALL Java_com_esri_prt_clients_ce_ExportManager_prepare(JNIEnv *env, jclass c, jobject a0, jobject a1) {
	jmethodID m = method(env, 88);
	return m ? (*env)->CallStaticIntMethod(env, classes[1], m, a0, a1) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_ExportManager_collect(JNIEnv *env, jclass c, jlong a0, jlong a1, jdoubleArray a2, jdoubleArray a3, jobject a4, jobject a5) {
	jmethodID m = method(env, 89);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[1], m, a0, a1, a2, a3, a4, a5) : 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_esri_prt_clients_ce_ExportManager_finalize(JNIEnv *env, jclass c, jobject a0, jobject a1) {
	jmethodID m = method(env, 90);
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, classes[1], m, a0, a1) : 0;
}

JNIEXPORT void JNICALL Java_com_esri_prt_clients_ce_ExportManager_addCGAProblem(JNIEnv *env, jclass c, jlong a0, jstring a1, jstring a2) {
	jmethodID m = method(env, 91);
	if (m)
		(*env)->CallStaticVoidMethod(env, classes[1], m, a0, a1, a2);
}
