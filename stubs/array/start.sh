#!/usr/bin/env bash
# Stands in for the storage array: installs its files under /OSM, starts the array stand-in, waits for its
# ports, then starts the program (profile prod) under a supervisor that starts it again whenever it stops
# (as the array's service manager does after "oam_pms.sh stop").
# Usage: stubs/array/start.sh [install|stop]    Logs: /OSM/standin/log/{array,pms}.log
# Env: BUILD_DIR (default target), STANDIN_TOKEN, STANDIN_RO_TOKEN (AA tokens), MVN_FLAGS (e.g. -o).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
STATE=/OSM/standin
BUILD_DIR=${BUILD_DIR:-target}
RUN=$STATE/run
LOG=$STATE/log

stop() {
    touch "$RUN/stop" 2>/dev/null || true
    for name in supervisor pms array; do
        if [ -f "$RUN/$name.pid" ]; then
            kill "$(cat "$RUN/$name.pid")" 2>/dev/null || true
            rm -f "$RUN/$name.pid"
        fi
    done
}

port_open() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }

wait_port() {
    for _ in $(seq 1 "$3"); do
        port_open "$1" "$2" && return 0
        sleep 1
    done
    echo "timed out waiting for $1:$2" >&2
    return 1
}

# The array's scripts and configuration files ("start.sh install" does only this; the tests use it).
install() {
    cp -r "$HERE/osm/." /OSM/
    find /OSM/script /OSM/coffer_bin/pms -name '*.sh' -exec chmod 755 {} +
    mkdir -p /OSM/data/omm/pms /OSM/coffer_bin/pmsdata/temp
    if [ ! -d "$STATE/lun/sdpms" ]; then
        /OSM/script/pmslun.sh create /dev/sdpms && /OSM/script/pmslun.sh format /dev/sdpms
    fi
}

if [ "${1:-}" = stop ]; then
    stop
    echo "stopped"
    exit 0
fi
[ "$(id -u)" = 0 ] || { echo "run as root (the array's files go under /OSM)" >&2; exit 1; }
if [ "${1:-}" = install ]; then
    install
    exit 0
fi
mkdir -p "$RUN" "$LOG"
stop

# Tools the build and the program call: thrift compiler, sudo, ldb (DB repair), iostat.
need=""
command -v thrift >/dev/null || need="$need thrift-compiler"
command -v sudo >/dev/null || need="$need sudo"
command -v ldb >/dev/null || need="$need rocksdb-tools"
command -v iostat >/dev/null || need="$need sysstat"
if [ -n "$need" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi

# Build the program and the stand-in (one Maven build) and record the runtime classpath.
(cd "$ROOT" && mvn -B -q ${MVN_FLAGS:-} compile -Dbuild.dir="$BUILD_DIR" \
    && mvn -B -q ${MVN_FLAGS:-} dependency:build-classpath -Dbuild.dir="$BUILD_DIR" -Dmdep.includeScope=runtime \
        -Dmdep.outputFile="$STATE/deps.txt")
CP="$ROOT/$BUILD_DIR/classes:$(cat "$STATE/deps.txt")"
echo "$CP" > "$STATE/classpath"

install

rm -f "$RUN/stop"
nohup java -Dlogback.configurationFile="$HERE/logback.xml" -cp "$CP" arraystandin.ArrayStandIn \
    --token="${STANDIN_TOKEN:-standin-admin-token}" --readonly-token="${STANDIN_RO_TOKEN:-standin-readonly-token}" \
    >> "$LOG/array.log" 2>&1 &
echo $! > "$RUN/array.pid"
ssh_port=$(/OSM/script/pms_get_sshd_port.sh 0 | cut -d' ' -f1)
for p in 8777 8198 5555 8081 21500 31600; do wait_port 127.0.0.1 "$p" 60; done
wait_port 127.0.0.2 "$ssh_port" 30
wait_port 127.0.0.3 "$ssh_port" 30
echo "array stand-in up (log $LOG/array.log)"

(
    while [ ! -f "$RUN/stop" ]; do
        (cd "$ROOT" && exec java -cp "$CP" com.huawei.sr.EmbeddedSrApplication --spring.profiles.active=prod \
            --LaunchMode=normal) \
            >> "$LOG/pms.log" 2>&1 &
        echo $! > "$RUN/pms.pid"
        wait $! || true
        [ -f "$RUN/stop" ] || { echo "$(date '+%F %T') program exited, starting it again" >> "$LOG/pms.log"; sleep 3; }
    done
) > /dev/null 2>&1 &
echo $! > "$RUN/supervisor.pid"
if wait_port 127.0.0.1 8080 180; then
    echo "program up on port 8080 (log $LOG/pms.log); stop all with: $0 stop"
else
    echo "program not listening yet; see $LOG/pms.log" >&2
fi
