#!/usr/bin/env bash
# Starts the stand-ins for runs and tests: MWS (HTTPS 127.0.0.1:443) and the app's back end (HTTPS 127.0.0.1:8089)
# from standins.py, and GreenMail (SMTP 3025, IMAP 3143). Idempotent; state, logs and pids go to stubs/run/.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
RUN="$PWD/run"
NAMES="mws.amazonservices.com mws-eu.amazonservices.com mws.amazonservices.ca mws.amazonservices.com.mx mws.amazonservices.jp
       mws.amazonservices.in mws.amazonservices.com.cn mws.amazonservices.com.au localhost"
GREENMAIL=run/greenmail-standalone-2.1.5.jar

if [ ! -s run/mws.crt ] || [ ! -s run/mws.key ]; then
  san=$(printf 'DNS:%s,' $NAMES)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=mws.amazonservices.com \
    -addext "subjectAltName=${san%,}" -keyout run/mws.key -out run/mws.crt 2>run/openssl.log
  rm -f run/truststore.p12
fi
if [ ! -s run/truststore.p12 ]; then
  keytool -importcert -noprompt -storetype PKCS12 -storepass changeit -alias mws-standin \
    -file run/mws.crt -keystore run/truststore.p12 >run/keytool.log 2>&1
fi
if [ ! -s "$GREENMAIL" ]; then
  (cd /tmp && mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.5 -DoutputDirectory="$RUN") \
    >run/mvn.log 2>&1 || { cat run/mvn.log >&2; exit 1; }
fi

running() { [ -s "run/$1.pid" ] && kill -0 "$(cat "run/$1.pid")" 2>/dev/null; }
if ! running standins; then
  nohup python3 standins.py >>run/standins.log 2>&1 &
  echo $! >run/standins.pid
fi
if ! running greenmail; then
  nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.auth.disabled -jar "$GREENMAIL" >>run/greenmail.log 2>&1 &
  echo $! >run/greenmail.pid
fi

for port in 443 8089 3025 3143; do
  for _ in $(seq 120); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then continue 2; fi
    sleep 0.25
  done
  echo "start.sh: nothing accepts connections on 127.0.0.1:$port after 30 s; see stubs/run/*.log" >&2
  tail -n 20 run/standins.log run/greenmail.log >&2
  exit 1
done
for name in standins greenmail; do
  running "$name" || { echo "start.sh: $name exited (is a port taken?); see stubs/run/$name.log" >&2; tail -n 20 "run/$name.log" >&2; exit 1; }
done
echo "stand-ins up: MWS https://127.0.0.1:443, back end https://127.0.0.1:8089, SMTP 3025, IMAP 3143"
