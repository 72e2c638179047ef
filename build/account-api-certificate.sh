#!/usr/bin/env bash
# The account API stand-in's TLS key for accounts.example (stubs/account-api), a trust store that
# holds only its certificate, and a hosts file that names this machine accounts.example: the test
# run's JVM reads the last two (pom.xml, surefire), so the app's HTTPS client reaches the stand-in.
set -euo pipefail
out="$1/account-api"
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
printf '127.0.0.1 localhost accounts.example\n' > "$out/hosts"
keytool -genkeypair -keystore "$out/keystore.p12" -storetype PKCS12 -storepass standin \
  -alias accounts.example -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname CN=accounts.example -ext SAN=dns:accounts.example
keytool -exportcert -keystore "$out/keystore.p12" -storepass standin -alias accounts.example \
  -file "$out/accounts.example.cer"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass standin \
  -alias accounts.example -file "$out/accounts.example.cer"
