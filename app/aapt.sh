#!/usr/bin/env bash
# Makes the Android side with Debian's aapt: R.java for com.zalvoza.translator and for every AndroidX
# library that ships resources (their code reads their own R at run time), the packaged resources
# (resources.ap_) and the test_config.properties that points Robolectric at them.
# Usage: aapt.sh <project root> <app target dir>
set -euo pipefail
root=$1
target=$2
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
libs="$root/android-libs/target/aar"
args=(-S "$root/src/main/res")
packages=()
rm -rf "$target/lib-res" && mkdir -p "$target/lib-res"
for dir in "$libs"/*/; do
  [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ] || continue
  # aapt 1 knows ids only as <item type="id">.
  copy="$target/lib-res/$(basename "$dir")"
  cp -r "$dir/res" "$copy"
  find "$copy" -name '*.xml' -path '*/values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
  args+=(-S "$copy")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvoza.translator
PROPS
