/*
 * Stand-in for React Native's C++ core (ReactInstance: the JavaScript runtime, TurboModules and
 * Fabric's shadow tree reached through JNI). It keeps the JVM side real: the message queue
 * threads, the app's packages with their native modules (made on first use, as TurboModules are)
 * and view managers, and the real FabricUIManager with its MountingManager and event dispatcher.
 * No JavaScript runs; the host driver plays that part.
 */
@file:OptIn(UnstableReactNativeAPI::class, FrameworkAPI::class)

package com.facebook.react.runtime

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.annotations.FrameworkAPI
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.fabric.FabricUIManagerBinding
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.ViewManagerRegistry
import com.facebook.react.uimanager.ViewManagerResolver
import com.facebook.react.uimanager.events.EventDispatcher

internal class ReactInstance(
    private val context: BridgelessReactContext,
    delegate: ReactHostDelegate,
    componentFactory: ComponentFactory,
    devSupportManager: DevSupportManager,
    exceptionHandler: QueueThreadExceptionHandler,
    useDevSupport: Boolean,
    reactHostInspectorTarget: ReactHostInspectorTarget?
) {
  val reactQueueConfiguration: ReactQueueConfiguration
  val fabricUIManager: FabricUIManager
  /**
   * Holds 0 where React Native's instance holds a pointer to its JavaScript runtime, since no
   * runtime is made here; code that reads the pointer gets 0.
   */
  val javaScriptContextHolder: JavaScriptContextHolder = JavaScriptContextHolder(0)

  private val packages: List<ReactPackage>
  private val modules = LinkedHashMap<String, NativeModule>()
  private val moduleMakers = HashMap<String, () -> NativeModule?>()
  private val viewManagers = HashMap<String, ViewManager<*, *>>()
  private val onDemandViewManagerNames = HashMap<String, ViewManagerOnDemandReactPackage>()

  init {
    val spec =
        ReactQueueConfigurationSpec(
            MessageQueueThreadSpec.newBackgroundThreadSpec("v_native"),
            MessageQueueThreadSpec.newBackgroundThreadSpec("v_js"))
    reactQueueConfiguration = ReactQueueConfigurationImpl.create(spec, exceptionHandler)
    context.initializeMessageQueueThreads(reactQueueConfiguration)
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())

    packages =
        listOf(CoreReactPackage(context.devSupportManager, context.defaultHardwareBackBtnHandler)) +
            delegate.reactPackages
    for (p in packages) {
      if (p is BaseReactPackage) {
        for (name in p.getReactModuleInfoProvider().getReactModuleInfos().keys) {
          moduleMakers.getOrPut(name) { { p.getModule(name, context) } }
        }
      } else {
        for (m in p.createNativeModules(context)) moduleMakers.getOrPut(m.name) { { m } }
      }
      if (p is ViewManagerOnDemandReactPackage) {
        p.getViewManagerNames(context).forEach { onDemandViewManagerNames.getOrPut(it) { p } }
      } else {
        for (vm in p.createViewManagers(context)) viewManagers.getOrPut(vm.name) { vm }
      }
    }

    val resolver =
        object : ViewManagerResolver {
          override fun getViewManager(viewManagerName: String): ViewManager<*, *>? =
              synchronized(viewManagers) {
                viewManagers[viewManagerName]
                    ?: onDemandViewManagerNames[viewManagerName]
                        ?.createViewManager(context, viewManagerName)
                        ?.also { viewManagers[viewManagerName] = it }
              }

          override fun getViewManagerNames(): Collection<String> =
              viewManagers.keys + onDemandViewManagerNames.keys
        }
    fabricUIManager = FabricUIManager(context, ViewManagerRegistry(resolver)) {}
    DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(context)
    FabricUIManagerBinding().register(fabricUIManager)
    fabricUIManager.initialize()
  }

  /**
   * Does nothing here, while React Native's instance creates its eagerly initialized TurboModules
   * at this point. Here a module is made only when getNativeModule first asks for it.
   */
  fun initializeEagerTurboModules() = Unit

  // There is no JavaScript bundle to run: the host driver plays the JavaScript side.
  fun loadJSBundle(bundleLoader: JSBundleLoader) = Unit

  fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
      nativeModuleInterface.getAnnotation(ReactModule::class.java)?.let {
        moduleMakers.containsKey(it.name)
      } ?: false

  val nativeModules: Collection<NativeModule>
    get() = synchronized(modules) { ArrayList(modules.values) }

  fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      nativeModuleInterface.getAnnotation(ReactModule::class.java)?.let { getNativeModule<T>(it.name) }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> getNativeModule(nativeModuleName: String): T? =
      synchronized(modules) {
        modules[nativeModuleName]
            ?: moduleMakers[nativeModuleName]?.invoke()?.also {
              modules[nativeModuleName] = it
              it.initialize()
            }
      } as T?

  fun prerenderSurface(surface: ReactSurfaceImpl) {
    fabricUIManager.startSurface(surface.surfaceHandler, surface.context, null)
  }

  fun startSurface(surface: ReactSurfaceImpl) {
    val view = checkNotNull(surface.view) { "Starting surface without a view is not supported" }
    view.id = View.NO_ID
    if (surface.isRunning) {
      fabricUIManager.attachRootView(surface.surfaceHandler, view)
    } else {
      fabricUIManager.startSurface(surface.surfaceHandler, surface.context, view)
    }
  }

  fun stopSurface(surface: ReactSurfaceImpl) {
    fabricUIManager.stopSurface(surface.surfaceHandler)
  }

  fun destroy() {
    reactQueueConfiguration.destroy()
    synchronized(modules) { modules.values.forEach { it.invalidate() } }
    fabricUIManager.invalidate()
  }

  /**
   * The call is dropped. React Native's instance passes it on to the named JavaScript module, but
   * with no runtime here nothing would receive it.
   */
  fun callFunctionOnModule(moduleName: String, methodName: String, args: NativeArray) = Unit

  fun unregisterFromInspector() = Unit

  /**
   * Ignored here, while React Native's instance passes the level on to its C++ side.
   */
  fun handleMemoryPressure(level: Int) = Unit

  val eventDispatcher: EventDispatcher
    get() = fabricUIManager.eventDispatcher

  fun registerSegment(segmentId: Int, path: String) = Unit
}
