#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each copied AAR's classes onto the class path
# (test-scope ones into test-classes), makes R and target/resources.ap_ with Debian's aapt from
# src/main/res and the AARs' resources, and writes Robolectric's test_config.properties.
set -e
T=target R_DIR=$1 B=$(pwd)
rm -rf $T/aar-unpacked
mkdir -p $T/aar-unpacked $T/classes $T/test-classes/com/android/tools "$R_DIR"
S=() P=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar-unpacked/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/classes
  case $n in androidx.test*) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"
  if [ "$out" = $T/classes ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
A=()
[ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R_DIR" -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$B/$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.quatalor.musicanova
PROPS
