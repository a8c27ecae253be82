#!/bin/bash
# Starts and stops a throwaway MIT KDC on 127.0.0.1 for the tests, CI and the README's example.
# Usage: kdc.sh start|stop   (folder: ${KDC_DIR:-/tmp/krb5-test-kdc}, realm JGSS.TEST)
# start writes krb5.conf, kdc.conf, the database, service.keytab (host/localhost) and alice.ccache
# into the folder, runs krb5kdc on a free port and prints the folder path. Principals:
# alice/alice-pw (no preauth), bob/bob-pw (preauth), host/localhost/host-pw.
set -euo pipefail

DIR="${KDC_DIR:-/tmp/krb5-test-kdc}"
REALM=JGSS.TEST
ENCTYPES="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96"
export KRB5_CONFIG="$DIR/krb5.conf" KRB5_KDC_PROFILE="$DIR/kdc.conf"

die() { echo "kdc.sh: $*" >&2; exit 1; }

stop() {
    [ -f "$DIR/kdc.pid" ] || return 0
    local pid; pid=$(cat "$DIR/kdc.pid")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$DIR/kdc.pid"
}

start() {
    stop
    rm -rf "$DIR" && mkdir -p "$DIR" || die "cannot create $DIR"
    # A port free on 127.0.0.1 for both UDP and TCP.
    PORT=$(python3 -c '
import socket
while True:
    t = socket.socket(); t.bind(("127.0.0.1", 0)); p = t.getsockname()[1]
    try: socket.socket(socket.AF_INET, socket.SOCK_DGRAM).bind(("127.0.0.1", p)); break
    except OSError: t.close()
print(p)') || die "no free port"

    cat > "$DIR/kdc.conf" <<CONF
[kdcdefaults]
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT
    kdc_listen = 127.0.0.1:$PORT
    kdc_tcp_listen = 127.0.0.1:$PORT
[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal
    }
[logging]
    kdc = FILE:$DIR/kdc.log
    admin_server = FILE:$DIR/kadmin.log
CONF
    cat > "$DIR/krb5.conf" <<CONF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false
    default_tkt_enctypes = $ENCTYPES
    default_tgs_enctypes = $ENCTYPES
    permitted_enctypes = $ENCTYPES
[realms]
    $REALM = {
        kdc = 127.0.0.1:$PORT
    }
[domain_realm]
    localhost = $REALM
CONF

    kdb5_util create -s -r "$REALM" -P master-pw >/dev/null || die "kdb5_util create failed"
    for q in "addprinc -pw alice-pw -requires_preauth alice" \
             "addprinc -pw bob-pw +requires_preauth bob" \
             "addprinc -pw host-pw host/localhost" \
             "ktadd -norandkey -k $DIR/service.keytab host/localhost"; do
        # kadmin.local exits 0 even when a query fails: anything on stderr but the policy notice is a failure.
        err=$(kadmin.local -r "$REALM" -q "$q" 2>&1 >/dev/null | grep -v '^No policy specified' || true)
        [ -z "$err" ] || die "kadmin.local failed: $q: $err"
    done

    krb5kdc -n </dev/null >>"$DIR/kdc.log" 2>&1 &
    echo $! > "$DIR/kdc.pid"
    # Wait until the KDC answers: kinit of alice, which also writes her credential cache.
    for _ in $(seq 50); do
        echo alice-pw | kinit -c "$DIR/alice.ccache" alice >/dev/null 2>&1 && { echo "$DIR"; return 0; }
        kill -0 "$(cat "$DIR/kdc.pid")" 2>/dev/null || die "krb5kdc exited, see $DIR/kdc.log"
        sleep 0.2
    done
    stop
    die "KDC did not answer, see $DIR/kdc.log"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) die "usage: kdc.sh start|stop" ;;
esac
