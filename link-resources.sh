#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR libraries listed in target/aars*.txt into the
# class folders, links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_, writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
A=$T/aars
GEN=$T/generated-sources/r
rm -rf "$A" "$GEN"
mkdir -p "$A" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
unpack() { # $1: the AAR, $2: the class folder its code goes to
  local d=$A/$(basename "$1" .aar)
  [ -d "$d" ] && return
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 predates android:lStar (API 31) and these two forms of declaring ids and attributes.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="([^"]+)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]+)"\/>/<attr name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}

for aar in $(tr ':' '\n' < "$T/aars.txt"); do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' '\n' < "$T/aars-test.txt"); do unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# The app keeps its own R.java; core reads ColorStateListItem_android_lStar, dropped above.
rm "$GEN/site/cymetor/R.java"
grep -rl 'int ColorStateListItem_lStar' "$GEN" | xargs -r sed -i -E \
  's/(public static final int )ColorStateListItem_lStar( *= *[0-9]+;)/&\n        \1ColorStateListItem_android_lStar\2/'

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=site.cymetor
EOF
