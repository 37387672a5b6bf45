#!/bin/sh
# Builds all modules and runs all their tests. The client's tests open a window and broadcast on
# every interface, so the tests run under Xvfb in a private network namespace where only loopback
# exists (the NAS stand-in answers there on 127.0.0.x).
set -e
cd "$(dirname "$0")"
if ! command -v xvfb-run >/dev/null || ! command -v xauth >/dev/null || ! command -v ip >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth iproute2
fi
mvn -B -DskipTests install
exec unshare -rn sh -c 'ip link set lo up && exec xvfb-run -a mvn -o -B verify'
