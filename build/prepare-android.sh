#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): copies the sources into
# target/src-main, puts the AARs' classes on the class paths, builds the resource table
# with Debian's aapt and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/classes $T/test-classes $T/src-main $T/kapt* $T/generated-sources/kapt $T/res-work
mkdir -p $T/classes $T/test-classes $T/src-main $T/res-work/gen $T/res-work/aars

# Sources, with the org.vosk stand-in beside them.
cp -r src/main/java/. $T/src-main/
cp -r stubs/vosk/. $T/src-main/  # where the real library would be

# AAR classes: main ones into target/classes, test-only ones into target/test-classes.
unpack() { # $1 aar, $2 dest
  local w=$T/res-work/aars/$(basename "$1" .aar)
  mkdir -p "$w" && unzip -qo "$1" -d "$w"
  [ -f "$w/classes.jar" ] && unzip -qo "$w/classes.jar" -d "$2" -x 'module-info.class' 2>/dev/null || true
  [ -f "$w/classes.jar" ] && unzip -qo "$w/classes.jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
  for j in "$w"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  echo "$w"
}
AARS=()
for a in $T/aar-main/*.aar; do AARS+=("$(unpack "$a" $T/classes)"); done
for a in $T/aar-test/*.aar; do
  [ -f "$T/aar-main/$(basename "$a")" ] && continue
  AARS+=("$(unpack "$a" $T/test-classes)")
done

# Resources: patched copies of each AAR's res (aapt v1 lacks <id name/> and android:lStar).
RES_ARGS=(-S src/main/res); PKGS=()
for w in "${AARS[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$w/AndroidManifest.xml" | head -1)
  if [ -d "$w/res" ] && [ -n "$(ls -A "$w/res")" ]; then
    find "$w/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d; s/[[:space:]]android:lStar="[^"]*"//g' {} +
    RES_ARGS+=(-S "$w/res"); PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^com.norsavia$' | paste -sd: -)
mkdir -p $T/res-work/merged
# aapt v1 (framework API 29) knows no foregroundServiceType "microphone" (API 30): the copy drops it.
sed -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
  -e 's/ *android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > $T/res-work/merged/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/res-work/merged/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/res-work/gen --extra-packages "$EXTRA" \
  -F $T/res-work/resources.ap_ ${ASSETS:+-A src/main/assets}
rm -f $T/res-work/gen/com/norsavia/R.java
find $T/res-work/gen -name R.java > $T/res-work/rfiles.txt
javac -nowarn -d $T/classes @$T/res-work/rfiles.txt

mkdir -p $T/test-classes/com/android/tools
ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$ROOT/$T/res-work/merged/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$ROOT/$T/res-work/resources.ap_
android_custom_package=com.norsavia
P
