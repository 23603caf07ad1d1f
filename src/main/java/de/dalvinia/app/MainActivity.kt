/*
 * Hosts the "Dalvinia" React component and sets the window and root view background colors.
 * onCreate installs the splash screen and the screens fragment factory before super.onCreate, and
 * the native module later calls setActivityBackgroundColor to switch between the light and dark
 * colors.
 */
package de.dalvinia.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {

  private val primaryBackgroundColor = Color.parseColor("#FF005A")
  private val lightBackgroundColor = Color.WHITE
  private val darkBackgroundColor = Color.parseColor("#1B2330")

  override fun getMainComponentName(): String = "Dalvinia"


  override fun onCreate(savedInstanceState: Bundle?){
    installSplashScreen()
    setActivityBackgroundColor(isPrimary = true)
    // Set before super.onCreate so fragments restored from saved state are created by this
    // factory.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)
  }

  /**
   * Back at the root sends the task to the background instead of finishing the activity.
   */
  override fun invokeDefaultOnBackPressed() {
    moveTaskToBack(true)
  }

  /**
   * isPrimary wins over isDark. The color is applied to the window, the content view and its first
   * child so that whichever layer is visible shows it.
   */
  fun setActivityBackgroundColor(isPrimary: Boolean = false, isDark: Boolean = false) {
    val color = when {
      isPrimary -> primaryBackgroundColor
      isDark -> darkBackgroundColor
      else -> lightBackgroundColor
    }

    window.setBackgroundDrawable(ColorDrawable(color))

    val contentView = findViewById<ViewGroup>(android.R.id.content)
    contentView?.setBackgroundColor(color)

    if (contentView != null && contentView.childCount != 0) {
      contentView.getChildAt(0)?.setBackgroundColor(color)
    }
  }
}
