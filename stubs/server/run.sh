#!/usr/bin/env bash
# Starts the local stub backend (server.js) unless it already answers. Safe to run again.
# Makes, once, in .run/: a self-signed certificate for chatapp.example, app.example and
# realtime.example, a Java trust store holding it (password changeit) and a hosts file mapping the
# three names to 127.0.0.1. The server listens on 127.0.0.1:443 and :3001, so it needs root.
# Another loopback address (STUB_ADDR, or .run/addr) lets several checkouts run their own server.
# "run.sh restart" stops this checkout's server first, to load changed code.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p .run
addr=${STUB_ADDR:-$(cat .run/addr 2>/dev/null || echo 127.0.0.1)}

if [ ! -f .run/cert.pem ] || [ ! -f .run/key.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chatapp.example \
    -addext "subjectAltName=DNS:chatapp.example,DNS:app.example,DNS:realtime.example" \
    -keyout .run/key.pem -out .run/cert.pem 2>/dev/null
  rm -f .run/truststore.jks
fi
if [ ! -f .run/truststore.jks ]; then
  keytool -importcert -noprompt -alias brivotor-stub -file .run/cert.pem \
    -keystore .run/truststore.jks -storepass changeit >/dev/null 2>&1
fi
printf "$addr %s\n" chatapp.example app.example realtime.example > .run/hosts

[ -d node_modules ] || npm ci --no-audit --no-fund

up() { curl -sk --max-time 2 "https://$addr/api/ping.php" | grep -q '"success":true'; }
if [ "${1:-}" = restart ] && [ -f .run/server.pid ]; then
  kill "$(cat .run/server.pid)" 2>/dev/null || true
  while up; do sleep 0.2; done
fi
if ! up; then
  STUB_ADDR=$addr nohup setsid node server.js > .run/server.log 2>&1 < /dev/null &
  echo $! > .run/server.pid
  for _ in $(seq 30); do
    up && break
    sleep 0.5
  done
  if ! up; then
    echo "The stub server did not start; see the end of $PWD/.run/server.log:" >&2
    tail -n 20 .run/server.log >&2
    exit 1
  fi
fi
echo "$PWD/.run/server.log"
