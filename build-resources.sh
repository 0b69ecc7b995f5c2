#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar-deps (their classes into
# target/classes, test-scope ones into target/test-classes) and runs aapt over the app's and the
# libraries' resources: R classes into target/generated-sources/r, the resource apk for Robolectric
# into target/resources.ap_.
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes target/test-classes
libres=()
packages=()
for aar in target/aar-deps/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=target/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=target/classes
    if [ "$scope" = test ]; then out=target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*'; fi
    done
    if [ "$scope" != test ]; then
        if [ -d "$dir/res" ]; then libres+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${libres[@]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
