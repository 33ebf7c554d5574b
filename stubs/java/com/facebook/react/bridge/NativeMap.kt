/* Stand-in for React Native's C++-backed map base; ReadableNativeMap (stand-in) holds the entries. */
package com.facebook.react.bridge

import com.facebook.jni.HybridClassBase

public abstract class NativeMap : HybridClassBase()
