#!/bin/bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after the AARs are copied into target/aar-files:
# unpacks each into target/aars/<name>, puts each AAR's classes.jar (and libs/*.jar) on the class paths by unpacking it into target/aar-classes, copied into target/classes,
# makes R (the app's package and each AAR's) and the resource package with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds manifest, resources, assets and that package.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$base/src/main/assets"

stamp=$t/aars/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$t/aar-files" -name '*.aar' -newer "$stamp" | head -1)" ]; then
  rm -rf "$t/aars"; mkdir -p "$t/aars"
  for aar in "$t"/aar-files/*.aar; do
    d=$t/aars/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
  done
  rm -rf "$t/aar-classes"; mkdir -p "$t/aar-classes"
  for jar in "$t"/aars/*/classes.jar "$t"/aars/*/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/aar-classes" && jar xf "$jar")
  done
  rm -rf "$t/aar-classes/META-INF"
  touch "$stamp"
fi
cp -r "$t/aar-classes/." "$t/classes/"

res=(-S "$base/src/main/res")
pkgs=()
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
  -I "$fw" -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
PROPS
