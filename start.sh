#!/usr/bin/env bash
# Builds, then runs the example that does the React Native host's part
# (src/test/java/com/velvoza/HostExample.kt) on the steps given: `p2p:<command JSON>` or `scan:<text>`.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath)" com.velvoza.HostExample "$@"
