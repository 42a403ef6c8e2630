#!/bin/bash
# Android's part of the build, which Maven has no plugin for here: unpacks the AARs that
# copy-dependencies left in target/aars onto the class path, then makes the resource apk and the
# libraries' R classes with Debian's aapt. Run from the project root (Maven's generate-sources).
set -eu
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen $T/assets $T/lstar
mkdir -p $T/aar $T/gen $T/assets $T/classes $T/test-classes/com/android/tools $T/lstar/res/values
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  # Robolectric's own AARs belong to the tests alone.
  case $(basename "$f") in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  rm -rf $out/META-INF
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows no <id name="x"/>, only <item type="id" name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
# API 29's framework-res lacks android:lStar (API 31), which androidx.core's values name: a
# one-attribute "android" package with its real id stands in for it.
cat > $T/lstar/res/values/values.xml <<'XML'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' \
  > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $T/assets -I $FW -I $T/lstar.apk -m -J $T/gen --extra-packages $pkgs -F $T/resources.ap_ \
  2> >(grep -v "entry count" >&2)
# The project's own app.valralor.tv.R and androidx.viewpager.R stand in src/main/java.
rm -f $T/gen/app/valralor/tv/R.java $T/gen/androidx/viewpager/R.java
# Where Robolectric finds the app's manifest, assets and resources.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.valralor.tv
PROPS
