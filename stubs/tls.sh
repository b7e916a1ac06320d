#!/bin/bash
# Makes the certificate the backend replacement presents for every name in stubs/hosts, and the
# trust store the app's JVM is given. Usage: stubs/tls.sh <output folder>
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../target/stubs-tls}
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$here/hosts" ] && exit 0
san=$(awk '!/^#/ && NF>1 {printf "%sDNS:%s", (n++ ? "," : ""), $2}' "$here/hosts")
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=minenor-stub-ca" \
  -keyout "$out/ca.key" -out "$out/ca.crt" -addext "basicConstraints=critical,CA:TRUE" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=minenor-stub" -keyout "$out/server.key" -out "$out/server.csr" 2>/dev/null
printf "subjectAltName=%s,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n" "$san" > "$out/ext.cnf"
openssl x509 -req -in "$out/server.csr" -CA "$out/ca.crt" -CAkey "$out/ca.key" -CAcreateserial -days 3650 \
  -extfile "$out/ext.cnf" -out "$out/server.crt" 2>/dev/null
rm -f "$out/truststore.p12"
keytool -importcert -noprompt -alias minenor-stub-ca -file "$out/ca.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
