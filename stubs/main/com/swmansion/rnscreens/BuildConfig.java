// Stand-in for the BuildConfig that react-native-screens' own Android build generates; the
// Maven build compiles only the package's fragment/restoration sources, which read this value.
package com.swmansion.rnscreens;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.swmansion.rnscreens";
}
