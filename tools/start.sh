#!/usr/bin/env bash
# The start: builds, then runs the kiosk (MainActivity under Robolectric) against the stand-in servers
# and recorder; stdin lines are scanner input (see stubs/servers/standin/KioskStart.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dfile.encoding=UTF-8 \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" standin.KioskStart
