#!/bin/sh
# Stand-in for the shop's backend: compiles it and starts it on http://127.0.0.1:18383/ for the app.
# Usage: sh stubs/server/run.sh [port]      (JAVA_OPTS="-Dstubserver.verbose=1" logs every request path)
set -e
cd "$(dirname "$0")/../.."
out="${TMPDIR:-/tmp}/stubserver-classes"
mkdir -p "$out"
javac -encoding UTF-8 -nowarn -d "$out" stubs/server/stubserver/*.java
exec java $JAVA_OPTS -cp "$out" stubserver.ShopServer "$@"
