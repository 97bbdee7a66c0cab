#!/usr/bin/env bash
# Starts the stub server (stubs/StubServer.java), then the app under Robolectric through its launcher intent.
set -eu
cd "$(dirname "$0")"
PORT="${PORT:-8765}"
BASE="http://127.0.0.1:$PORT"
java stubs/StubServer.java "$PORT" &
STUB=$!
trap 'kill $STUB' EXIT
sleep 3
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkeywordwatcher.serverBase="$BASE/jc/svc/api/" \
  -Dkeywordwatcher.statsUrl="$BASE/jc/api/client/report" \
  -Dkeywordwatcher.updateUrl="$BASE/jc/update/version.json"
