#!/usr/bin/env bash
# Puts the AARs on the class path and makes R. Called by the pom in generate-sources:
#   aapt.sh <aar dir> <gen dir> <target dir>
# Each AAR (copied there by the dependency plugin) is unzipped, its classes.jar is unpacked into target/classes (target/test-classes for the test AARs);
# Debian's aapt compiles src/main/res with each AAR's res/ into R classes under <gen dir>
# (sg.edu.nus.nbox.R and the support libraries' own) and target/resources.apk for Robolectric.
set -euo pipefail
aars=$1 gen=$2 target=$3
mkdir -p "$gen" "$target/classes" "$target/test-classes"
for aar in "$aars"/*.aar "$target"/test-aars/*.aar; do
  rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$target"/test-aars/*/classes.jar; do
  if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/test-classes"; fi
done
res=() pkgs=()
for aar in "$aars"/*/; do
  if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d "$target/classes"; fi
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.apk" --extra-packages "$extra"
