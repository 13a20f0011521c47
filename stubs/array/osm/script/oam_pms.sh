#!/bin/sh
# Stands in for the storage array's OS maintenance script: "clear" drops the page cache (here: sync only).
case "$1" in
    clear) sync && echo "memory cache cleared" ;;
    *) echo "usage: $0 clear" >&2; exit 2 ;;
esac
