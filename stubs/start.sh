#!/usr/bin/env bash
# Starts the launcher here against the stand-ins of stubs/ (see README), in the current folder: builds the jar when
# missing, builds and serves the stand-in client (HTTP on 127.0.0.1:$PORT, default 8080) and the Java 8 release host
# (HTTPS on 127.0.0.1:443), and stops them when the launcher exits. Unless NO_JAVA_LINK=1, runtime/jre/bin/java.exe
# becomes a link to this machine's java, standing in for the embedded Windows runtime.
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
port=${PORT:-8080}
work=$repo/target/stubs
[ -f "$repo/target/launcher.jar" ] || mvn -q -B -f "$repo/pom.xml" -DskipTests package
rm -rf "$work" && mkdir -p "$work"
javac -d "$work/classes" $(find "$repo/stubs" -name '*.java')

keytool -genkeypair -keyalg RSA -alias github -dname CN=github.com -ext san=dns:github.com -validity 30 \
    -keystore "$work/server.p12" -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias github -keystore "$work/server.p12" -storepass changeit -file "$work/github.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias github -file "$work/github.crt" -storetype JKS \
    -keystore "$work/trust.jks" -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 github.com localhost" > "$work/hosts"

java -cp "$work/classes:$repo/target/launcher.jar" server.StubServers "$work" "$port" "$work/server.p12" changeit &
servers=$!
trap 'kill $servers' EXIT

grep -q '^server.url=' launcher.config 2>/dev/null || echo "server.url=http://127.0.0.1:$port/minecraft" >> launcher.config
if [ "${NO_JAVA_LINK:-}" != 1 ]; then
    mkdir -p runtime/jre/bin
    ln -sfn "$(readlink -f "$(command -v java)")" runtime/jre/bin/java.exe
fi
java -Djdk.net.hosts.file="$work/hosts" -Djavax.net.ssl.trustStore="$work/trust.jks" -jar "$repo/target/launcher.jar"
