#!/bin/sh
# Packs history day folders for the toolkit download:
#   pms_files.sh <archive name> "<day dir> ..." [history dir]
# The history dir must be the service's pms.download.path (PMS_DOWNLOAD_PATH sets both).
name=$1
dirs=$2
cd "${3:-${PMS_DOWNLOAD_PATH:-/OSM/data/omm/pms/data/historyFile}}" || exit 1
# $dirs is split into folder names on purpose.
tar -czf "$name.tmp" $dirs && mv -f "$name.tmp" "$name" || { rm -f "$name.tmp"; exit 1; }
