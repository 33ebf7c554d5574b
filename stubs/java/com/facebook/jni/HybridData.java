/*
 * Stand-in for fbjni's HybridData, the handle of a Java object's C++ half. The JVM stand-ins in
 * stubs/ keep their state in Java, so there is no C++ half to hold or to free.
 */
package com.facebook.jni;

public class HybridData {
  public HybridData() {}

  public synchronized void resetNative() {}

  public boolean isValid() {
    return true;
  }
}
