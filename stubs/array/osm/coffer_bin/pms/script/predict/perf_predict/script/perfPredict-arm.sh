#!/bin/sh
# Stands in for the storage array's performance forecast: $1 = '{"data":"ms,value----...","predMode":"week|month",...}';
# prints {'success': '0', 'data': [...]}: 7 days every 15 min (week) or 30 days every hour (month), straight-line trend.
exec java -cp "$(cat /OSM/standin/classpath)" arraystandin.Tools perf "$1"
