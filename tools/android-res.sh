#!/usr/bin/env bash
# Puts the AARs' classes into target/classes, compiles the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ and R.java, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-sources/r-lib"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  rm -rf "$t/classes/META-INF"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=androidx.appcompat:androidx.appcompat.resources:de.hdodenhof.circleimageview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.fragment:com.bumptech.glide:com.google.android.material:androidx.recyclerview:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package ngo82.ir --extra-packages "$extra" -F "$t/resources.ap_"
# Kotlin reads only the app's R: the libraries' R classes go to a folder that javac alone reads.
mkdir -p "$t/generated-sources/r-lib"
for d in "$t"/generated-sources/r/*/; do
  [ "$(basename "$d")" = ngo82 ] || mv "$d" "$t/generated-sources/r-lib/"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ngo82.ir
PROPS
