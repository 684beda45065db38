#!/usr/bin/env bash
# Starts the firmware under MicroEmulator, headless, with the run folder run/ as the device's world.
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/run"
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null
mkdir -p "$RUN/.microemulator/filesystem/A:" "$RUN/module"
exec java -Duser.home="$RUN" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Headless com.dornelia.config.Main "$@"
