/*
 * Stand-in for "player", the JNI glue of com.belsaria.MPVLib (outside this project, served by no
 * registry). Each external function hands its work to Debian's libmpv, and a thread reads mpv's
 * events and calls MPVLib's static dispatchers. There is no display here: mpv runs with its null
 * video and audio outputs, and the Surface handed to attachSurface is only kept, not drawn on.
 */
#include <jni.h>
#include <mpv/client.h>
#include <pthread.h>
#include <stdlib.h>

static JavaVM *vm;
static mpv_handle *mpv;
static jclass lib;
static jobject surface;
static pthread_t events;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
  vm = jvm;
  return JNI_VERSION_1_6;
}

static void dispatch(JNIEnv *env, const char *name, const char *sig, ...) {
  va_list args;
  va_start(args, sig);
  jmethodID m = (*env)->GetStaticMethodID(env, lib, name, sig);
  (*env)->CallStaticVoidMethodV(env, lib, m, args);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
  va_end(args);
}

static void property(JNIEnv *env, mpv_event_property *p) {
  jstring name = (*env)->NewStringUTF(env, p->name);
  if (p->format == MPV_FORMAT_INT64 && p->data)
    dispatch(env, "eventProperty", "(Ljava/lang/String;J)V", name, (jlong) *(int64_t *) p->data);
  else if (p->format == MPV_FORMAT_FLAG && p->data)
    dispatch(env, "eventProperty", "(Ljava/lang/String;Z)V", name, (jboolean) (*(int *) p->data != 0));
  else if (p->format == MPV_FORMAT_DOUBLE && p->data)
    dispatch(env, "eventProperty", "(Ljava/lang/String;D)V", name, *(double *) p->data);
  else if (p->format == MPV_FORMAT_STRING && p->data)
    dispatch(env, "eventProperty", "(Ljava/lang/String;Ljava/lang/String;)V", name,
             (*env)->NewStringUTF(env, *(char **) p->data));
  else
    dispatch(env, "eventProperty", "(Ljava/lang/String;)V", name);
}

static void *event_loop(void *handle) {
  mpv_handle *h = handle;
  JNIEnv *env;
  (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
  for (;;) {
    mpv_event *e = mpv_wait_event(h, -1);
    (*env)->PushLocalFrame(env, 16);
    if (e->event_id == MPV_EVENT_SHUTDOWN) {
      (*env)->PopLocalFrame(env, NULL);
      break;
    } else if (e->event_id == MPV_EVENT_PROPERTY_CHANGE) {
      property(env, e->data);
    } else if (e->event_id == MPV_EVENT_LOG_MESSAGE) {
      mpv_event_log_message *m = e->data;
      dispatch(env, "logMessage", "(Ljava/lang/String;ILjava/lang/String;)V",
               (*env)->NewStringUTF(env, m->prefix), (jint) m->log_level, (*env)->NewStringUTF(env, m->text));
    } else if (e->event_id == MPV_EVENT_END_FILE) {
      mpv_event_end_file *end = e->data;
      jstring error = end->reason == MPV_END_FILE_REASON_ERROR
          ? (*env)->NewStringUTF(env, mpv_error_string(end->error)) : NULL;
      dispatch(env, "eventFileEnd", "(ILjava/lang/String;)V", (jint) end->reason, error);
    } else if (e->event_id != MPV_EVENT_NONE) {
      dispatch(env, "event", "(I)V", (jint) e->event_id);
    }
    (*env)->PopLocalFrame(env, NULL);
  }
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_create(JNIEnv *env, jobject self, jobject context) {
  lib = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
  mpv = mpv_create();
  mpv_set_option_string(mpv, "vo", "null");
  mpv_set_option_string(mpv, "ao", "null");
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_init(JNIEnv *env, jobject self) {
  mpv_initialize(mpv);
  mpv_request_log_messages(mpv, "warn");
  pthread_create(&events, NULL, event_loop, mpv);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_destroy(JNIEnv *env, jobject self) {
  if (!mpv) return;
  mpv_handle *h = mpv;
  mpv_command_string(h, "quit");
  pthread_join(events, NULL);
  mpv = NULL;
  mpv_terminate_destroy(h);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_attachSurface(JNIEnv *env, jobject self, jobject s) {
  if (surface) (*env)->DeleteGlobalRef(env, surface);
  surface = (*env)->NewGlobalRef(env, s);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_detachSurface(JNIEnv *env, jobject self) {
  if (surface) (*env)->DeleteGlobalRef(env, surface);
  surface = NULL;
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_command(JNIEnv *env, jobject self, jobjectArray cmd) {
  jsize n = (*env)->GetArrayLength(env, cmd);
  const char **args = calloc(n + 1, sizeof(char *));
  jstring *strings = calloc(n, sizeof(jstring));
  for (jsize i = 0; i < n; i++) {
    strings[i] = (*env)->GetObjectArrayElement(env, cmd, i);
    args[i] = (*env)->GetStringUTFChars(env, strings[i], NULL);
  }
  mpv_command(mpv, args);
  for (jsize i = 0; i < n; i++) (*env)->ReleaseStringUTFChars(env, strings[i], args[i]);
  free(args);
  free(strings);
}

JNIEXPORT jint JNICALL Java_com_belsaria_MPVLib_setOptionString(JNIEnv *env, jobject self, jstring name, jstring value) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
  int result = mpv_set_option_string(mpv, n, v);
  (*env)->ReleaseStringUTFChars(env, name, n);
  (*env)->ReleaseStringUTFChars(env, value, v);
  return result;
}

/* No display, so no frame to grab. */
JNIEXPORT jobject JNICALL Java_com_belsaria_MPVLib_grabThumbnail(JNIEnv *env, jobject self, jint dimension) {
  return NULL;
}

static int get(JNIEnv *env, jstring name, mpv_format format, void *out) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  int result = mpv_get_property(mpv, n, format, out);
  (*env)->ReleaseStringUTFChars(env, name, n);
  return result;
}

static void set(JNIEnv *env, jstring name, mpv_format format, void *value) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  mpv_set_property(mpv, n, format, value);
  (*env)->ReleaseStringUTFChars(env, name, n);
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, ...) {
  va_list args;
  va_start(args, sig);
  jclass c = (*env)->FindClass(env, cls);
  jobject o = (*env)->CallStaticObjectMethodV(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), args);
  va_end(args);
  return o;
}

JNIEXPORT jobject JNICALL Java_com_belsaria_MPVLib_getPropertyInt(JNIEnv *env, jobject self, jstring name) {
  int64_t v;
  return get(env, name, MPV_FORMAT_INT64, &v) < 0 ? NULL : box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint) v);
}

JNIEXPORT jobject JNICALL Java_com_belsaria_MPVLib_getPropertyDouble(JNIEnv *env, jobject self, jstring name) {
  double v;
  return get(env, name, MPV_FORMAT_DOUBLE, &v) < 0 ? NULL : box(env, "java/lang/Double", "(D)Ljava/lang/Double;", v);
}

JNIEXPORT jobject JNICALL Java_com_belsaria_MPVLib_getPropertyBoolean(JNIEnv *env, jobject self, jstring name) {
  int v;
  return get(env, name, MPV_FORMAT_FLAG, &v) < 0 ? NULL : box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jboolean) (v != 0));
}

JNIEXPORT jstring JNICALL Java_com_belsaria_MPVLib_getPropertyString(JNIEnv *env, jobject self, jstring name) {
  char *v;
  if (get(env, name, MPV_FORMAT_STRING, &v) < 0) return NULL;
  jstring s = (*env)->NewStringUTF(env, v);
  mpv_free(v);
  return s;
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_setPropertyInt(JNIEnv *env, jobject self, jstring name, jint value) {
  int64_t v = value;
  set(env, name, MPV_FORMAT_INT64, &v);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_setPropertyDouble(JNIEnv *env, jobject self, jstring name, jdouble value) {
  set(env, name, MPV_FORMAT_DOUBLE, &value);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_setPropertyBoolean(JNIEnv *env, jobject self, jstring name, jboolean value) {
  int v = value;
  set(env, name, MPV_FORMAT_FLAG, &v);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_setPropertyString(JNIEnv *env, jobject self, jstring name, jstring value) {
  const char *v = (*env)->GetStringUTFChars(env, value, NULL);
  set(env, name, MPV_FORMAT_STRING, &v);
  (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void JNICALL Java_com_belsaria_MPVLib_observeProperty(JNIEnv *env, jobject self, jstring name, jint format) {
  const char *n = (*env)->GetStringUTFChars(env, name, NULL);
  mpv_observe_property(mpv, 0, n, format);
  (*env)->ReleaseStringUTFChars(env, name, n);
}
