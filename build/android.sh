#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path (target/classes), then
# packages the resources with Debian's aapt, WorkManager's own res beside the app's, for Robolectric.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/work-res
for a in $t/aar/*.aar; do
  unzip -p "$a" classes.jar > $t/aar-classes.jar
  (cd $t/classes && unzip -qo ../aar-classes.jar)
done
unzip -qo $t/aar/work-runtime-*.aar 'res/*' -d $t/work-res
# --custom-package: the app's R.java is committed; this writes androidx.work.R, which WorkManager needs.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S $t/work-res/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r --custom-package androidx.work
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanlero.campaign\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
