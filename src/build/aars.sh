#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's and the AARs' resources with aapt.
# Called by the build (maven-antrun-plugin) at generate-sources: aars.sh <basedir> <target>
set -euo pipefail
base=$1 target=$2
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Unpack each AAR into its own folder; its classes.jar and libs/*.jar go into the class folder.
unpack() { # <folder of .aar files> <class folder>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

# Fix what Debian's aapt v1 rejects in the AARs' resources.
res_args=() packages=()
for dir in "$aars"/unpacked/*/; do
  name=$(basename "$dir")
  [ -f "$dir/AndroidManifest.xml" ] && [ -d "$aars/main" ] && [ -e "$aars/main/$name.aar" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt2's <id name="x"/> in values
  { grep -rl '<id name=' "$dir/res" --include='*.xml' || true; } | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g'
  # constraintlayout redeclares the format of android: attributes
  { grep -rl 'name="android:' "$dir/res" --include='*.xml' || true; } \
    | xargs -r sed -i -E 's|(<attr [^>]*name="android:[^"]*")\s+format="[^"]*"|\1|g; s|(<attr )format="[^"]*"\s+(name="android:[^"]*")|\1\2|g'
  # material uses two ids before it defines them
  if [ -f "$dir/res/layout/material_timepicker_dialog.xml" ]; then
    printf '<resources><item type="id" name="material_clock_period_am_button"/><item type="id" name="material_timepicker_ok_button"/></resources>\n' \
      > "$dir/res/values/aapt_ids.xml"
  fi
  res_args+=(-S "$dir/res")
done

app_args=(-S "$base/src/main/res")
[ -d "$base/src/main/res" ] || app_args=()
[ -d "$base/src/main/assets" ] && app_args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' com.seltabex.smartmerchcameracore "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  "${app_args[@]}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --custom-package com.galdetro.ffm --extra-packages "$extra" \
  -F "$target/resources.ap_"
