#!/usr/bin/env bash
# Installs what tools/android-prep.sh needs from Debian: aapt (AAPT 1 from Android 10),
# framework-res.apk (API 29) for aapt's -I, and unzip, and the DejaVu fonts the tests import. Run once per machine, as root. Idempotent.
set -euo pipefail
if command -v aapt >/dev/null && command -v unzip >/dev/null \
   && [ -f /usr/share/android-framework-res/framework-res.apk ] \
   && [ -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res unzip fonts-dejavu-core
