#!/usr/bin/env bash
# Part of the Kick stand-in: a self-signed certificate for the host names it answers, a trust store holding it
# and a hosts file that sends those names to this machine. The app's JVM reads the last two through
# -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file, so its https://kick.com calls stay as written.
set -euo pipefail
out=$1
names=(kick.com web.kick.com media.kick.com)
mkdir -p "$out"
[ -s "$out/truststore.p12" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=kick.com -keyout "$out/key.pem" -out "$out/cert.pem" \
  -addext "subjectAltName=$(printf 'DNS:%s,' "${names[@]}" | sed 's/,$//')" 2>/dev/null
keytool -importcert -noprompt -alias kick -file "$out/cert.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
echo "127.0.0.1 ${names[*]}" > "$out/hosts"
