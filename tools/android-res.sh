#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path,
# generates R with Debian's aapt and tells Robolectric where the app's manifest and resources are.
set -e
t=target
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d" ] && continue
  unzip -q -o "$a" -d "$d"
  # aapt v1 does not know aapt2's <id name="..."/>
  for v in "$d"/res/values*/*.xml; do [ -f "$v" ] && sed -i 's/<id name=/<item type="id" name=/g' "$v"; done
done
for j in $t/aar/*/classes.jar $t/aar/*/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes; done
res=(-S src/main/res)
pkgs=
for d in $t/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs=$pkgs:$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.storystatus.saver
P
