#!/usr/bin/env bash
# Unpacks the support library's AARs and makes R with Debian's aapt (see README).
#   - each AAR's classes.jar goes into target/classes (compile and test class path);
#     androidx.test AARs (Robolectric's) go into target/test-aar-classes
#   - R of the app and of each support package, and target/resources.ap_ for Robolectric
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-res"
stamp="$t/aar-res/.unpacked"
res_args=() pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-res/$name"
    if [ ! -f "$stamp" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        dest="$t/classes"
        case "$name" in androidx.test*) dest="$t/test-aar-classes";; esac
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -d "$dest" -x "META-INF/*" || true
            [ "$dest" = "$t/classes" ] && unzip -qo "$dir/classes.jar" -d "$t/aar-classes" -x "META-INF/*" || true
        fi
    fi
    case "$name" in androidx.test*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
touch "$stamp"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.nornenix.ebook.app
PROPS
