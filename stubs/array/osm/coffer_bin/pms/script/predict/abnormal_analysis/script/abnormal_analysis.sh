#!/bin/sh
# Stands in for the storage array's anomaly analysis: $1 = input JSON file; prints {"isAbnormal":0|1,"list":[...]}
# (host response times above mean + 3 standard deviations in the last 2 hours).
exec java -cp "$(cat /OSM/standin/classpath)" arraystandin.Tools abnormal "$1"
