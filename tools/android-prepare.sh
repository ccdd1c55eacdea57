#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, which is on the compile and test class paths), links the app's and the libraries'
# resources with Debian's aapt (R classes for the library packages, target/resources.ap_), writes
# Robolectric's test_config.properties, and lists the Kotlin sources: src/main/java less the files
# named in not-yet-built.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aar-unpacked/.done ] || [ -n "$(find $T/aar -newer $T/aar-unpacked/.done -name '*.aar')" ]; then
  rm -rf $T/aar-unpacked && mkdir -p $T/aar-unpacked $T/classes
  for aar in $T/aar/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    # aapt v1 does not read <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res/values" ]; then
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' "$dir"/res/values/values.xml
    fi
  done
  touch $T/aar-unpacked/.done
fi

if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $T/resources.ap_)" ]; then
  args=() packages=()
  for dir in $T/aar-unpacked/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
  rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt $T/aapt
  # framework-res.apk is API 29: aapt's copy of the manifest leaves out what later APIs added.
  sed -e '/android:dataExtractionRules=/d' -e 's/|microphone//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aapt/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/aapt -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
  # The committed R.java is the app's only R; res/values/public.xml pins its ids.
  rm -f $T/generated-sources/aapt/com/brivotor/app/R.java
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brivotor.app
PROPS

rm -rf $T/kotlin-sources && mkdir -p $T/kotlin-sources
(cd src/main/java && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' | sort \
  | comm -23 - <(grep -v '^#' not-yet-built.txt | sed '/^$/d' | sort) \
  | while read -r f; do mkdir -p "$T/kotlin-sources/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/kotlin-sources/$f"; done
