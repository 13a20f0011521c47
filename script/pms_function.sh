#!/bin/sh
# Checks run by PmsLunMonitor from the service's working directory.
#   fscheck          exit 1 when the PMS file system is read-only or unreadable
#   iostat <block>   print a line when the block device's await is high
PMS_DIR=/OSM/data/omm/pms/data
AWAIT_LIMIT_MS=500

fscheck() {
    [ -d "$PMS_DIR" ] || return 0
    mnt=$(df -P "$PMS_DIR" 2>/dev/null | awk 'NR == 2 {print $6}')
    [ -n "$mnt" ] || { echo "fscheck: cannot stat $PMS_DIR" >&2; return 1; }
    opts=$(awk -v m="$mnt" '$2 == m {o = $4} END {print o}' /proc/mounts)
    case ",$opts," in
        *,ro,*) echo "fscheck: $mnt is mounted read-only" >&2; return 1 ;;
    esac
    ls "$PMS_DIR" >/dev/null 2>&1 || { echo "fscheck: cannot read $PMS_DIR" >&2; return 1; }
}

io_check() {
    dev=${1#/dev/}
    [ -n "$dev" ] || { echo "usage: $0 iostat <block>" >&2; return 2; }
    command -v iostat >/dev/null 2>&1 || return 0
    iostat -dxy "$dev" 1 1 2>/dev/null | awk -v d="$dev" -v lim="$AWAIT_LIMIT_MS" '
        /^Device/ { for (i = 1; i <= NF; i++) h[$i] = i; next }
        $1 == d {
            w = 0
            for (k in h) if (k ~ /await$/ && $h[k] + 0 > w) w = $h[k] + 0
            if (w > lim) printf "%s await %.1f ms\n", d, w
        }'
}

case "$1" in
    fscheck) fscheck ;;
    iostat) io_check "$2" ;;
    *) echo "usage: $0 fscheck | iostat <block>" >&2; exit 2 ;;
esac
