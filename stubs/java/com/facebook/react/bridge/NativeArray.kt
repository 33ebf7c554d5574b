/* Stand-in for React Native's C++-backed array base; ReadableNativeArray (stand-in) holds the items. */
package com.facebook.react.bridge

import com.facebook.jni.HybridClassBase

public abstract class NativeArray protected constructor() : HybridClassBase(), NativeArrayInterface
