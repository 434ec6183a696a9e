#!/bin/sh
# Builds and runs the tests offline inside the loopback-only network namespace.
set -e
cd "$(dirname "$0")/.."
build/resolve
exec build/netns mvn -B -o test "$@"
