#!/usr/bin/env bash
# Run by the pom in generate-sources: android-build.sh <target dir> <java home>
# 1. unpacks the classes of every AAR that maven-dependency-plugin copied to <target>/aar onto the
#    class path (<target>/classes),
# 2. links src/main/res with the AARs' res against Debian's framework-res.apk: R for this app and
#    every AAR package into <target>/generated-sources/r, the resource table into <target>/resources.ap_,
# 3. builds the stand-in of the native driver (stubs/native) into <target>/native.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
target=$1
java_home=$2

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$here/src/main/AndroidManifest.xml" \
    -S "$here/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall \
    -I"$java_home/include" -I"$java_home/include/linux" \
    "$here/stubs/native/rtl_ais_andro.c" \
    -o "$target/native/librtl_ais_andro.so" -lpthread -lm
