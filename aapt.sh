#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the classpath, res/ to aapt) and
# builds the resource apk and the libraries' R classes with Debian's aapt.
set -e
cd target
mkdir -p classes generated-sources/r
capacitor=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $capacitor/res)
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$dir/res")
    fi
    [ -f "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -A ../src/main/assets -A $capacitor/assets -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "$extra" -F app.ap_ -J generated-sources/r
