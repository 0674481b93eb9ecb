#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): puts the AARs' classes on the class paths and runs Debian's aapt
# on src/main/res with the AARs' resources, making R for the app and each library, the resource file
# target/calendar.ap_ and the test_config.properties that tells Robolectric where they and the manifest are.
set -euo pipefail
T=$1
P=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-res"
unpack() { # $1: folder of AARs, $2: class folder
  local aar name
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar)
    rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$T/aar-res/$name" 2>/dev/null || true
    for jar in "$T/aar-res/$name"/classes.jar "$T/aar-res/$name"/libs/*.jar; do
      if [[ -e $jar ]]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"
res=() pkgs=()
for d in "$T"/aar-res/*/; do
  [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]] || continue
  [[ -e $T/aars/main/$(basename "$d").aar ]] || continue
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/calendar.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/calendar.ap_" "$P/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
