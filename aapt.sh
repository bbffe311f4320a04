#!/bin/sh
# The Android resource step, run by Maven before compiling: unpacks the AARs Maven copied to
# target/aar, puts their classes on the class path (target/classes), compiles all resources with
# Debian's aapt into target/resources.ap_ plus the libraries' R classes, and tells Robolectric where
# the apk, manifest and assets are.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aarx $T/generated-sources/r
mkdir -p $T/aarx $T/generated-sources/r $T/classes $T/assets $T/test-classes/com/android/tools
res=""
pkgs=""
for aar in $T/aar/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        # This aapt takes neither the <id name="x"/> shorthand nor API 31's android:lStar.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res="$res -S $d/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview's R is kept in src/main/java.
    if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.recyclerview ]; then
        pkgs="$pkgs:$pkg"
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -m -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R is kept in src/main/java, its ids pinned by res/values/public.xml.
rm $T/generated-sources/r/com/cydavio/twelfy/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.cydavio.twelfy
EOF
