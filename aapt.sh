#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes on the class path, makes R with aapt from src/main/res and the
# AARs' res/, and writes the test_config.properties through which Robolectric finds the manifest
# and the resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi

res=()
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # Test-scope AARs (androidx.test:monitor) go to the test class path only.
    classes=$T/test-classes
    if [ -f "$T/aar/main/$name.aar" ]; then
        classes=$T/classes
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
done

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.ble_uart
EOF
