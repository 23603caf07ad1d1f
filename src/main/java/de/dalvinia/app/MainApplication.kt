/*
 * Supplies the app's ReactHost, built on first access with DalviniaAppPackage as its only package,
 * and records the uptime at which the application was created.
 */
package de.dalvinia.app

import android.app.Application
import android.os.SystemClock
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy { ReactHost(applicationContext, listOf(DalviniaAppPackage())) }

  override fun onCreate() {
    super.onCreate()
    DalviniaAppModule.setMainApplicationInitializedAt(SystemClock.uptimeMillis())
  }
}
