#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars onto the class path and links the app's
# resources with Debian's aapt, for Robolectric.
set -e
cd target
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=()
for file in aars/*.aar; do
  name=$(basename "$file" .aar)
  unzip -qo "$file" -d "aar/$name"
  unzip -qo "aar/$name/classes.jar" -d classes
  [ -f "aar/$name/libs/repackaged.jar" ] && unzip -qo "aar/$name/libs/repackaged.jar" -d classes
  [ -d "aar/$name/res" ] && res+=(-S "aar/$name/res")
done
# This aapt links against API 29: it knows no <id name=…/>, android:lStar or values-v31.
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' aar/core-*/res/values/values.xml
rm -rf aar/core-splashscreen-*/res/values-v31
packages=activity:appcompat.resources:core:core.splashscreen:customview:drawerlayout:fragment:lifecycle.runtime:lifecycle.viewmodel:loader:savedstate:startup:vectordrawable:vectordrawable.animated:viewpager
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -F resources.ap_ -J generated-sources/r \
  --custom-package androidx.appcompat --extra-packages "androidx.${packages//:/:androidx.}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
