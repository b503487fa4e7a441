#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (Maven puts no AAR on a class path: their classes.jar go into
# target/classes), then makes the resource package (target/wisdom.ap_) and the library R classes with
# Debian's aapt. Usage: aapt.sh <AARs dir> <framework-res.apk> <target dir>
set -euo pipefail
aars=$1; framework=$2; target=$3
cd "$(dirname "$0")"
gen=$target/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen" "$target/classes"
args=(); packages=()
for file in "$aars"/*.aar; do
  dir=${file%.aar}
  [ -f "$dir/AndroidManifest.xml" ] || unzip -q -o "$file" -d "$dir"
  if [ ! -f "$target/classes/.aar-classes" ] && [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  [ "$(basename "$dir")" = test-monitor ] && continue
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
touch "$target/classes/.aar-classes"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" -A src/main/assets \
  -J "$gen" -F "$target/wisdom.ap_"
# the committed R.java is the app's R
rm -f "$gen/org/velvevex/wisdom/R.java"
