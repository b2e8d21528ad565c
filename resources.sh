#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the AARs' classes into target/classes; Debian's aapt links
# their res with the app's and Capacitor's into target/app.apk, which Robolectric loads, and writes
# the libraries' R classes (the app's is the committed R.java).
set -euo pipefail
cap=node_modules/@capacitor
rm -rf target/aars target/assets
mkdir -p target/aars target/classes target/assets target/generated-sources/r
res=(-S src/main/res -S $cap/android/capacitor/src/main/res -S $cap/splash-screen/android/src/main/res)
packages=com.capacitorjs.plugins.splashscreen
for aar in target/aar/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # Debian's aapt wants <item type="id"/>; its framework (API 29) lacks android:lStar and
        # the android:windowSplashScreen attributes of values-v31.
        rm -rf "$dir/res/values-v31"
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    fi
done
find target/aars -name '*.jar' -exec unzip -qo {} -d target/classes \;
cp -r src/main/assets/. $cap/android/capacitor/src/main/assets/. target/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
    --custom-package com.getcapacitor.android --extra-packages "$packages" \
    -m -J target/generated-sources/r -F target/app.apk
