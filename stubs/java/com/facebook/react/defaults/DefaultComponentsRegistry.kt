/* Stand-in for the C++ registration of the default Fabric components. */
package com.facebook.react.defaults

import com.facebook.react.fabric.ComponentFactory

public object DefaultComponentsRegistry {
  @JvmStatic public fun register(componentFactory: ComponentFactory): Unit = Unit
}
