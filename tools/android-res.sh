#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the AndroidX AARs (classes into
# target/classes, resources beside them), runs Debian's aapt over the app's and the libraries'
# resources, which writes the R classes and the resource apk, and points Robolectric at them.
# Usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/aapt" "$out/test-classes/com/android/tools"
res=()
pkgs=()
for f in "$out"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$out/aar/$(basename "$f" .aar)"
  rm -rf "$d"
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/classes"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$out/classes"; done
  [ -d "$d/res" ] || continue
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  # aapt here knows API 29: drop what it cannot read.
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
    -e 's/ android:lStar="[^"]*"//g' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
done
rm -f "$out/classes/META-INF/MANIFEST.MF"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$out/generated-sources/aapt" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.calmezo.tom.exiferaser
EOF
