#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied into target/aar:
# puts each AAR's classes.jar on the class path (unpacked into target/classes), compiles
# src/main/res together with the AARs' resources through Debian's aapt into target/classes/drift.ap_
# (ids of the app's own resources pinned by res/values/public.xml to those in R.java), writes the
# libraries' R classes to target/generated-sources/r, and tells Robolectric where the package is.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
classes=target/classes gen=target/generated-sources/r
mkdir -p "$classes" "$gen"
res=(-S src/main/res) packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  if [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    # Debian's aapt reads ids only in their older form, <item type="id" .../>, and knows no android:lStar (API 31).
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
  fi
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$classes" 2>/dev/null || [ $? = 11 ]; }
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
# That aapt knows the attributes of API 29; the manifest it reads leaves out the later one.
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M target/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$classes/drift.ap_"
# The app's own R class is src/main/java/io/github/quarenia/drift/R.java.
rm -f "$gen/io/github/quarenia/drift/R.java"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$top/$classes/drift.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=io.github.quarenia.drift
PROPS
