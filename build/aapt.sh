#!/usr/bin/env bash
# Makes R and the resource table with Debian's aapt: the app's res and manifest plus every AAR's res;
# unzips the AARs' classes into the output folders (Maven puts no AAR on a class path).
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/tmp"
res=() pkgs=()
unpack() { # aar, class output folder
    local d="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 wants <item type="id"/>, and the API 29 framework lacks android:lStar.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' || true
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/; s/android:lStar="[^"]*"//g' || true
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
    "${res[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
