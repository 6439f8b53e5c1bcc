#!/bin/sh
# Starts the stub pack host (nginx, see nginx.conf) under target/stub-host if it is not running:
# a self-signed certificate for both host names and a PKCS12 trust store for the app's JVM.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir="$here/../../target/stub-host"
mkdir -p "$dir/www" "$dir/logs"
cd "$dir"
if [ ! -f cert.pem ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout key.pem -out cert.pem \
        -subj "/CN=video.modpack-host.example" \
        -addext "subjectAltName=DNS:video.modpack-host.example,DNS:cdn.modrinth.com" 2>/dev/null
    rm -f truststore.p12
fi
[ -f truststore.p12 ] || keytool -importcert -noprompt -alias stub-host -file cert.pem \
    -keystore truststore.p12 -storetype PKCS12 -storepass astrolito >/dev/null
if [ -f nginx.pid ] && kill -0 "$(cat nginx.pid)" 2>/dev/null; then exit 0; fi
# a stub of this checkout whose folder was cleaned away still holds the port
pkill -f "nginx -p $dir/" 2>/dev/null && sleep 1
cp "$here/nginx.conf" nginx.conf
nginx -p "$dir/" -c "$dir/nginx.conf"
