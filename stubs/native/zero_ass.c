/*
 * Stand-in for "zero_ass", the native ASS renderer of AssOverlayView (not in this project). The
 * work is Debian's libass: it reads the file, lays out and rasterises the frame at the given time;
 * this glue blends libass's images into ARGB pixels and writes them into the Bitmap with
 * Bitmap.setPixels, since the JVM has no libjnigraphics.
 */
#include <jni.h>
#include <ass/ass.h>
#include <stdlib.h>
#include <string.h>

static ASS_Library *library;
static ASS_Renderer *renderer;
static ASS_Track *track;
static char *font;

static void fonts(void) {
  ass_set_fonts(renderer, font, "sans-serif", ASS_FONTPROVIDER_AUTODETECT, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_brinora_zero_media_AssOverlayView_initAss(JNIEnv *env, jobject self, jint w, jint h, jstring fontPath) {
  if (!library) {
    library = ass_library_init();
    renderer = ass_renderer_init(library);
  }
  const char *f = (*env)->GetStringUTFChars(env, fontPath, NULL);
  free(font);
  font = strdup(f);
  (*env)->ReleaseStringUTFChars(env, fontPath, f);
  ass_set_frame_size(renderer, w, h);
  fonts();
}

JNIEXPORT void JNICALL Java_com_brinora_zero_media_AssOverlayView_updateSize(JNIEnv *env, jobject self, jint w, jint h) {
  if (renderer) ass_set_frame_size(renderer, w, h);
}

JNIEXPORT jboolean JNICALL Java_com_brinora_zero_media_AssOverlayView_loadAssFile(JNIEnv *env, jobject self, jstring path) {
  if (!library) return JNI_FALSE;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  if (track) ass_free_track(track);
  track = ass_read_file(library, (char *) p, NULL);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return track != NULL;
}

JNIEXPORT void JNICALL Java_com_brinora_zero_media_AssOverlayView_setFontsDirNative(JNIEnv *env, jobject self, jstring dir) {
  if (!library) return;
  const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
  ass_set_fonts_dir(library, d);
  (*env)->ReleaseStringUTFChars(env, dir, d);
  fonts();
}

/* Draws one libass image (an alpha mask in one colour) over the ARGB pixels. */
static void blend(jint *pixels, int width, int height, ASS_Image *img) {
  unsigned r = img->color >> 24, g = (img->color >> 16) & 0xFF, b = (img->color >> 8) & 0xFF;
  unsigned opacity = 255 - (img->color & 0xFF);
  for (int y = 0; y < img->h && img->dst_y + y < height; y++) {
    for (int x = 0; x < img->w && img->dst_x + x < width; x++) {
      unsigned a = img->bitmap[y * img->stride + x] * opacity / 255;
      if (!a) continue;
      jint *dst = &pixels[(img->dst_y + y) * width + img->dst_x + x];
      unsigned da = ((unsigned) *dst >> 24) & 0xFF;
      unsigned oa = a + da * (255 - a) / 255;
      unsigned mix[3], src[3] = {r, g, b};
      for (int c = 0; c < 3; c++) {
        unsigned d = ((unsigned) *dst >> (16 - 8 * c)) & 0xFF;
        mix[c] = (src[c] * a + d * da * (255 - a) / 255) / oa;
      }
      *dst = (jint) (oa << 24 | mix[0] << 16 | mix[1] << 8 | mix[2]);
    }
  }
}

JNIEXPORT jboolean JNICALL Java_com_brinora_zero_media_AssOverlayView_renderFrame(JNIEnv *env, jobject self, jlong timeMs, jobject bitmap) {
  if (!renderer || !track) return JNI_FALSE;
  jclass cls = (*env)->GetObjectClass(env, bitmap);
  int width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
  int height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
  jint *pixels = calloc((size_t) width * height, sizeof(jint));
  int changed;
  ASS_Image *img = ass_render_frame(renderer, track, (long long) timeMs, &changed);
  jboolean drawn = img != NULL;
  for (; img; img = img->next) blend(pixels, width, height, img);
  jintArray array = (*env)->NewIntArray(env, width * height);
  (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
  (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                         array, 0, width, 0, 0, width, height);
  (*env)->DeleteLocalRef(env, array);
  free(pixels);
  return drawn;
}
