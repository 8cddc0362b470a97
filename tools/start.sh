#!/bin/bash
# Starts the app under Robolectric, the Android host here (cx.vkm.app.StartApp), and hands it the
# plugin calls typed on standard input.
set -e
cd "$(dirname "$0")/.."
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-*)
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore cx.vkm.app.StartApp
