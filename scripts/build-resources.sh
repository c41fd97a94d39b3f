#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar: their classes go to
# <target>/classes, their resources are linked with the app's by aapt, which writes R for the app
# and for each AAR package, and the resource package that Robolectric loads.
set -euo pipefail
target="$1"; gen="$2"; apk="$3"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$target/classes" "$gen"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 refuses the short <id name="x"/> tag.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --auto-add-overlay -I "$framework" -J "$gen" \
    --custom-package net.telvira.pojavlaunch ${extra:+--extra-packages "$extra"} \
    -A src/main/assets -F "$apk"
