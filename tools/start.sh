#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric against the stub server (src/test/.../AppHost.kt),
# driven by a script of user actions (default tools/start-example.txt). Prints the texts on screen
# after each step; screenshots go to target/screens/. FOLLOW=1 keeps it running for lines appended
# to the script until "quit". SLOW=<ms> makes the stub server answer that much later, so a shot
# shows a screen while it loads.
set -euo pipefail
cd "$(dirname "$0")/.."
script=$(realpath "${1:-tools/start-example.txt}")
if [ -n "${SLOW:-}" ]; then
  mkdir -p stubs/server/.run && echo "$SLOW" > stubs/server/.run/slow
  trap 'rm -f stubs/server/.run/slow' EXIT
fi
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dbrivotor.script="$script" ${FOLLOW:+-Dbrivotor.follow=true}
