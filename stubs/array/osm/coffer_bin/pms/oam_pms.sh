#!/bin/sh
# Stands in for the storage array's PMS service script: "stop" ends the program (its supervisor in
# stubs/array/start.sh starts it again, as the array's service manager would); "clear" flushes the disk cache.
PIDFILE=/OSM/standin/run/pms.pid
case "$1" in
    stop)
        [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null
        echo "pms stopped" ;;
    clear) sync && echo "disk cache cleared" ;;
    *) echo "usage: $0 stop|clear" >&2; exit 2 ;;
esac
