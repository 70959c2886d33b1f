#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aar, puts their classes into target/classes, and links their res/ with the app's and the
# stand-ins' res by Debian's aapt into R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/classes" "$out/generated-sources/r"
res_args=(-S src/main/res -S stubs/rxui/res)
packages=com.tamsiree.rxui
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x META-INF/MANIFEST.MF; fi
  done
  if [ -d "$dir/res" ]; then
    # Forms newer than aapt v1 (API 29) are rewritten to the older ones.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
