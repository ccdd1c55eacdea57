#!/usr/bin/env bash
# Builds the app and runs its tests. Installs Debian's aapt and framework resources when they are
# missing; Maven starts the stub server (stubs/server/run.sh) before the tests run.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
exec mvn -B test "$@"
