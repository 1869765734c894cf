#!/usr/bin/env bash
# Stands in for the outside hosts' public certificates: makes, in OUTDIR, the CA that the stand-in
# server (stubs/server/server.py, STUB_CA_DIR=OUTDIR) signs its per-host certificates with
# (ca.key, ca.pem), and trust.p12, a PKCS12 trust store holding that CA (password changeit) for
# -Djavax.net.ssl.trustStore. Keeps an existing CA, so that certificates made from it stay valid.
set -euo pipefail
out=${1:?usage: certs.sh OUTDIR}
mkdir -p "$out"
if [ ! -s "$out/ca.pem" ] || [ ! -s "$out/ca.key" ]; then
  rm -rf "$out/hosts" "$out/trust.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$out/ca.key" -out "$out/ca.pem" -days 3650 \
    -subj "/CN=Stand-in hosts CA" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
fi
if [ ! -s "$out/trust.p12" ]; then
  keytool -importcert -noprompt -alias stand-in-ca -file "$out/ca.pem" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
