#!/usr/bin/env bash
# The project's one command: installs what the build needs (build/install.sh, then Maven's
# artifacts), builds everything and runs the tests on Robolectric. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/install.sh
mvn -B --no-transfer-progress test "$@"
