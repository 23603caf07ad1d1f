/*
 * Stand-in for React Native's bridge types that native modules use. React Native is not served as
 * a build: promises and maps are handed in by whoever calls the module (the JavaScript side in the
 * app, the tests here), and a context looks its modules up by name.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set
  internal var nativeModules: List<NativeModule> = emptyList()

  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
}

object Arguments {
  fun createMap(): WritableMap = JavaOnlyMap()
}

/** A map held in Java alone; callers read it as a Map. */
class JavaOnlyMap : HashMap<String, Any?>(), WritableMap {
  override fun hasKey(name: String) = containsKey(name)
  override fun getString(name: String) = get(name) as String?
  override fun putString(key: String, value: String?) { put(key, value) }
  override fun putBoolean(key: String, value: Boolean) { put(key, value) }
  override fun putDouble(key: String, value: Double) { put(key, value) }
}
