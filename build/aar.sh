#!/usr/bin/env bash
# Run by Maven before compiling. Fetches Capacitor from npm, puts the classes of the AARs that Maven
# copied to target/aar into target/classes (as an APK holds them), and links their resources with
# Capacitor's through Debian's aapt into the R classes and the resource APK that Robolectric loads.
set -eu
[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --ignore-scripts --no-audit
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S $cap/res)
packages=com.getcapacitor.android
rm -rf target/aars && mkdir -p target/aars target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  d=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes; done
  if [ -d "$d/res" ]; then
    # aapt1 takes no <id name="x"/> shorthand.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g'
    res+=(-S "$d/res")
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/app.apk
