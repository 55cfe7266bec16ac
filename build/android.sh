#!/bin/bash
# Joins the AARs to the build and packages the resources with Debian's aapt.
# $1: the build folder, where maven-dependency-plugin copied each AAR into aars/.
set -e
T="$1"
for a in "$T"/aars/*.aar; do
    d="${a%.aar}"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
        rm -rf "$d"
        unzip -qo "$a" -d "$d"
    fi
done
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
RES=()
PKGS=()
mkdir -p "$T/classes"
for d in "$T"/aars/*/; do
    d="${d%/}"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 rejects the short <id name="x"/> form
        for f in "$d"/res/values/*.xml; do
            [ -f "$f" ] && sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$f"
        done
        RES+=(-S "$d/res")
        PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
GEN="$T/generated-sources/r"
rm -rf "$GEN"
mkdir -p "$GEN"
aapt package -f -m -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
    --auto-add-overlay --non-constant-id --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$T/app.ap_"
# the project's own R classes are committed
rm -f "$GEN/com/jaltatia/oceanareferenceclient/R.java" "$GEN/com/jaltatia/ocs/R.java"
CONF="$T/test-classes/com/android/tools"
mkdir -p "$CONF"
cat > "$CONF/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.jaltatia.oceanareferenceclient
PROPS
