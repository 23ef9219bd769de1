#!/usr/bin/env bash
# Called by pom.xml's antrun executions: tools/aars.sh main|test AAR...
# Unzips each AAR into its own folder and its classes into target/classes (main) or
# target/test-classes (test). For main it then runs Debian's aapt over src/main/res and the
# AARs' res folders, giving R in target/generated-sources/r and target/resources.ap_; for test
# it writes the config that points Robolectric at the manifest and that resource apk.
set -euo pipefail
mode=$1; shift
base=$(pwd)
target=$base/target
if [ "$mode" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
mkdir -p "$classes"
res_args=() packages=()
for aar in "$@"; do
    version_dir=$(dirname "$aar")
    group=$(basename "$(dirname "$(dirname "$version_dir")")")
    out=$target/aars/$group-$(basename "$aar" .aar)
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

if [ "$mode" = main ]; then
    gen=$target/generated-sources/r
    mkdir -p "$gen"
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
        --extra-packages "$extra"
else
    mkdir -p "$classes/com/android/tools"
    printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
        "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$classes/com/android/tools/test_config.properties"
fi
