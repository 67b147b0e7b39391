#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path (target/classes), then
# packages the resources with Debian's aapt, the AARs' own res beside the app's, for Robolectric.
set -euo pipefail
t=target
rm -rf $t/aar-res
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/aar-res
res=(-S src/main/res); packages=()
for a in $t/aar/*.aar; do
  unzip -p "$a" classes.jar > $t/aar-classes.jar
  (cd $t/classes && unzip -qo ../aar-classes.jar)
  n=$(basename "$a" .aar)
  unzip -qo "$a" 'res/*' AndroidManifest.xml -d $t/aar-res/$n 2>/dev/null || continue
  [ -n "$(ls -A $t/aar-res/$n/res 2>/dev/null)" ] || continue
  # This aapt takes ids as <item type="id">, and its framework has no android:lStar.
  find $t/aar-res/$n/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S $t/aar-res/$n/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar-res/$n/AndroidManifest.xml))
done
# --custom-package: the app's R.java is committed; the AARs' code needs R classes of its own packages.
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --custom-package androidx.work --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lanlero.campaign\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
