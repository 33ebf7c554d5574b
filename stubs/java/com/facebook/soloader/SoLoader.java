/*
 * Stand-in for SoLoader, the Android loader of native libraries. React Native's C++ libraries
 * ship only for Android and their Java faces are stood in for in stubs/, so a library that the
 * JVM can't load is skipped; one on java.library.path (libmpv, the stubs' JNI glue) loads for real.
 */
package com.facebook.soloader;

import android.content.Context;

import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.NativeLoaderDelegate;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
    NativeLoader.initIfUninitialized(new NativeLoaderDelegate() {
      @Override
      public boolean loadLibrary(String shortName, int flags) {
        return SoLoader.loadLibrary(shortName);
      }

      @Override
      public String getLibraryPath(String libName) {
        return null;
      }

      @Override
      public int getSoSourcesVersion() {
        return 0;
      }
    });
  }

  public static void init(Context context, ExternalSoMapping externalSoMapping) {
    init(context, false);
  }

  public static boolean loadLibrary(String shortName) {
    try {
      System.loadLibrary(shortName);
      return true;
    } catch (UnsatisfiedLinkError e) {
      return false;
    }
  }
}
