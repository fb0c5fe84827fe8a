#!/bin/sh
# Makes R.java and the resource apk with Debian's aapt. The Android support libraries come as .aar files
# (copied by Maven into $1/aar): their classes go to $1/classes, their resources join the app's, and each
# library that has resources gets its own R.
# Usage: sh aapt.sh TARGET_DIR
set -e
T=$1
mkdir -p "$T/classes" "$T/generated-sources/aapt"
S="-S src/main/res"
X=""
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  (cd "$T/classes" && jar xf "$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"
    X="$X:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay ${X:+--extra-packages ${X#:}} -J "$T/generated-sources/aapt" \
  -M src/main/AndroidManifest.xml $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
