/*
 * Stand-in for the game's native engine (C/C++), which is not part of this project. It implements
 * every nativeOn... method of the Java layer by writing one line through android.util.Log under the
 * tag "DCEngine": the method's name and its arguments (strings as given, ints as numbers, a byte[]
 * as its length). It does nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(cls, name) Java_com_velvovan_DCPortableGameClient_##cls##_##name

#define NO_ARGS(cls, name) \
	JNIEXPORT void JNICALL JNI_NAME(cls, name)(JNIEnv *env, jobject self) \
	{ logLine(env, #name); }

#define STRING_ARG(cls, name) \
	JNIEXPORT void JNICALL JNI_NAME(cls, name)(JNIEnv *env, jobject self, jstring arg) \
	{ logString(env, #name, arg); }

static void logLine(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
			"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "DCEngine"),
			(*env)->NewStringUTF(env, line));
}

static void logString(JNIEnv *env, const char *name, jstring arg)
{
	const char *text = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : "null";
	size_t size = strlen(name) + strlen(text) + 3;
	char *line = malloc(size);
	snprintf(line, size, "%s(%s)", name, text);
	logLine(env, line);
	free(line);
	if (arg)
		(*env)->ReleaseStringUTFChars(env, arg, text);
}

NO_ARGS(CameraView, nativeOnCameraLayerLoaded)
STRING_ARG(CameraView, nativeOnCameraLayerLoadFailed)
NO_ARGS(CameraView, nativeOnCameraLayerCapturing)
STRING_ARG(CameraView, nativeOnCameraLayerCaptured)
STRING_ARG(CameraView, nativeOnCameraLayerCaptureFailed)

NO_ARGS(Camera2View, nativeOnCameraLayerLoaded)
STRING_ARG(Camera2View, nativeOnCameraLayerLoadFailed)
NO_ARGS(Camera2View, nativeOnCameraLayerCapturing)
STRING_ARG(Camera2View, nativeOnCameraLayerCaptured)
STRING_ARG(Camera2View, nativeOnCameraLayerCaptureFailed)

NO_ARGS(VideoPlayerView, nativeOnVideoPlayerOpened)
STRING_ARG(VideoPlayerView, nativeOnVideoPlayerPlayFailed)
STRING_ARG(VideoPlayerView, nativeOnVideoPlayerOpenFailed)

NO_ARGS(MediaPicker, nativeOnImagePickCancelled)
STRING_ARG(MediaPicker, nativeOnImagePickFailed)

JNIEXPORT void JNICALL JNI_NAME(MediaPicker, nativeOnImagePicked)(JNIEnv *env, jobject self,
		jint width, jint height, jbyteArray rawData)
{
	char line[96];
	snprintf(line, sizeof line, "nativeOnImagePicked(%d, %d, %d)", (int) width, (int) height,
			(int) (*env)->GetArrayLength(env, rawData));
	logLine(env, line);
}

NO_ARGS(GoogleServicesWrapper, nativeOnGMSConnected)
NO_ARGS(GoogleServicesWrapper, nativeOnGMSSuspended)
NO_ARGS(GoogleServicesWrapper, nativeOnGMSConnectionFailed)
