#!/bin/sh
# Run by Maven in generate-sources. Maven resolves AARs but puts none on a class path, so this
# unpacks them: their classes go where javac and the tests see them, and Debian's aapt makes R
# (the app's and each library's) and the resource APK that Robolectric reads from
# src/main/res, src/main/assets, the manifest and every AAR's res/.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=""
pkgs=""
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    # support-v4's classes.jar is empty: unzip exits 11 there.
    unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# Robolectric's androidx.test AARs: their classes go on the test class path only.
for a in $T/test-aars/*.aar; do
    unzip -qo "$a" classes.jar -d $T/aar/test
    unzip -qo $T/aar/test/classes.jar -d $T/test-classes -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" \
    -J $T/generated-sources/r -F $T/app.apk
