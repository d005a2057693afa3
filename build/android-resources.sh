#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) after the AARs are copied into
# target/aar (and Robolectric's into target/aar-test): unpacks them, puts the libraries' classes
# into target/classes, as an APK holds its libraries' code (the test ones into target/test-classes),
# packs src/main/res with the libraries' res folders into target/resources.ap_ with Debian's aapt,
# writes the libraries' R classes, and tells Robolectric where the resources and manifest are.
# The app's own R stays src/main/java/com/daldania/network/R.java, pinned by res/values/public.xml.
set -euo pipefail
framework=$1
gen=target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
for aar in target/aar-test/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d target/test-classes
done
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    lib=${aar%.aar}/
    rm -rf "$lib"
    unzip -qo "$aar" -d "$lib"
    for jar in "$lib"classes.jar "$lib"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "${lib}res" ]; then
        # aapt reads the older syntax: <item type="id"> for <id>, no format on the framework's
        # own attributes, and @+id where a layout names an id before defining it.
        find "${lib}res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
        res+=(-S "${lib}res")
        packages+=("$(tr '\n' ' ' < "${lib}AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
rm "$gen/com/daldania/network/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.daldania.network
CONFIG
