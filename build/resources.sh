#!/bin/sh
# Unpacks the AARs (target/aar), makes R.java for com.wellelor and each library package with Debian's aapt, and the resources
# .ap_ and Robolectric's test_config.properties of each variant (target/variants/<variant>).
set -e
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
libs=""
packages=""
for file in "$target"/aar/*.aar; do
  aar="${file%.aar}"
  rm -rf "$aar"
  unzip -q -o "$file" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$aar" 2>/dev/null || true
  # stripe-android's widget layouts need a newer aapt: only its bitmaps go in (its Card model
  # reads the card brand icons from its R.drawable)
  case "$aar" in *stripe-android*)
    mkdir -p "$aar/res-bitmaps" && cp -r "$aar"/res/drawable-*dpi-v4 "$aar/res-bitmaps/"
    libs="$libs -S $aar/res-bitmaps" ;;
  *) [ -d "$aar/res" ] && libs="$libs -S $aar/res" ;;
  esac
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
done
mkdir -p "$target/generated-sources/r"
for variant in patient doctor dermtech skin; do
  out="$target/variants/$variant"
  mkdir -p "$out/com/android/tools"
  overlay=""
  [ -d "$base/src/$variant/res" ] && overlay="-S $base/src/$variant/res"
  r=""
  [ "$variant" = patient ] && r="-m -J $target/generated-sources/r --extra-packages com.marketo$packages"
  aapt package -f --auto-add-overlay --no-version-vectors -0 tflite -M "$base/src/main/AndroidManifest.xml" \
    $overlay -S "$base/src/main/res" $libs -A "$base/src/main/assets" -I "$framework" $r -F "$out/resources.ap_"
  cat > "$out/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.wellelor
android_merged_assets=$base/src/main/assets
PROPS
done
