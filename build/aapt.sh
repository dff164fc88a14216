#!/bin/sh
# Unpacks the AAR dependencies (copied to target/aar by maven-dependency-plugin), puts their
# classes into target/classes and runs aapt over the app's and the AARs' resources:
# R.java into target/generated-sources/r, the resource table into target/resources.ap_.
set -e
T=${T:-target}
mkdir -p $T/classes $T/generated-sources/r $T/aarx
RES="-S src/main/res"
PKGS=""
for aar in ${AAR:-$T/aar}/*.aar; do
  d=$T/aarx/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    # support-v4's classes.jar holds only META-INF: unzip exits 11 there
    unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*' || true
  done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$p"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors ${PKGS:+--extra-packages ${PKGS#:}} \
  -M src/main/AndroidManifest.xml -A src/main/assets $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
