#!/usr/bin/env bash
# Links src/main/res, assets and the manifest with Debian's aapt2, keeping the ids of the committed R.java,
# and writes the test_config.properties that points Robolectric at the result.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mkdir -p "${1:-$root/target}" && cd "${1:-$root/target}" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/res" "$out/aar"
unzip -o -q "$out/aar/monitor-1.8.0.aar" classes.jar -d "$out/aar" && mv -f "$out/aar/classes.jar" "$out/aar/monitor-classes.jar"
awk '/static final class/ { type = $5; next }
     type != "styleable" && /public static final int [A-Za-z_0-9]+ = [0-9]+;/ {
       name = $5; value = $7; sub(/;/, "", value)
       printf "com.brivovia.gpndbooster:%s/%s = 0x%08x\n", type, name, value }' \
    "$root/src/main/java/com/brivovia/gpndbooster/R.java" > "$out/res/stable-ids.txt"
rm -f "$out/res/compiled.zip"
aapt2 compile --dir "$root/src/main/res" -o "$out/res/compiled.zip"
mkdir -p "$root/src/main/assets"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --stable-ids "$out/res/stable-ids.txt" \
    -A "$root/src/main/assets" -o "$out/resources.ap_" "$out/res/compiled.zip"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.brivovia.gpndbooster
PROPS
