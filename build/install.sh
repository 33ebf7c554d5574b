#!/usr/bin/env bash
# Installs what the build needs and Maven does not fetch: Debian's packages with apt-get and the npm
# packages of package-lock.json. build/test.sh and build/start.sh both run it first.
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
