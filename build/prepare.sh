#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (see README): unpacks the AARs that
# maven-dependency-plugin copied to target/aars onto the class path, and has aapt compile the
# app's resources with the libraries' (and their assets) into R classes and the resources .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/unpacked $T/generated-sources/r $T/test-classes/com/android/tools

res_args=() packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d $T/classes 2>/dev/null || [ $? = 11 ]; fi  # 11: no META-INF
        done
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=("$pkg")
    # AndroidX resources clash with the support library's (same names): their R classes are enough.
    case "$name" in androidx.*) continue;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    # The date picker loads its font from its assets.
    [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ] && res_args+=(-A "$dir/assets")
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=elnovex.edu.sa.sehaty
PROPS
