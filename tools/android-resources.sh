#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs, links the app's and the
# AARs' resources with aapt into R classes and a resource apk, writes BuildConfig and the
# Robolectric test config. Arguments: build folder, radio model, framework-res.apk.
set -euo pipefail
out=$1; radio=$2; framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$out/generated-sources/aapt
rm -rf "$out/aar/unpacked" "$gen"
mkdir -p "$out/aar/unpacked" "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/android" "$out/tmp"

res_args=(); packages=()
for aar in "$out"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$out/aar/main/$name.aar" ]; then dest=$out/classes; else dest=$out/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ -f "$out/aar/main/$name.aar" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # This aapt knows no <id name="x"/> inside <resources>: write it as an item.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

app_res=()
[ -d "$root/src/main/res" ] && app_res=(-S "$root/src/main/res")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$out/android/resources.ap_" ${extra:+--extra-packages "$extra"}

mkdir -p "$gen/it/fenletec/gea5"
cat > "$gen/it/fenletec/gea5/BuildConfig.java" <<JAVA
package it.fenletec.gea5;

/** Written by the build, as a product flavor's fields would be. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "it.fenletec.gea5";
    public static final it.fenletec.wmbus.config.RadioModel radioModel = it.fenletec.wmbus.config.RadioModel.$radio;
}
JAVA

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/android/resources.ap_
android_custom_package=it.fenletec.gea5
PROPS
