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

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_port() {
    for _ in $(seq 1 120); do
        port_open "$1" && return 0
        sleep 0.5
    done
    echo "host on port $1 did not start" >&2
    return 1
}

# --- S3: s3rver on 127.0.0.1:4568 ---
host_s3() {
    # s3rver over TLS (self-signed): over plain http the SDK's V4 signer sends aws-chunked bodies,
    # which s3rver stores undecoded. Operators use endpoint https://127.0.0.1:4568 with sslVerify
    # "false", ak/sk S3RVER/S3RVER; bucket bkt1 is made at start.
    port_open 4568 && return 0
    npm_install s3rver
    command -v openssl >/dev/null || apt_install openssl
    mkdir -p "$HOSTS_DIR/s3/data"
    [ -f "$HOSTS_DIR/s3/cert.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
        -keyout "$HOSTS_DIR/s3/key.pem" -out "$HOSTS_DIR/s3/cert.pem" >/dev/null 2>&1
    setsid nohup "$HOSTS_DIR/node_modules/.bin/s3rver" -d "$HOSTS_DIR/s3/data" -a 127.0.0.1 -p 4568 --silent \
        --key "$HOSTS_DIR/s3/key.pem" --cert "$HOSTS_DIR/s3/cert.pem" --configure-bucket bkt1 \
        >"$HOSTS_DIR/s3.log" 2>&1 </dev/null &
    wait_port 4568
}

# --- Azure Blob: azurite on 127.0.0.1:10000 ---
host_azurite() {
    # azurite's blob service; account devstoreaccount1 with azurite's well-known key. The SDK
    # addresses http://devstoreaccount1.blob.localhost:10000 (endpoint localhost:10000): tests map
    # that name through -Djdk.net.hosts.file=src/test/resources/test-hosts (surefire argLine).
    port_open 10000 && return 0
    npm_install azurite
    mkdir -p "$HOSTS_DIR/azurite"
    setsid nohup "$HOSTS_DIR/node_modules/.bin/azurite-blob" --location "$HOSTS_DIR/azurite" \
        --blobHost 127.0.0.1 --blobPort 10000 --silent >"$HOSTS_DIR/azurite.log" 2>&1 </dev/null &
    wait_port 10000
}

# --- Swift: Debian's swift servers, proxy on 127.0.0.1:8080; Keystone stand-in (stubs/) on 127.0.0.1:5000 ---
host_swift() {
    # Proxy without an auth middleware (account autocreate) in front of account 6202, container 6201
    # and object 6200 servers; rings and storage under $HOSTS_DIR/swift. stubs/keystone.py hands out
    # http://127.0.0.1:8080/v1/AUTH_<user>. Operators use endpoint http://127.0.0.1:5000/v3/auth/tokens;
    # container bkt1 of user "tester" is made at start.
    port_open 8080 && port_open 5000 && return 0
    apt_install swift swift-proxy swift-account swift-container swift-object curl
    local d="$HOSTS_DIR/swift" s port
    mkdir -p "$d/node/d1" "$d/run"
    if [ ! -f "$d/object.ring.gz" ]; then
        for s in object:6200 container:6201 account:6202; do
            (cd "$d" && swift-ring-builder "${s%%:*}.builder" create 8 1 1 >/dev/null &&
                swift-ring-builder "${s%%:*}.builder" add "r1z1-127.0.0.1:${s##*:}/d1" 100 >/dev/null &&
                swift-ring-builder "${s%%:*}.builder" rebalance >/dev/null)
        done
    fi
    for s in object:6200 container:6201 account:6202; do
        port=${s##*:}; s=${s%%:*}
        printf '[DEFAULT]\nbind_ip = 127.0.0.1\nbind_port = %s\nswift_dir = %s\ndevices = %s/node\nmount_check = false\nworkers = 0\nuser = %s\nlog_name = %s\n[pipeline:main]\npipeline = %s-server\n[app:%s-server]\nuse = egg:swift#%s\n[%s-replicator]\n[%s-auditor]\n[%s-updater]\n' \
            "$port" "$d" "$d" "$(id -un)" "$s" "$s" "$s" "$s" "$s" "$s" "$s" >"$d/$s-server.conf"
        port_open "$port" ||
            setsid nohup "swift-$s-server" "$d/$s-server.conf" >"$d/$s.log" 2>&1 </dev/null &
    done
    printf '[DEFAULT]\nbind_ip = 127.0.0.1\nbind_port = 8080\nswift_dir = %s\nworkers = 0\nuser = %s\n[pipeline:main]\npipeline = catch_errors gatekeeper proxy-logging listing_formats copy slo dlo proxy-logging proxy-server\n[app:proxy-server]\nuse = egg:swift#proxy\naccount_autocreate = true\n[filter:catch_errors]\nuse = egg:swift#catch_errors\n[filter:gatekeeper]\nuse = egg:swift#gatekeeper\n[filter:proxy-logging]\nuse = egg:swift#proxy_logging\n[filter:listing_formats]\nuse = egg:swift#listing_formats\n[filter:copy]\nuse = egg:swift#copy\n[filter:slo]\nuse = egg:swift#slo\n[filter:dlo]\nuse = egg:swift#dlo\n' \
        "$d" "$(id -un)" >"$d/proxy-server.conf"
    port_open 8080 ||
        setsid nohup swift-proxy-server "$d/proxy-server.conf" >"$d/proxy.log" 2>&1 </dev/null &
    port_open 5000 ||
        setsid nohup python3 "$ROOT/stubs/keystone.py" 5000 http://127.0.0.1:8080/v1 >"$d/keystone.log" 2>&1 </dev/null &
    for port in 6200 6201 6202 8080 5000; do wait_port "$port"; done
    for _ in $(seq 1 20); do
        curl -sf -X PUT -o /dev/null http://127.0.0.1:8080/v1/AUTH_tester/bkt1 && return 0
        sleep 0.5
    done
    echo "swift: container bkt1 could not be made" >&2
    return 1
}

# --- OBS, OSS, COS, BOS, Azure File stand-in (stubs/) on 127.0.0.1:9100-9109 ---
host_objstore() {
    # stubs/objstore.py: OBS 9100, OSS 9101, COS 9102 (virtual host: bucket.localhost), BOS 9103,
    # Azure Files 9104 (devstoreaccount1.file.localhost); bucket/share bkt1 exists at start; in memory.
    port_open 9104 && return 0
    mkdir -p "$HOSTS_DIR/objstore"
    setsid nohup python3 "$ROOT/stubs/objstore.py" 9100 >"$HOSTS_DIR/objstore/objstore.log" 2>&1 </dev/null &
    wait_port 9104
}

# --- etcd on 127.0.0.1:2379 ---
host_etcd() {
    port_open 2379 && return 0
    apt_install etcd-server
    mkdir -p "$HOSTS_DIR/etcd"
    setsid nohup etcd --name i2dto-test --data-dir "$HOSTS_DIR/etcd/data" \
        --listen-client-urls http://127.0.0.1:2379 --advertise-client-urls http://127.0.0.1:2379 \
        --listen-peer-urls http://127.0.0.1:2380 --initial-advertise-peer-urls http://127.0.0.1:2380 \
        --initial-cluster i2dto-test=http://127.0.0.1:2380 \
        >"$HOSTS_DIR/etcd/etcd.log" 2>&1 </dev/null &
    wait_port 2379
}

# --- MariaDB on 127.0.0.1:3306 ---
host_mariadb() {
    port_open 3306 && return 0
    apt_install mariadb-server
    local d="$HOSTS_DIR/mariadb"
    mkdir -p "$d"
    [ -d "$d/data/mysql" ] || mariadb-install-db --user="$(id -un)" --datadir="$d/data" >"$d/install.log" 2>&1
    setsid nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$d/data" --bind-address=127.0.0.1 --port=3306 \
        --socket="$d/mysqld.sock" --pid-file="$d/mysqld.pid" --log-error="$d/error.log" >/dev/null 2>&1 </dev/null &
    wait_port 3306
    # Test account (README): i2dto / i2dto-test, database i2dto_test.
    mariadb --no-defaults --socket="$d/mysqld.sock" -uroot -e "CREATE USER IF NOT EXISTS 'i2dto'@'127.0.0.1' IDENTIFIED BY 'i2dto-test';
        CREATE USER IF NOT EXISTS 'i2dto'@'localhost' IDENTIFIED BY 'i2dto-test';
        GRANT ALL ON *.* TO 'i2dto'@'127.0.0.1'; GRANT ALL ON *.* TO 'i2dto'@'localhost';"
}

# --- ClickHouse on 127.0.0.1:8123 (HTTP) ---
host_clickhouse() {
    port_open 8123 && return 0
    apt_install clickhouse-server
    local d="$HOSTS_DIR/clickhouse"
    mkdir -p "$d/data" "$d/log"
    # Debian's config with paths under $HOSTS_DIR, loopback IPv4 only, and the native/interserver ports moved aside.
    sed -e "s#/var/lib/clickhouse/#$d/data/#g" -e "s#/var/log/clickhouse-server/#$d/log/#g" \
        -e 's#<tcp_port>9000</tcp_port>#<tcp_port>19000</tcp_port>#' \
        -e 's#<interserver_http_port>9009</interserver_http_port>#<interserver_http_port>19009</interserver_http_port>#' \
        -e '/<listen_host>::1<\/listen_host>/d' /etc/clickhouse-server/config.xml >"$d/config.xml"
    cp /etc/clickhouse-server/users.xml "$d/users.xml"
    (cd "$d" && setsid nohup clickhouse-server --config-file="$d/config.xml" >"$d/log/stdout.log" 2>&1 </dev/null &)
    wait_port 8123
}

# --- Search service stand-in (stubs/) on 127.0.0.1:9200 ---
host_search() {
    port_open 9200 && return 0
    mkdir -p "$HOSTS_DIR/search"
    nohup setsid python3 "$ROOT/stubs/search_stub.py" 9200 >"$HOSTS_DIR/search/search.log" 2>&1 </dev/null &
    wait_port 9200
}

# --- Control-centre stand-in (stubs/) on 127.0.0.1:58086 ---
host_cc() {
    port_open 58086 && return 0
    local d="$HOSTS_DIR/cc"
    mkdir -p "$d"
    command -v openssl >/dev/null || apt_install openssl
    if [ ! -f "$d/cc-trust.p12" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj /CN=127.0.0.1 \
            -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
        keytool -importcert -noprompt -alias cc -file "$d/cert.pem" -keystore "$d/cc-trust.p12" \
            -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    nohup setsid python3 "$ROOT/stubs/cc_stub.py" 58086 "$d/cert.pem" "$d/key.pem" >"$d/cc.log" 2>&1 </dev/null &
    wait_port 58086
}

# --- FTP: Debian's pyftpdlib on 127.0.0.1:2021 ---
host_ftp() {
    # user i2dto / i2dto-test, its folder $HOSTS_DIR/ftp/home (read only over FTP): a v1 rule's ftp source.
    # Debian's module is run by Debian's python3, whatever python3 comes first on PATH.
    port_open 2021 && return 0
    apt_install python3-pyftpdlib
    mkdir -p "$HOSTS_DIR/ftp/home"
    setsid nohup /usr/bin/python3 -m pyftpdlib -i 127.0.0.1 -p 2021 -u i2dto -P i2dto-test -d "$HOSTS_DIR/ftp/home" \
        >"$HOSTS_DIR/ftp/ftp.log" 2>&1 </dev/null &
    wait_port 2021
}

# --- zfs stand-in (stubs/zfs) on PATH ---
host_zfs() {
    # links the stand-in into /usr/local/bin (on PATH for mvn/surefire); a real zfs is left alone
    local have; have=$(command -v zfs || true)
    if [ -z "$have" ] || [ "$(readlink -f "$have")" = "$ROOT/stubs/zfs" ]; then
        ln -sfn "$ROOT/stubs/zfs" /usr/local/bin/zfs
    fi
    mkdir -p "${ZFS_STUB_ROOT:-$HOSTS_DIR/zfs}"
}

ALL="s3 azurite swift objstore etcd mariadb clickhouse search cc ftp zfs"
for h in ${@:-$ALL}; do "host_$h"; done
