#!/usr/bin/env bash
# What an Android build does for an app, done here for Robolectric: puts the classes of the aars
# that Maven copied to target/aars in target/aar-classes, merges the project's manifest with the
# host stand-in's and the aars' manifests, and has aapt package the resource apk and write R for
# this project and for the aars whose code loads its own R. Argument: the manifest merger's classpath.
set -euo pipefail
t=target
rm -rf $t/aar $t/aar-classes
mkdir -p $t/aar-classes $t/generated-sources/r $t/assets $t/test-classes/com/android/tools
libs=stubs/host/AndroidManifest.xml
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/aar-classes
  libs="$libs:$dir/AndroidManifest.xml"
done
java -cp "$1" com.android.manifmerger.Merger --main src/main/AndroidManifest.xml --libs "$libs" \
  --property MIN_SDK_VERSION=21 --placeholder applicationId=com.obsalio.nmfcm --out $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $t/aar/play-services-basement-*/res -S $t/aar/startup-runtime-*/res -S $t/aar/core-common-*/res \
  --extra-packages com.google.android.gms.common:androidx.startup -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=com.obsalio.nmfcm
END
