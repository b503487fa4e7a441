#!/usr/bin/env bash
# Makes the stand-in server's self-signed key (server.p12) and a trust store holding its certificate
# (trust.p12) in the folder given (default target/stub-keys), only if they are missing.
# Both are PKCS12 with the password below, which StubServer and surefire's argLine also use.
set -euo pipefail
dir=${1:-target/stub-keys}
pw=wisdomstub
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pw"
keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storepass "$pw" -file "$dir/server.crt"
keytool -importcert -noprompt -alias stub -file "$dir/server.crt" -storetype PKCS12 \
  -keystore "$dir/trust.p12" -storepass "$pw"
