#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, res for aapt), then makes R for the app and each library package,
# the resource package Robolectric loads (resources.ap_, named in test_config.properties) and BuildConfig.
# Args: framework-res.apk, brand, build directory.
set -e
fw=$1; brand=$2; t=$3
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(); pk=()
for f in $t/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$fw" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $t/resources.ap_
d=$t/generated-sources/r/com/zenvavan/glocomgo
cat > $d/BuildConfig.java <<JAVA
package com.zenvavan.glocomgo;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.zenvavan.glocomgo";
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;
    public static final int BRAND = $brand;
}
JAVA
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zenvavan.glocomgo\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
