/*
 * Launches whatever activity the manifest names as launcher and checks that start-up switched to
 * the post-splash theme, set the window color and fragment factory, and started the React host
 * with the DalviniaApp module.
 */
package de.dalvinia.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launchInstallsSplashScreenAndStartsReactHost() {
    val context = RuntimeEnvironment.getApplication()
    // Resolving the launcher through the package manager tests the manifest entry itself, not just
    // MainActivity.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()

    val application = activity.application as MainApplication
    // The splash screen hands over to the post-splash (no action bar) theme.
    val noTitle = TypedValue()
    assertTrue(activity.theme.resolveAttribute(androidx.appcompat.R.attr.windowNoTitle, noTitle, true))
    assertTrue(noTitle.data != 0)
    assertEquals(Color.parseColor("#FF005A"),
        (shadowOf(activity.window).backgroundDrawable as ColorDrawable).color)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    // The name reaches the host through ReactActivity.onCreate, which passes getMainComponentName
    // to start.
    assertEquals("Dalvinia", application.reactHost.mainComponentName)
    // The host built its context during onCreate, so the module is found by name without any
    // reload.
    assertTrue(application.reactHost.currentReactContext!!.getNativeModule("DalviniaApp") is DalviniaAppModule)
  }
}
