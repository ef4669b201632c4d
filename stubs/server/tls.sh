#!/bin/bash
# TLS material for the bank server stand-in: a key pair for www.bank.example that the stand-in
# serves the app settings document with, and a trust store (the JDK's CAs plus that certificate)
# for the JVM that runs the app, as a device trusts the bank's real certificate.
set -e
T=$1
rm -f "$T/bank-tls.p12" "$T/bank-tls.cer" "$T/truststore.p12"
keytool -genkeypair -alias bank -keyalg RSA -keysize 2048 -dname CN=www.bank.example \
  -ext SAN=dns:www.bank.example -validity 3650 -keystore "$T/bank-tls.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -alias bank -keystore "$T/bank-tls.p12" -storepass changeit -file "$T/bank-tls.cer"
cp "$2/lib/security/cacerts" "$T/truststore.p12"
keytool -importcert -noprompt -alias bank -file "$T/bank-tls.cer" -keystore "$T/truststore.p12" -storepass changeit
