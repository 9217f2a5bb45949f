#!/usr/bin/env bash
# Starts the app the way it runs here: MainActivity under Robolectric, with the SDK stand-ins of
# stubs/ and AppConfig pointed at the stand-in server on this machine; writes a screenshot and prints
# its path. Options are JVM properties, e.g.:
#   scripts/start-app.sh -Dapp.start.consented=true -Dapp.start.seconds=8 -Dapp.start.screenshot=/tmp/app.png
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
mvn -B -pl app surefire:test -Dtest=AppStart "$@" | grep -a 'Screenshot:' || {
  echo "the start failed: see app/target/surefire-reports" >&2; exit 1; }
