#!/usr/bin/env bash
# Runs in generate-sources, after the AARs are copied to target/aars: puts their classes on the
# class path (target/classes) and links the app's and their resources with aapt into R classes and
# the resource APK that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res) packages=()
for file in "$t"/aars/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "${aar}res" ]; then
    # Debian's aapt 1 knows neither aapt2's <id name=…/> nor the android:lStar attribute.
    find "${aar}res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/ android:lStar="[^"]*"//g' \
      -e '/<(attr|item) name="android:lStar"/d' {} +
    res+=(-S "${aar}res")
  fi
  packages+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.valritro.app
PROPS
