/*
 * Stand-in for expo-modules-core's C++ registry, which hands the Expo view names to Fabric's
 * C++ component registry; here the names stay on the JVM, where the view managers are resolved.
 */
package expo.modules.adapters.react

import com.facebook.react.uimanager.ViewManager

class FabricComponentsRegistry(viewManagerList: List<ViewManager<*, *>>) {
  val componentNames: List<String> = viewManagerList.map { it.name }
}
