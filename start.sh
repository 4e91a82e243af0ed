#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-ins of stubs/ on this machine, prints what
# its screen shows and saves it as target/screen-N.png. Arguments are texts to click in turn,
# e.g. ./start.sh Conectar.
set -euo pipefail
cd "$(dirname "$0")"
port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
mkdir -p target
backend=$(port)
python3 stubs/backend.py "$backend" 2>target/backend.log &
pids=$!
radio=$(port)
python3 stubs/radio.py "$radio" 2>target/radio.log &
pids="$pids $!"
trap 'kill $pids 2>/dev/null' EXIT
clicks=$(IFS='|'; echo "$*")
mvn -B -q test -Dtest=ZalranixLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dzalranix.apiBaseUrl=http://127.0.0.1:$backend/api/v1/" "-Dzalranix.clicks=$clicks" \
  "-Dzalranix.radioBrowserServers=http://127.0.0.1:$radio"
