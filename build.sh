#!/usr/bin/env bash
# ./build.sh test : builds the app and runs every test.
# ./build.sh run ["Label,Label"] : builds the app and starts it under Robolectric, tapping the
#   views that show those labels in turn (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
bash android/prepare.sh
case "${1:-test}" in
  test) mvn -B --no-transfer-progress test ;;
  run)
    # The backend stand-in, at the address of the backend_url setting (res/values/backend.xml).
    python3 stubs/server.py 54321 & server=$!
    trap 'kill $server' EXIT
    mvn -B -q test -Dtest=AppLauncher -Dtaps="${2:-}" -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ;;
  *) echo "usage: ./build.sh [test|run]" >&2; exit 2 ;;
esac
