#!/usr/bin/env bash
# Unpacks the AARs copied to target/aar-files, puts their classes.jar on the
# class path (by extracting into target/classes), compiles all res/ with Debian's
# aapt into target/robolectric/resources.ap_, generates R.java for the app and
# every library package, writes Robolectric's test_config.properties, and lays
# out the backend stand-in's data with its APKs made from their manifests.
set -euo pipefail
base=$1; out=$2; pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aar"; mkdir -p "$gen" "$out/aar" "$out/classes" "$out/robolectric" "$out/test-classes/com/android/tools"
res=(-S "$base/src/main/res"); extra=()
for f in "$out"/aar-files/*.aar; do
  d=$out/aar/$(basename "$f" .aar); mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out/classes" && jar xf "$j")
  done
  if [ -d "$d/res" ]; then
    # aapt v1 can't read two aapt2-isms AGP writes into AAR values: <id name=".."/> and format= on android: attrs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 rejects forward @id/ references inside a layout; @+id/ is equivalent there
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra+=("$p")
  fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$gen" -F "$out/robolectric/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/robolectric/resources.ap_
android_custom_package=$pkg
PROPS
# The backend stand-in serves target/stub-data/backend; each X.apk.xml there becomes X.apk.
data=$out/stub-data/backend
rm -rf "$data"; mkdir -p "$data"
if [ -d "$base/stubs/backend/data" ]; then
  cp -r "$base/stubs/backend/data/." "$data/"
  find "$data" -name '*.apk.xml' | while read -r m; do
    t=$(mktemp -d); mv "$m" "$t/AndroidManifest.xml"
    aapt package -f -M "$t/AndroidManifest.xml" -I "$fw" -F "${m%.xml}"; rm -r "$t"
  done
fi
