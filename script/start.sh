#!/usr/bin/env bash
# Starts the app as README says: the stand-ins of stubs/, then the launcher activity under
# Robolectric; prints the main screen's text, saves a screenshot and runs console commands
# read from the file given as $1, or from standard input.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cmds=$(mktemp)
if [ $# -gt 0 ]; then cp "$1" "$cmds"; elif [ ! -t 0 ]; then cat > "$cmds"; fi
cd "$top"
mvn -q -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -DargLine.extra= -Drun.commands="$cmds" -Drun.screenshot="$top/target/main-screen.png" \
  -Dsurefire.useFile=false 2>&1 | grep -v '^\[INFO\]\|^WARNING\|^Intent = '
