#!/usr/bin/env bash
# Runs a command against the tracking server stand-in (stubs/server.py): makes a certificate for
# the app's server host names, a hosts file that points them at 127.0.0.1 and a trust store for the
# certificate (all in stubs/work, which the Maven build hands to the test JVM), starts the server
# on 127.0.0.1:443 (root is needed for that port), runs the command, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
work=stubs/work
hosts="alpha-stage.example alpha.example pre.alpha.example pre.beta.example beta.example delta.example
  epsilon.example zeta.example pre.zeta.example eta.example theta.example iota.example"

rm -rf "$work"
mkdir -p "$work"
san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj "/CN=tracking server stand-in" \
  -addext "subjectAltName=${san%,}" -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$work/cert.pem" \
  -keystore "$work/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$work/hosts"

python3 stubs/server.py "$work" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server || exit 1
  sleep 0.2
done
"$@"
