#!/usr/bin/env bash
# The start command: starts the app under Robolectric and plays the JavaScript side's part from a
# script file (see stubs/host/com/brinora/zero/host/Host.kt). Usage: build/start.sh SCRIPT [--tv]
# It installs what the build needs (build/install.sh) and builds first. It prints each event and
# promise result; its exit code is the app's.
# build/start.sh --example runs examples/ (the outlined platform-API helpers) instead.
set -euo pipefail
main=com.brinora.zero.host.HostRun script=none tv=false
if [ "$1" = "--example" ]; then main=com.brinora.zero.example.OutlinedHelpersExample; else script=$(realpath "$1"); fi
[ "${2:-}" = "--tv" ] && tv=true
cd "$(dirname "$0")/.."
bash build/install.sh >&2
mvn -B -q --no-transfer-progress test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Dhost.script="$script" -Dhost.tv=$tv \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
  org.junit.runner.JUnitCore $main 2>&1 | grep -v -e '^\[Robolectric\] WARN' -e '^JUnit version'
exit "${PIPESTATUS[0]}"
