/*
 * Each call to createNativeModules builds one new DalviniaAppModule bound to the given context, so
 * a reloaded host gets a new instance.
 */
package de.dalvinia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Hands DalviniaAppModule to React. */
class DalviniaAppPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(DalviniaAppModule(reactContext))
}
