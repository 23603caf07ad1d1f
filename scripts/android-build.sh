#!/usr/bin/env bash
# Puts each AAR's classes on the class path and compiles the app's and the libraries' resources
# with Debian's aapt into R classes and a resource apk that Robolectric loads.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/aapt-res"
mkdir -p "$target/aar" "$target/aapt-res" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r"

resources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$classes" ]; then (cd "$target/classes" && jar xf "$classes"); fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$target/aapt-res/$name"
    resources+=(-S "$target/aapt-res/$name")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# aapt knows the framework of API 29 only: leave out what names newer framework attributes.
rm -rf "$target"/aapt-res/core-splashscreen-*/values-v31
sed -i '/<attr name="android:lStar"\/>/d' "$target"/aapt-res/core-1*/values/values.xml
# This aapt refuses the short <id name="X"/> tag that several AndroidX libraries use.
find "$target/aapt-res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.dalvinia.app
PROPERTIES
