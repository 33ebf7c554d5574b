/*
 * Stand-in for React Native's C++ feature-flag store (reached through JNI): the flags are kept
 * in React Native's own JVM accessor, with the same defaults and overrides.
 */
package com.facebook.react.internal.featureflags

internal class ReactNativeFeatureFlagsCxxAccessor :
    ReactNativeFeatureFlagsAccessor by ReactNativeFeatureFlagsLocalAccessor()
