#!/usr/bin/env bash
# Stand-in for the web host of the app's http tracks, m3u lists and live stream status page:
# serves the files under stubs/host/ as they are on 127.0.0.1:48231 (python3 -m http.server)
# while the command given runs, e.g. the start:
#   bash stubs/host.sh mvn -B -q test -Dtest=AppStartTest
cd "$(dirname "$0")/.." || exit 1
python3 -m http.server 48231 --bind 127.0.0.1 --directory stubs/host >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/48231) 2>/dev/null && break; sleep 0.2; done
"$@"
