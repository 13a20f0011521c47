#!/bin/sh
# Stands in for the storage array's capacity forecast: $1 = "yyyy-MM-dd-HH:mm:ss,total,used,free----...";
# prints {'isSuccess': '0', 'data': [used capacity on each of the next 365 days]} (straight-line trend).
exec java -cp "$(cat /OSM/standin/classpath)" arraystandin.Tools capacity "$1"
