#!/usr/bin/env bash
# Installs (first run) and starts, on loopback, every host the tests and a local try of the agent use.
# Usage: bash bin/hosts.sh [host ...]   (no argument: all of them). Logs and data go to $HOSTS_DIR.
# Each host has its own function below; ports are fixed here and named in README.md.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
HOSTS_DIR=${HOSTS_DIR:-/tmp/i2dto-hosts}
mkdir -p "$HOSTS_DIR"

apt_install() {
    local missing=()
    for p in "$@"; do dpkg -s "$p" >/dev/null 2>&1 || missing+=("$p"); done
    if [ ${#missing[@]} -gt 0 ]; then
        [ -f "$HOSTS_DIR/.apt-updated" ] || { apt-get update -qq; touch "$HOSTS_DIR/.apt-updated"; }
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
    fi
}

npm_install() {
    [ -d "$HOSTS_DIR/node_modules/$1" ] || (cd "$HOSTS_DIR" && npm install --silent --no-audit --no-fund "$@" >/dev/null)
}

wait_port() {
    for _ in $(seq 1 120); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 0.5
    done
    echo "host on port $1 did not start" >&2
    return 1
}

# --- S3: s3rver on 127.0.0.1:4568 ---
host_s3() {
    :
}

# --- Azure Blob: azurite on 127.0.0.1:10000 ---
host_azurite() {
    :
}

# --- Swift: Debian's swift servers, proxy on 127.0.0.1:8080; Keystone stand-in (stubs/) on 127.0.0.1:5000 ---
host_swift() {
    :
}

# --- OBS, OSS, COS, BOS, Azure File stand-in (stubs/) on 127.0.0.1:9100-9109 ---
host_objstore() {
    :
}

# --- etcd on 127.0.0.1:2379 ---
host_etcd() {
    :
}

# --- MariaDB on 127.0.0.1:3306 ---
host_mariadb() {
    :
}

# --- ClickHouse on 127.0.0.1:8123 (HTTP) ---
host_clickhouse() {
    :
}

# --- Search service stand-in (stubs/) on 127.0.0.1:9200 ---
host_search() {
    :
}

# --- Control-centre stand-in (stubs/) on 127.0.0.1:58086 ---
host_cc() {
    :
}

# --- zfs stand-in (stubs/zfs) on PATH ---
host_zfs() {
    :
}

ALL="s3 azurite swift objstore etcd mariadb clickhouse search cc zfs"
for h in ${@:-$ALL}; do "host_$h"; done
