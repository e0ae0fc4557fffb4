#!/usr/bin/env bash
# Stand-in for the feed server: makes, in stubs/run/ (not committed), a key and certificate for
# feed-primary.example and feed-mirror.example, a trust store holding it, a hosts file that points both
# names at this machine and a copy of stubs/feed.json for each name; then starts stubs/FeedServer.java
# in the background on 127.0.0.1:443. "stop" ends it. The app's JVM gets the setting from pom.xml.
set -euo pipefail
cd "$(dirname "$0")"
run=$PWD/run; password=pixelnews
if [ -f "$run/pid" ]; then kill "$(cat "$run/pid")" 2>/dev/null || true; rm -f "$run/pid"; sleep 0.5; fi
[ "${1:-start}" = stop ] && exit 0
mkdir -p "$run/feeds"
if [ ! -f "$run/truststore.p12" ]; then
  rm -f "$run/keystore.p12"
  keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 825 -dname CN=feed-primary.example \
    -ext SAN=dns:feed-primary.example,dns:feed-mirror.example -storetype PKCS12 -keystore "$run/keystore.p12" -storepass $password
  keytool -exportcert -alias feed -keystore "$run/keystore.p12" -storepass $password -file "$run/feed.crt"
  keytool -importcert -noprompt -alias feed -file "$run/feed.crt" -storetype PKCS12 -keystore "$run/truststore.p12" -storepass $password
fi
echo "127.0.0.1 feed-primary.example feed-mirror.example" > "$run/hosts"
for host in feed-primary.example feed-mirror.example; do cp feed.json "$run/feeds/$host.json"; done
nohup java FeedServer.java 443 "$run/feeds" "$run/keystore.p12" $password > "$run/server.log" 2>&1 &
echo $! > "$run/pid"
for _ in $(seq 100); do grep -q "feed stand-in" "$run/server.log" && exit 0; sleep 0.2; done
cat "$run/server.log"; exit 1
