#!/bin/sh
# Stands in for the storage array's PMS LUN script (create, format, mount, mountDiskWithFsck, umount, query).
# The inner LUN /dev/<blk> is the directory /OSM/standin/lun/<blk>; mounting links it at the PMS data directory.
# Usage: pmslun.sh OPERATION /dev/BLOCK [SECTORS]   (SECTORS, the sectors to test-read on mount, is ignored)
LUN_ROOT=/OSM/standin/lun
MNT=/OSM/data/omm/pms/data
op=$1
blk=${2#/dev/}
case "$blk" in
    "" | *[!A-Za-z0-9_-]*) echo "Error: bad block device '$2'"; exit 1 ;;
esac
dev=$LUN_ROOT/$blk
mounted() { [ -L "$MNT" ] && [ "$(readlink "$MNT")" = "$dev" ]; }

case "$op" in
    create)
        mkdir -p "$dev" && echo "/dev/$blk created" ;;
    format)
        [ -d "$dev" ] || { echo "Error: /dev/$blk does not exist"; exit 1; }
        mounted && { echo "Error: /dev/$blk is mounted on $MNT"; exit 1; }
        find "$dev" -mindepth 1 -delete && touch "$dev/.formatted" && echo "/dev/$blk formatted" ;;
    mount | mountDiskWithFsck)
        [ -f "$dev/.formatted" ] || { echo "Error: no file system on /dev/$blk"; exit 1; }
        mounted && { echo "/dev/$blk already mounted on $MNT"; exit 0; }
        mkdir -p "$(dirname "$MNT")"
        if [ -L "$MNT" ]; then
            rm -f "$MNT"
        elif [ -d "$MNT" ]; then
            # files written into the bare mount point are kept on the LUN
            cp -a "$MNT/." "$dev/" && rm -rf "$MNT" || { echo "Error: cannot mount on $MNT"; exit 1; }
        fi
        ln -s "$dev" "$MNT" && echo "/dev/$blk mounted on $MNT" ;;
    umount)
        if mounted; then rm -f "$MNT" && mkdir -p "$MNT"; fi
        echo "/dev/$blk unmounted" ;;
    query)
        if mounted; then echo "/dev/$blk mounted on $MNT"; else echo "/dev/$blk not mounted"; fi ;;
    *)
        echo "usage: $0 create|format|mount|mountDiskWithFsck|umount|query /dev/BLOCK [SECTORS]" >&2
        exit 2 ;;
esac
