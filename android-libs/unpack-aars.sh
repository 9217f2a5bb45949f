#!/usr/bin/env bash
# Unpacks each AAR in $1/aars: its classes.jar and libs/*.jar go into $1/classes (this module's jar),
# its res/ and AndroidManifest.xml stay in $1/aar/<name>/ for the app's aapt step.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aar"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF')
  done
  rm -f "$dir/classes.jar"; rm -rf "$dir/libs"
  touch "$dir/.done"
done
