#!/usr/bin/env bash
# Unpacks the AARs copied to target/aar, puts their classes into target/classes, makes R with aapt
# (app and each AAR that has resources), puts the test AARs' classes into target/test-classes and writes Robolectric's test_config.properties.
# usage: scripts/aapt.sh TARGET_DIR AAPT FRAMEWORK_RES_APK   (run from the project's root)
set -euo pipefail
t=$1; aapt=$2; framework=$3
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*'); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in "$t"/test-aar/*.aar; do
    unzip -qo "$a" classes.jar -d "$t/test-aar/x" && (cd "$t/test-classes" && unzip -qo "$t/test-aar/x/classes.jar" -x 'META-INF/*')
done
extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.gardaza\n' \
    "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
    > "$t/test-classes/com/android/tools/test_config.properties"
