#!/usr/bin/env bash
# Unzips the AARs' classes, compiles app + AAR resources and assets with Debian's aapt v1 (run by the pom).
set -euo pipefail
T=${1:?usage: android-res.sh <build dir>}
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -d "$B/node_modules/@xterm/xterm" ] || (cd "$B" && npm install --no-audit --no-fund)
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/aar" "$T/android" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/android/compat-res/values" "$T/android/assets" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes"
S=(); PKGS=()
for f in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  [ -f "$f" ] || continue
  case "$f" in "$T"/aars-test/*) CL="$T/test-classes" ;; *) CL="$T/classes" ;; esac
  d="$T/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CL"; fi
  done
  [ -n "$(find "$d/res" -type f -print -quit 2>/dev/null)" ] || continue
  # aapt v1 rejects a format on an android: attr inside declare-styleable
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  S+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt v1 fails on @id/x used before any @+id/x: declare them all
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$T/aar" --include='*.xml' | sed -E 's/@\+?id\///' | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$T/android/compat-res/values/compat_ids.xml"

# manifest attributes newer than API 29 are dropped from the copy aapt reads
sed -E 's/[[:space:]]android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
  "$B/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"

A="$T/android/assets"
if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$A/"; fi
N="$B/node_modules/@xterm"
cp "$N/xterm/lib/xterm.js" "$N/xterm/css/xterm.css" "$N/addon-fit/lib/addon-fit.js" "$N/addon-webgl/lib/addon-webgl.js" "$A/"

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/android/AndroidManifest.xml" \
  -S "$B/src/main/res" "${S[@]}" -S "$T/android/compat-res" -A "$A" \
  -I "$FW" -F "$T/android/resources.ap_" \
  -J "$T/generated-sources/aapt" --extra-packages "$EXTRA"
rm -f "$T/generated-sources/aapt/${APP_PKG//.//}/R.java"
echo "android-res.sh: ${#PKGS[@]} AARs with resources, R classes for: $EXTRA"
