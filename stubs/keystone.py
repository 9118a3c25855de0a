#!/usr/bin/env python3
"""Stand-in Keystone v3 token endpoint for tests and local tries (Python 3 standard library only).

Stands in for OpenStack Keystone in front of the local Swift proxy (bin/hosts.sh swift): it answers
POST /v3/auth/tokens with a password-method token for the user named in the request, scoped to a
project of the same name, whose catalog holds one object-store endpoint: <proxy URL>/AUTH_<user>.
The Swift proxy runs without an auth middleware, so the token is not checked there and neither the
password is here. Usage: keystone.py PORT PROXY_URL   (e.g. 5000 http://127.0.0.1:8080/v1)
"""
import json
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0].rstrip("/") != "/v3/auth/tokens":
            return self.send(404, {"error": {"code": 404, "message": "not found"}})
        try:
            user = json.loads(body)["auth"]["identity"]["password"]["user"]
            name = user.get("name") or user["id"]
        except (ValueError, KeyError, TypeError):
            return self.send(400, {"error": {"code": 400, "message": "password identity expected"}})
        domain = {"id": "default", "name": (user.get("domain") or {}).get("name", "Default")}
        url = "%s/AUTH_%s" % (PROXY, name)
        now = time.time()
        token = {"token": {
            "methods": ["password"],
            "issued_at": time.strftime("%Y-%m-%dT%H:%M:%S.000000Z", time.gmtime(now)),
            "expires_at": time.strftime("%Y-%m-%dT%H:%M:%S.000000Z", time.gmtime(now + 86400)),
            "user": {"id": name, "name": name, "domain": domain},
            "project": {"id": name, "name": name, "domain": domain},
            "roles": [{"id": "member", "name": "member"}],
            "catalog": [{"type": "object-store", "name": "swift", "id": "swift", "endpoints": [
                {"id": i, "interface": i, "region": "RegionOne", "region_id": "RegionOne", "url": url}
                for i in ("public", "internal", "admin")]}]}}
        self.send(201, token, {"X-Subject-Token": uuid.uuid4().hex})

    def send(self, status, obj, headers=None):
        data = json.dumps(obj).encode()
        self.send_response(status)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    PROXY = sys.argv[2].rstrip("/")
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
