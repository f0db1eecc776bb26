#!/usr/bin/env bash
# Starts the stand-in back-office server (stubs/server) on a data folder, as api.example on
# 127.0.0.1:443 (needs root for the port). Usage: stubs/start-server.sh [DATA_FOLDER] [LOG_FOLDER]
cd "$(dirname "$0")/.."
exec java -Djavax.net.ssl.trustStore=target/stand-in/truststore.p12 \
  stubs/server/standin/StandInServer.java "${1:-stubs/api-data}" "${2:-target/stand-in}"
