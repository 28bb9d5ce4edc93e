#!/usr/bin/env bash
# Packages the app's resources and assets with the AARs' resources through Debian's aapt (Maven runs it at
# generate-sources): unpacks each AAR that copy-dependencies put in target/aars, puts its classes in
# target/classes, writes the libraries' R classes to target/gen and Robolectric's test_config.properties.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes aapt test-classes/com/android/tools
res=
pkgs=
for a in aars/*/*.aar; do
    d=aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d classes
    done
    if [ -d "$d/res" ]; then
        # aapt1 reads no short <id name="x"/>
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $d/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J gen -F aapt/resources.ap_
# the hand-written R.java stays the app's R
rm gen/com/brireto/dogsisapp/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brireto.dogsisapp\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/aapt/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
