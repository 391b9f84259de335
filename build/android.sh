#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory, where Maven has copied the AARs into
# <target>/aar. This unpacks them, puts their classes on the class paths, makes R for the app and each library
# with Debian's aapt, and writes the file through which Robolectric finds the app's manifest,
# resources and assets.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
main=$root/src/main
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

while IFS= read -r file; do
    [ -d "${file%.aar}" ] || unzip -qo "$file" -d "${file%.aar}"
done < <(find "$target/aar" -name '*.aar')

res_args=(-S "$main/res")
packages=()
while IFS= read -r aar; do
    case $aar in
        */androidx/test/*) dest=$target/test-classes ;;
        *) dest=$target/classes ;;
    esac
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        # unzip's 11: the jar holds nothing but META-INF.
        [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]
    done
    [ "$dest" = "$target/classes" ] || continue
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done < <(find "$target/aar" -name AndroidManifest.xml -printf '%h\n' | sort)

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" -M "$main/AndroidManifest.xml" "${res_args[@]}" -A "$main/assets" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$main/assets
android_custom_package=com.mivorio.dev658544.app671843
EOF
