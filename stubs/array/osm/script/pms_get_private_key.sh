#!/bin/sh
# Stands in for the storage array's key script: copies the controllers' login key (user ibc_os_hs) to $1.
KEY=/OSM/standin/keys/id_rsa
[ -n "$1" ] || { echo "usage: $0 DEST" >&2; exit 2; }
[ -f "$KEY" ] || { echo "no key: is the array stand-in running?" >&2; exit 1; }
mkdir -p "$(dirname "$1")" && cp "$KEY" "$1" && chmod 600 "$1"
