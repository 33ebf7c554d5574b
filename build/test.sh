#!/usr/bin/env bash
# The project's one command: installs what the build needs (Debian's packages, the npm packages,
# Maven's artifacts), builds everything and runs the tests on Robolectric. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
debs=(aapt android-framework-res unzip gcc libmpv-dev libass-dev)
missing=()
for p in "${debs[@]}"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null
fi
[ -d node_modules ] || npm ci --ignore-scripts --legacy-peer-deps --no-audit --no-fund
mvn -B --no-transfer-progress test "$@"
