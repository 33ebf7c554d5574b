#!/usr/bin/env bash
# Build step run by Maven (generate-sources): takes the classes out of the unpacked AARs, writes
# the Gradle-generated expo.modules.BuildConfig, and packages the app's and the libraries'
# resources with Debian's aapt into the APK that Robolectric loads, generating the R classes
# that library code reads.
# Arguments: target directory, framework-res.apk, expo-modules-core version.
set -euo pipefail
target=$1 framework=$2 expo_version=$3
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/android
rm -rf "$gen"; mkdir -p "$target/classes" "$gen/expo/modules"

for aar in "$target"/aar-files/*.aar; do
  dir=$target/aars/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir"
  unzip -qqo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" || true
  if [ -f "$dir/classes.jar" ]; then
    unzip -qqo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" \
      || case $? in 1|11) ;; *) exit 1 ;; esac  # an empty jar, or only the manifest
  fi
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29: resources for API 30 and later name attributes it lacks.
    rm -rf "$dir"/res/*-v3[0-9]*
    # Debian's aapt knows <item type="id"> only, not the newer <id> tag, and API 29 has no
    # android:lStar: it becomes the library's own attribute, so its R field keeps its name.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e 's#android:lStar#android_lStar#g' {} +
  fi
done

cat > "$gen/expo/modules/BuildConfig.java" <<JAVA
package expo.modules;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String EXPO_MODULES_CORE_VERSION = "$expo_version";
}
JAVA

# Resources: the app's own res overlays the libraries'. R classes for every library package.
res_args=() packages=()
for dir in "$target"/aars/*/; do
  manifest=$dir/AndroidManifest.xml
  [ -f "$manifest" ] && packages+=("$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
mkdir -p "$target/res-compat/values"
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$target/res-compat/values/attrs.xml"
res_args=(-S "$root/src/main/res" -S "$root/node_modules/expo-splash-screen/android/src/main/res"
  -S "$root/node_modules/react-native-google-cast/android/src/main/res" "${res_args[@]}" -S "$target/res-compat")
packages+=(expo.modules.splashscreen com.reactnative.googlecast)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
  -I "$framework" "${res_args[@]}" $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# The app's packages keep their committed R classes.
rm -f "$gen"/com/brinora/zero/media/R.java "$gen"/com/belsaria/R.java "$gen"/expo/modules/zerostage/R.java

# Robolectric's binary resources: the APK above, the manifest and the assets.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.brinora.zero.media
PROPS

# Native libraries for the JVM (java.library.path=target/native): Debian's libmpv, and the
# stand-ins (stubs/native) for "player", the JNI glue built against it, and for "zero_ass", the
# ASS renderer built on Debian's libass.
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
ln -sf "$(gcc -print-file-name=libmpv.so)" "$target/native/libmpv.so"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$root/stubs/native/player.c" -lmpv -lpthread -o "$target/native/libplayer.so"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$root/stubs/native/zero_ass.c" -lass -o "$target/native/libzero_ass.so"
