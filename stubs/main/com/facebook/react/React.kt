/*
 * Stand-in for React Native's host classes (ReactActivity, ReactApplication, ReactHost,
 * ReactPackage). React Native is not served as a build: this runs no JavaScript. The host builds a
 * context with the native modules of the app's packages, keeps the resumed activity as the
 * context's current activity and rebuilds both on reload; the activity shows an empty root view.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
  val reactHost: ReactHost?
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactContext? = null
    private set
  /** The component that the host runs, as the activity names it. */
  var mainComponentName: String? = null
    private set
  private var activity: Activity? = null

  fun start(mainComponentName: String?) {
    this.mainComponentName = mainComponentName
    if (currentReactContext == null) createContext()
  }

  fun reload(reason: String) {
    createContext()
  }

  fun onHostResume(activity: Activity) {
    this.activity = activity
    currentReactContext?.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    if (this.activity !== activity) return
    this.activity = null
    currentReactContext?.currentActivity = null
  }

  private fun createContext() {
    val reactContext = ReactApplicationContext(context)
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    reactContext.currentActivity = activity
    currentReactContext = reactContext
  }
}

abstract class ReactActivity : AppCompatActivity() {
  private val reactHost: ReactHost?
    get() = (application as ReactApplication).reactHost

  protected open fun getMainComponentName(): String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactHost?.start(getMainComponentName())
    setContentView(FrameLayout(this))
  }

  override fun onResume() {
    super.onResume()
    reactHost?.onHostResume(this)
  }

  override fun onDestroy() {
    reactHost?.onHostDestroy(this)
    super.onDestroy()
  }

  /** With no JavaScript to handle it, back goes straight to the default. */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
