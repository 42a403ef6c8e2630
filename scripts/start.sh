#!/bin/bash
# The start command: builds the app, then runs it under Robolectric (app.valralor.tv.Start), taking
# one line at a time from standard input until it ends. See README.
set -eu
cd "$(dirname "$0")/.."
mkdir -p target
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
  -Dmdep.includeScope=test > target/start-build.log 2>&1 || { cat target/start-build.log >&2; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" app.valralor.tv.Start
