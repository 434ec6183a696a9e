#!/bin/sh
# Builds and runs the tests: dependencies and plug-ins are resolved first (registries can't be
# reached from inside the loopback-only network namespace), then the tests run offline inside it.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
# surefire asks for its JUnit 4 provider only when a test runs
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec build/netns mvn -B -o test "$@"
