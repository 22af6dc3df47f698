#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and runs aapt:
# R for the app and each library package, and target/resources.ap_ for Robolectric.
# Usage: aar.sh <framework-res.apk>  (run from the project dir)
set -euo pipefail
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
GEN=target/generated-sources/r
rm -rf "$GEN" target/aar; mkdir -p "$GEN" target/classes
res=(); pkgs=()
for a in target/aars/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  # library classes (and any bundled libs/*.jar) onto the class path via target/classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not know the <id name=".."/> shorthand used by newer lifecycle/savedstate AARs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" -F target/resources.ap_
