#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that the dependency plugin copied into
# target/aars (main) and target/test-aars (main and test), puts their classes on the class path,
# and links the app's resources with the libraries' through Debian's aapt, writing R.java for the
# app and every library package with resources (target/generated-sources/r) and the resources
# apk that Robolectric reads (target/resources.apk).
# Usage (from the project root): bash build/aapt.sh /usr/share/android-framework-res/framework-res.apk
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/aar-ids"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-ids/values" "$t/assets"

unpack() { # aar, classes folder
  local d="$t/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

res=() pkgs=()
for d in "$t"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # the project holds its own androidx.cardview.R
  [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
done

# What aapt v1 rejects in these AARs: <id name=".."/> values, formats given again for android:
# attributes, and @id references to ids that a later layout declares.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$t"/aar/*/res | sed 's#@+id/##' | sort -u |
    sed 's#.*#    <item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -A "$t/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.apk" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -S src/main/res "${res[@]}" -S "$t/aar-ids"
