#!/bin/sh
# Run by pom.xml before compiling: fetches Capacitor Android from npm, unpacks the AARs that
# Maven copied to target/aar, and packages all resources and assets with Debian's aapt into
# target/comic.ap_, writing the R classes of Capacitor and the AARs to target/r.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
npm install --no-audit --no-fund
for a in target/aar/*/*.aar; do (cd "$(dirname "$a")" && jar xf "$(basename "$a")" classes.jar res AndroidManifest.xml); done
# aapt reads ids only in the older <item type="id"> form, and its framework (API 29) has no lStar.
sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' -e '/<attr name="android:lStar"\/>/d' \
  target/aar/*/res/values/values.xml
rm -rf target/r && mkdir target/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $(for r in target/aar/*/res; do echo -S "$r"; done) \
  -A src/main/assets -A $cap/assets \
  --extra-packages com.getcapacitor.android:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | paste -sd:) \
  -J target/r -F target/comic.ap_
# The app's own R stays the one in src/main/java.
rm target/r/dev/ralberel/comic/R.java
