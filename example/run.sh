#!/usr/bin/env bash
# Builds the parts and the example, starts the discovery stand-in (stubs/) on 127.0.0.1 and runs
# the example against it. Usage: run.sh [PROPERTIES [PORT [STAND-IN OPTIONS...]]], by default
# example/discovery.properties on port 8080 over HTTP; options such as --cert, --key and --ca go
# to the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
properties=${1:-example/discovery.properties}
port=${2:-8080}
shift $(($# < 2 ? $# : 2))
mvn -B -q -DskipTests package
python3 stubs/discovery_stub.py "$port" "$@" 2>/dev/null &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 50); do (: > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
java -jar example/target/example.jar "$properties"
