/* Stand-in for Fabric's C++ component registry, which the JVM has no use for. */
package com.facebook.react.fabric

public class ComponentFactory
