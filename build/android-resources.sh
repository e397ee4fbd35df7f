#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and builds what the Android Gradle plugin would:
# the resource apk that Robolectric loads (Debian's aapt v1) and the R classes of the libraries.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
work=$target/aar-work
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-r"

# Unpacks one AAR's jars into a classes folder, appending service files instead of overwriting.
unpack_classes() {
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] || continue
    mkdir -p "$tmp/x" && unzip -q -o "$jar" -d "$tmp/x" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    if [ -d "$tmp/x/META-INF/services" ]; then
      mkdir -p "$dest/META-INF/services"
      for svc in "$tmp/x/META-INF/services"/*; do cat "$svc" >> "$dest/META-INF/services/$(basename "$svc")"; done
      rm -rf "$tmp/x/META-INF/services"
    fi
    cp -r "$tmp/x/." "$dest/" && rm -rf "$tmp/x"
  done
  rm -rf "$tmp"
}

# Copies an AAR's res and manifest, rewriting what aapt v1 (API 29) can't read.
unpack_res() {
  local aar=$1 name dir
  name=$(basename "$aar" .aar) dir=$work/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || return 0
  find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#\s*android:lStar="[^"]*"##g' \
    -e '/<item name="android:(enableOnBackInvokedCallback|windowOptOutEdgeToEdgeEnforcement|windowLayoutInDisplayCutoutMode)">/d'
}

stamp=$target/aar/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -name '*.aar' -newer "$stamp")" ]; then
  for aar in "$target"/aar/main/*.aar; do unpack_classes "$aar" "$target/classes"; unpack_res "$aar"; done
  for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    unpack_classes "$aar" "$target/test-classes"; unpack_res "$aar"
  done
  touch "$stamp"
fi

# One aapt run over the app's res and every library's, writing an R for each package.
res_args=() packages=()
for dir in "$work"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
rm -rf "$target/generated-r" && mkdir -p "$target/generated-r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-r" --extra-packages "$extra" \
  --min-sdk-version 26 --target-sdk-version 34
# The app's own R.java is in src/main/java with its fixed ids; the libraries' R are compiled here.
rm -f "$target/generated-r/ai/valbevo/scout/R.java"
find "$target/generated-r" -name R.java > "$work/r-sources.txt"
javac -nowarn -d "$target/classes" @"$work/r-sources.txt"
