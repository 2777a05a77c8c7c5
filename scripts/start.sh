#!/usr/bin/env bash
# Starts the stand-in playlist server from stubs/, then the app under Robolectric from its launcher
# (src/test/java/example/StartExample.java), which prints what the dashboard shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PLAYLIST_PORT:-8080}
java stubs/PlaylistServer.java "$port" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartExample -Dplaylist.port="$port" -Dsurefire.failIfNoSpecifiedTests=false
