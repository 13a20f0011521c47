#!/bin/sh
# Stands in for the storage array's script: prints "PORT MTIME" of the controllers' sshd (Port of /etc/ssh/sshd_config, else 22).
# $1 is the MTIME the caller saw last; the answer is the same either way.
CONF=/etc/ssh/sshd_config
port=$(awk '$1 == "Port" && $2 ~ /^[0-9]+$/ {print $2; exit}' "$CONF" 2>/dev/null)
mtime=$(stat -c %Y "$CONF" 2>/dev/null || echo 0)
echo "${port:-22} $mtime"
