#!/usr/bin/env bash
# Starts the firmware under MicroEmulator, headless, with the run folder run/ as the device's world.
# Settings (environment): RUN_DIR (default ./run), BUILD_DIR (default ./target), USB0_PORT (the localhost TCP port
# where the USB configurator port listens, default 7100), DEVICE_TYPE (the brick's device type: picks the emulated
# boards and bus slaves on I2C, COM1 and COM0), COM0 (what sits on COM0: ModbusSlave, FatekSlave, ProxyMcu, EspBridge or
# tcp:<port> for a person), JAVA_OPTS (more -D settings).
set -euo pipefail
cd "$(dirname "$0")"
RUN="${RUN_DIR:-$PWD/run}"
BUILD="${BUILD_DIR:-$PWD/target}"
mvn -B -q -DskipTests -Dbuild.dir="$BUILD" package
mvn -B -q -Dbuild.dir="$BUILD" dependency:build-classpath -Dmdep.outputFile="$BUILD/classpath.txt" >/dev/null
mkdir -p "$RUN/.microemulator/filesystem/A:" "$RUN/module/sms-in" "$RUN/module/gpio"
PEERS=""
case "${DEVICE_TYPE:-1}" in
    1|2|3|4|5|7) ;;
    10|11|14|17|18|22) PEERS="-Di2c.58=Controller" ;;
    15|16) PEERS="-Di2c.58=IoBoard" ;;
    19|20|21) PEERS="-Dcomm.COM1=CommandSessionBoard" ;;
    *) PEERS="-Dcomm.COM1=SerialLinkBoard" ;;
esac
[ -n "${COM0:-}" ] && PEERS="$PEERS -Dcomm.COM0=$COM0"
# Java 17 would generate reflection accessors that MicroEmulator's MIDlet class loader cannot load.
exec java -Dsun.reflect.inflationThreshold=2147483647 $PEERS ${JAVA_OPTS:-} -Duser.home="$RUN" -Dmodule.dir="$RUN/module" \
    -Dmicroedition.commports=USB0,COM0,COM1 -Dcomm.USB0="tcp:${USB0_PORT:-7100}" \
    -cp "$BUILD/classes:$(cat "$BUILD/classpath.txt")" \
    org.microemu.app.Headless --quit com.dornelia.config.Main "$@"
