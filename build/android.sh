#!/usr/bin/env bash
# Android packaging without Gradle, run by Maven in generate-sources (see pom.xml):
# unpacks the AARs that Maven copied to target/aars into the class folders, compiles the app's
# resources and those of the AARs with Debian's aapt into target/resources.ap_ (the resource apk
# that Robolectric loads), generates the AARs' R classes and writes Robolectric's test_config.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$t"/aars/main/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 10 takes an id only in the form of an item.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/aars/test/*.aar; do
  d="$t/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/test-classes"; fi
done

# Debian's framework-res is API 29; two later attributes that the manifest and androidx.core use
# are declared with their real ids in a small package of their own.
a="$t/android-attrs"
mkdir -p "$a/res/values"
echo '<manifest package="android"/>' > "$a/AndroidManifest.xml"
cat > "$a/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$a/AndroidManifest.xml" -S "$a/res" -F "$a/attrs.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I "$a/attrs.apk" \
  --custom-package uk.pritelor.mickseasyabs --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R.java is committed with its ids pinned in res/values/public.xml.
rm -rf "$t/generated-sources/r/uk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=uk.pritelor.mickseasyabs
PROPS
