#!/usr/bin/env python3
"""Stand-in for the control centre (CC) that the agent calls through com.i2.util.SimpleHttpClient:
HTTPS (TLSv1.2) on 127.0.0.1:58086, every /api/ and /upgrade/ call checked against the client's HMAC-SHA256
signing (headers ACCESS-KEY, timestamp, nonce, Signature, enhanceStr; the "_" random in query or body).

What the agent asks, answered from what the stand-in has been given:
  GET  /api/check/latest_version?plat=P          the release posted for P: {"ret":"200","data":{"downloadUrl":..}}
                                                 or {"ret":"404"} when there is none
  GET  /upgrade/<version>/<file>                 that release's package bytes
  GET  /api/dto/storages?cc_uuid=C&synchost_uuid=H  {"ret":"200","data":{"dto_storages":[...]}} posted for (C, H)
  POST /api/dto/traffic, /api/dto/statistics     recorded, {"ret":"200"}
What a test (the CC's operator) gives it, on the same port, unsigned:
  POST /admin/keys      {"access_key":..,"secret_key":..}   a ctrl key pair the agent was registered with
  POST /admin/release   {"plat":..,"version":..,"file":..,"data":<base64>}
  POST /admin/storages  {"cc_uuid":..,"synchost_uuid":..,"dto_storages":[...]}
  GET  /admin/reports?api=/api/dto/traffic   the bodies received there, oldest first
Usage: cc_stub.py <port> <cert.pem> <key.pem>
"""
import base64
import hashlib
import hmac
import json
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
KEYS = {}        # access key -> secret key
RELEASES = {}    # plat -> {"version", "file", "data"}
STORAGES = {}    # (cc_uuid, synchost_uuid) -> list
REPORTS = {}     # api path -> list of bodies
POST_APIS = ('/api/dto/traffic', '/api/dto/statistics')
MAX_SKEW = 300


def java_str(value):
    """The text Java's String.valueOf gives a fastjson value (as the client puts it in enhanceStr)."""
    if value is None:
        return 'null'
    if isinstance(value, bool):
        return 'true' if value else 'false'
    if isinstance(value, (dict, list)):
        return json.dumps(value, separators=(',', ':'), ensure_ascii=False)
    return str(value)


def hmac_hex(secret, text):
    return hmac.new(secret.encode(), text.encode(), hashlib.sha256).hexdigest()


def query_map(query):
    """The client's own split of the raw query: "k=v" pairs, values not decoded, "k=a=b" keeps "a"."""
    result = {}
    for item in query.split('&'):
        sub = item.split('=')
        while len(sub) > 1 and sub[-1] == '':
            sub.pop()
        result[sub[0]] = '' if len(sub) == 1 else sub[1]
    return result


def signed_ok(handler, method, raw_path, body):
    headers = handler.headers
    secret = KEYS.get(headers.get('ACCESS-KEY', ''))
    stamp, nonce, signature = headers.get('timestamp'), headers.get('nonce'), headers.get('Signature')
    if secret is None or not stamp or not nonce or not signature:
        return False
    if not stamp.isdigit() or abs(time.time() - int(stamp)) > MAX_SKEW:
        return False
    path, _, query = raw_path.partition('?')
    if method == 'GET':
        fields = query_map(query)
        api = path
    else:
        fields = {k: java_str(v) for k, v in body.items()}
        api = raw_path
    api = api[api.index('/api/'):] if '/api/' in api else api[api.index('/upgrade/'):]
    random = fields.get('_', '')
    expected = hmac_hex(secret, '\n'.join([method, api, random, stamp, nonce]))
    if not hmac.compare_digest(expected, signature):
        return False
    if path.startswith('/upgrade/'):
        return True  # package downloads carry the Signature only
    text = '&'.join('%s=%s' % (k, fields[k]) for k in sorted(fields))
    return hmac.compare_digest(hmac_hex(secret, text), headers.get('enhanceStr', ''))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s\n' % (fmt % args))

    def send(self, status, data, ctype='application/json;charset=UTF-8'):
        if not isinstance(data, bytes):
            data = json.dumps(data).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_body(self):
        n = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(n) if n else b''
        return json.loads(raw) if raw.strip() else {}

    def do_GET(self):
        parts = urlsplit(self.path)
        path, params = parts.path, {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        with LOCK:
            if path == '/admin/reports':
                return self.send(200, REPORTS.get(params.get('api', ''), []))
            if not (path.startswith('/api/') or path.startswith('/upgrade/')):
                return self.send(404, {'ret': '404'})
            if not signed_ok(self, 'GET', self.path, None):
                return self.send(401, {'ret': '401', 'msg': 'bad signature'})
            if path == '/api/check/latest_version':
                release = RELEASES.get(params.get('plat', ''))
                if release is None:
                    return self.send(200, {'ret': '404', 'msg': 'no release'})
                url = 'https://%s/upgrade/%s/%s' % (self.headers.get('Host'), release['version'], release['file'])
                return self.send(200, {'ret': '200', 'data': {'downloadUrl': url}})
            if path == '/api/dto/storages':
                key = (params.get('cc_uuid', ''), params.get('synchost_uuid', ''))
                return self.send(200, {'ret': '200', 'data': {'dto_storages': STORAGES.get(key, [])}})
            if path.startswith('/upgrade/'):
                for release in RELEASES.values():
                    if path == '/upgrade/%s/%s' % (release['version'], release['file']):
                        return self.send(200, release['data'], 'application/octet-stream')
            return self.send(404, {'ret': '404'})

    def do_POST(self):
        try:
            body = self.read_body()
        except ValueError:
            return self.send(400, {'ret': '400'})
        path = urlsplit(self.path).path
        with LOCK:
            if path == '/admin/keys':
                KEYS[body['access_key']] = body['secret_key']
            elif path == '/admin/release':
                RELEASES[body['plat']] = {'version': body['version'], 'file': body['file'],
                                          'data': base64.b64decode(body['data'])}
            elif path == '/admin/storages':
                STORAGES[(body['cc_uuid'], body['synchost_uuid'])] = body['dto_storages']
            elif path in POST_APIS:
                if not signed_ok(self, 'POST', self.path, body):
                    return self.send(401, {'ret': '401', 'msg': 'bad signature'})
                REPORTS.setdefault(path, []).append(body)
                return self.send(200, {'ret': '200'})
            else:
                return self.send(404, {'ret': '404'})
            return self.send(200, {'ret': '200'})


def main():
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.minimum_version = ssl.TLSVersion.TLSv1_2
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
