#!/usr/bin/env bash
# Run by Maven before compiling (pom.xml): puts each AAR's classes on the class path, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into one table for Robolectric, and writes
# the R classes of the library packages (the app's own R.java stays as it is).
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main res=""
rm -rf $t/generated-sources/r; mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar) c=$t/classes
  case $d in */monitor|*/espresso-idling-resource) c=$t/test-classes;; esac
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $c
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
# API-29 aapt reads neither <id name="x"/>, the API-31 attribute android:lStar nor the API-34 service
# type systemExempted (Robolectric reads the manifest itself): mend the build's copies.
find $t/aar -path '*/res/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#; /android:lStar/d' {} +
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res -S $cap/res $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk -m -J $t/generated-sources/r \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.activity:androidx.fragment:androidx.coordinatorlayout:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
rm -r $t/generated-sources/r/com/galbevan
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galbevan.browser\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
# The DoH stand-in's own key (stubs/), which the test JVM trusts (pom.xml).
[ -f $t/doh.p12 ] || keytool -genkeypair -keystore $t/doh.p12 -storepass ghostdoh -alias doh -keyalg RSA \
  -dname CN=localhost -validity 3650
