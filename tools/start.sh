#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric against the stub server (src/test/.../AppHost.kt),
# driven by a script of user actions (default tools/start-example.txt). Prints the texts on screen
# after each step; screenshots go to target/screens/. FOLLOW=1 keeps it running for lines appended
# to the script until "quit".
set -euo pipefail
cd "$(dirname "$0")/.."
script=$(realpath "${1:-tools/start-example.txt}")
exec mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dbrivotor.script="$script" ${FOLLOW:+-Dbrivotor.follow=true}
