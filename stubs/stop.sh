#!/usr/bin/env bash
# Stops the stand-ins that start.sh started (by the pids in stubs/run/).
cd "$(dirname "$0")"
for name in standins greenmail; do
  [ -s "run/$name.pid" ] || continue
  pid=$(cat "run/$name.pid")
  kill "$pid" 2>/dev/null
  for _ in $(seq 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
  rm -f "run/$name.pid"
done
