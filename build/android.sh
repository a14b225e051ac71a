#!/usr/bin/env bash
# Android's part of the Maven build, run at generate-sources: unpacks the AARs that
# maven-dependency-plugin copied (their classes into target/classes, test-only ones into
# target/test-classes), links the app's resources with Debian's aapt2 at the ids of the first
# commit's R.java, and writes the test_config.properties through which Robolectric finds them.
# Argument: Maven's target folder.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
gen=$target/generated-sources/aapt
mkdir -p "$work/zips" "$target/classes" "$target/test-classes"

if [ ! -f "$work/unpacked.stamp" ]; then
    : > "$work/packages"
    for kind in main test; do
        out=$target/classes
        [ "$kind" = test ] && out=$target/test-classes
        for aar in "$target/aar/$kind"/*.aar; do
            name=$(basename "$aar" .aar)
            dir=$work/unpacked/$name
            rm -rf "$dir"
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
            done
            [ "$kind" = main ] || continue
            if [ -d "$dir/res" ]; then
                # android:lStar is an API 31 attribute that Debian's framework-res (API 29) lacks.
                find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
                aapt2 compile --dir "$dir/res" -o "$work/zips/$name.zip"
            fi
            if [ -s "$dir/R.txt" ]; then
                sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$work/packages"
            fi
        done
    done
    touch "$work/unpacked.stamp"
fi

# The first commit's R.java fixes every id; aapt2 keeps them through --stable-ids.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name);
                           printf "com.calrelix.dragonburst:%s/%s = 0x%08x\n", type, name, $6 }' \
    "$base/src/main/java/com/calrelix/dragonburst/R.java" > "$work/ids.txt"
# framework-res.apk (API 29) lacks android:localeConfig; Robolectric reads the manifest as written.
sed '/android:localeConfig/d' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
rm -f "$work/app.zip"
aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
rm -rf "$gen"
mkdir -p "$gen"
aapt2 link -I "$framework" --manifest "$work/AndroidManifest.xml" --auto-add-overlay \
    --stable-ids "$work/ids.txt" --extra-packages "$(sort -u "$work/packages" | paste -sd:)" \
    --java "$gen" -o "$target/app.apk" "$work"/zips/*.zip "$work/app.zip"
rm "$gen/com/calrelix/dragonburst/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.calrelix.dragonburst
PROPS
