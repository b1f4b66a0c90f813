#!/bin/bash
# Maven runs this (antrun): unpacks the AARs in target/aar (classes into target/classes), links
# their resources with the app's by aapt into target/transfer.ap_ for Robolectric (the libraries'
# R classes into target/generated-sources/aapt), and makes the share.example stand-in's key ($1).
set -e
t=target
mkdir -p $t/classes $t/generated-sources/aapt
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$aar")")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../aar/$(basename "$d")/classes.jar")
  # aapt 1 reads an id resource only as <item type="id" .../>
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt -F $t/transfer.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the app's own R.java is in src
rm -f $t/generated-sources/aapt/com/bradenex/transfer/R.java
[ -f "$1" ] || keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass changeit -alias share \
  -keyalg RSA -dname CN=share.example -ext SAN=dns:share.example -validity 3650
