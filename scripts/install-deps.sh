#!/usr/bin/env bash
# Installs the Debian packages the build and the stand-ins need, when they are missing:
# aapt and the framework resources (the Android side), espeak-ng (the TTS stand-in speaks with it),
# lame (the TTS stand-in's mp3), wordnet-base (the dictionary stand-in reads WordNet's files).
set -euo pipefail
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v espeak-ng >/dev/null || need+=(espeak-ng)
command -v lame >/dev/null || need+=(lame)
[ -f /usr/share/wordnet/index.noun ] || need+=(wordnet-base)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
