#!/usr/bin/env python3
"""Stand-in object store for tests and local tries (not a product; Python 3 standard library only).

Stands in for the OBS, OSS, COS, BOS and Azure Files services that the storage operators reach
through their SDKs. It keeps buckets (shares) and objects (files) with their metadata in memory and
answers only the REST calls those operators make, each in its own dialect, from what was written:
  127.0.0.1:9100  OBS   path style /{bucket}/{key}; XML; x-obs-* or x-amz-* headers (as the client sends)
  127.0.0.1:9101  OSS   path style /{bucket}/{key}; XML; x-oss-* headers
  127.0.0.1:9102  COS   virtual host {bucket}.{host}/{key} (service calls on the bare host); XML; x-cos-*
  127.0.0.1:9103  BOS   /v1/{bucket}/{key}; JSON; x-bce-* headers
  127.0.0.1:9104  Azure Files  /{share}/{dir/file}; Azure File REST (XML listings, x-ms-* headers)
Signatures are not checked. A bucket (share) "bkt1" exists in each dialect at start; PUT on a bare
bucket name makes another. Usage: objstore.py [first_port]
"""
import hashlib
import json
import re
import sys
import threading
import time
import uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.etree import ElementTree
from xml.sax.saxutils import escape

LOCK = threading.RLock()


class Obj:
    def __init__(self, data, ctype, meta, sclass=None):
        self.data = data
        self.ctype = ctype or "application/octet-stream"
        self.meta = meta
        self.etag = hashlib.md5(data).hexdigest()
        self.mtime = time.time()
        self.sclass = sclass or "STANDARD"
        self.restore = None
        self.acl = None
        self.props = {}


class Bucket:
    def __init__(self, name):
        self.name = name
        self.created = time.time()
        self.objects = {}
        self.uploads = {}
        self.config = {}  # sub-resource -> body as written (lifecycle, directcoldaccess, storagePolicy, acl)


STORES = {d: {"bkt1": Bucket("bkt1")} for d in ("obs", "oss", "cos", "bos", "azfile")}


def http_date(t):
    return formatdate(t, usegmt=True)


def iso_date(t):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(t))


def xml_text(tag, value):
    return "<%s>%s</%s>" % (tag, escape(str(value)), tag)


def listing(bucket, prefix, marker, delimiter, max_keys):
    """Keys (and common prefixes) after marker, at most max_keys entries; returns (keys, prefixes, truncated, next)."""
    keys, prefixes, count, last = [], [], 0, None
    for key in sorted(bucket.objects):
        if not key.startswith(prefix) or (marker and key <= marker):
            continue
        if delimiter:
            cut = key.find(delimiter, len(prefix))
            if cut >= 0:
                common = key[:cut + len(delimiter)]
                if (marker and common <= marker) or (prefixes and prefixes[-1] == common):
                    continue
                if count == max_keys:
                    return keys, prefixes, True, last
                prefixes.append(common)
                count, last = count + 1, common
                continue
        if count == max_keys:
            return keys, prefixes, True, last
        keys.append(key)
        count, last = count + 1, key
    return keys, prefixes, False, None


def complete_upload(bucket, upload_id, numbers):
    """Joins the listed parts of a multipart upload into its object, with ETag "<md5 of the part md5s>-<count>"."""
    up = bucket.uploads.pop(upload_id)
    o = Obj(b"".join(up["parts"][n][0] for n in numbers), up["ctype"], up["meta"], up["sclass"])
    o.etag = "%s-%d" % (hashlib.md5(b"".join(bytes.fromhex(up["parts"][n][1]) for n in numbers)).hexdigest(), len(numbers))
    bucket.objects[up["key"]] = o
    return o


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    dialect = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.dialect, fmt % args))

    # ---- plumbing ----
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, status, body=b"", headers=None, ctype=None):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if ctype:
            self.send_header("Content-Type", ctype)
        if self.dialect == "azfile":
            self.send_header("x-ms-request-id", str(uuid.uuid4()))
            self.send_header("x-ms-version", self.headers.get("x-ms-version", "2019-02-02"))
        if not (headers and "Content-Length" in headers):
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_GET(self):
        self.route()

    do_PUT = do_POST = do_DELETE = do_HEAD = do_GET

    def route(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.url_path = url.path
        try:
            with LOCK:
                {"obs": self.s3like, "oss": self.s3like, "cos": self.s3like, "bos": self.bos,
                 "azfile": self.azfile}[self.dialect]()
        except Exception as e:  # a stand-in fault: report it rather than hang the client
            self.log_message("error %r", e)
            self.reply(500, "")


# ====================================== XML dialects (OBS, OSS, COS) ======================================
class S3LikeMixin:
    def prefix(self):
        if self.dialect == "obs":
            native = self.headers.get("Authorization", "").startswith("OBS ") or any(
                k.lower().startswith("x-obs-") for k in self.headers.keys())
            return "x-obs-" if native else "x-amz-"
        return "x-%s-" % self.dialect

    def error(self, status, code, message=""):
        body = "" if self.command == "HEAD" else (
                '<?xml version="1.0" encoding="UTF-8"?><Error>%s%s%s</Error>'
                % (xml_text("Code", code), xml_text("Message", message or code), xml_text("RequestId", uuid.uuid4().hex)))
        self.reply(status, body, {"x-%s-error-code" % self.dialect: code}, "application/xml")

    def xml(self, status, text, headers=None):
        self.reply(status, '<?xml version="1.0" encoding="UTF-8"?>' + text, headers, "application/xml")

    def split(self):
        """(bucket, key) from Host (COS virtual host) or path."""
        path = unquote(self.url_path)
        if self.dialect == "cos":
            host = self.headers.get("Host", "").rsplit(":", 1)[0]
            if "." in host and not re.fullmatch(r"[\d.]+", host):
                return host.split(".", 1)[0], path[1:]
            return None, ""
        parts = path[1:].split("/", 1)
        return (parts[0] or None), (parts[1] if len(parts) > 1 else "")

    def meta_from_headers(self):
        p = self.prefix() + "meta-"
        return {k[len(p):].lower(): v for k, v in self.headers.items() if k.lower().startswith(p)}

    def object_headers(self, o):
        p = self.prefix()
        h = {"ETag": '"%s"' % o.etag, "Last-Modified": http_date(o.mtime), "Content-Type": o.ctype,
             p + "storage-class": o.sclass}
        for k, v in o.meta.items():
            h[p + "meta-" + k] = v
        if o.restore:
            h[p + "restore"] = o.restore
        h.update(o.props)
        return h

    def s3like(self):
        bucket_name, key = self.split()
        store = STORES[self.dialect]
        q, m = self.query, self.command
        if bucket_name is None:
            if m == "GET":
                return self.list_buckets(store)
            return self.error(405, "MethodNotAllowed")
        bucket = store.get(bucket_name)
        if not key:
            return self.bucket_call(store, bucket_name, bucket)
        if bucket is None:
            return self.error(404, "NoSuchBucket")
        if m == "PUT" and "partNumber" in q:
            return self.upload_part(bucket, key)
        if m == "POST" and "uploads" in q:
            up = uuid.uuid4().hex
            bucket.uploads[up] = {"key": key, "meta": self.meta_from_headers(), "ctype": self.headers.get("Content-Type"),
                                  "sclass": self.headers.get(self.prefix() + "storage-class"), "parts": {}}
            return self.xml(200, "<InitiateMultipartUploadResult>%s%s%s</InitiateMultipartUploadResult>"
                            % (xml_text("Bucket", bucket_name), xml_text("Key", key), xml_text("UploadId", up)))
        if "uploadId" in q:
            up = bucket.uploads.get(q["uploadId"])
            if up is None or up["key"] != key:
                return self.error(404, "NoSuchUpload")
            if m == "GET":
                parts = "".join("<Part>%s%s%s%s</Part>" % (xml_text("PartNumber", n), xml_text("LastModified", iso_date(t)),
                                                          xml_text("ETag", '"%s"' % e), xml_text("Size", len(d)))
                                for n, (d, e, t) in sorted(up["parts"].items()))
                return self.xml(200, "<ListPartsResult>%s%s%s<MaxParts>1000</MaxParts><IsTruncated>false</IsTruncated>%s</ListPartsResult>"
                                % (xml_text("Bucket", bucket_name), xml_text("Key", key), xml_text("UploadId", q["uploadId"]), parts))
            if m == "DELETE":
                del bucket.uploads[q["uploadId"]]
                return self.reply(204)
            if m == "POST":
                root = ElementTree.fromstring(self.body())
                numbers = [int(e.text) for e in root.iter() if e.tag.endswith("PartNumber")]
                if any(n not in up["parts"] for n in numbers):
                    return self.error(400, "InvalidPart")
                o = complete_upload(bucket, q["uploadId"], numbers)
                return self.xml(200, "<CompleteMultipartUploadResult>%s%s%s%s</CompleteMultipartUploadResult>"
                                % (xml_text("Location", "/%s/%s" % (bucket_name, key)), xml_text("Bucket", bucket_name),
                                   xml_text("Key", key), xml_text("ETag", '"%s"' % o.etag)))
        if m == "PUT" and self.headers.get(self.prefix() + "copy-source"):
            return self.copy(store, bucket, key)
        if m == "PUT" and "acl" not in q and "metadata" not in q:
            data = self.body()
            o = Obj(data, self.headers.get("Content-Type"), self.meta_from_headers(),
                    self.headers.get(self.prefix() + "storage-class"))
            o.acl = self.headers.get(self.prefix() + "acl")
            bucket.objects[key] = o
            return self.reply(200, "", {"ETag": '"%s"' % o.etag})
        o = bucket.objects.get(key)
        if o is None:
            if m == "DELETE":
                return self.reply(204)
            return self.error(404, "NoSuchKey")
        if "acl" in q:
            return self.object_acl(o)
        if m == "PUT" and "metadata" in q:
            # OBS SetObjectMetadata: REPLACE drops what is not sent, REPLACE_NEW keeps it.
            p = self.prefix()
            if self.headers.get(p + "metadata-directive", "REPLACE_NEW").upper() == "REPLACE":
                o.meta = {}
            o.meta.update(self.meta_from_headers())
            if self.headers.get("Content-Type"):
                o.ctype = self.headers["Content-Type"]
            for h in ("Expires", "Cache-Control", "Content-Disposition", "Content-Language", "Content-Encoding"):
                if self.headers.get(h):
                    o.props[h] = self.headers[h]
            if self.headers.get(p + "storage-class"):
                o.sclass = self.headers[p + "storage-class"]
            return self.reply(200, "", {k: v for k, v in self.object_headers(o).items() if k != "Content-Type"})
        if m == "POST" and "restore" in q:
            # The restore finishes at once and lasts the requested days.
            days = 1
            body = self.body()
            if body:
                found = [e.text for e in ElementTree.fromstring(body).iter() if e.tag.endswith("Days")]
                days = int(found[0]) if found else 1
            o.restore = 'ongoing-request="false", expiry-date="%s"' % http_date(time.time() + days * 86400)
            return self.reply(202 if self.dialect == "oss" else 200)
        if m == "DELETE":
            del bucket.objects[key]
            return self.reply(204)
        if m in ("GET", "HEAD"):
            return self.send_object(o)
        return self.error(405, "MethodNotAllowed")

    def send_object(self, o):
        h = self.object_headers(o)
        data = o.data
        rng = self.headers.get("Range")
        status = 200
        if rng and self.command == "GET":
            a, b = rng.split("=", 1)[1].split("-")
            start = int(a) if a else max(0, len(data) - int(b))
            end = min(int(b), len(data) - 1) if (a and b) else len(data) - 1
            h["Content-Range"] = "bytes %d-%d/%d" % (start, end, len(data))
            data, status = data[start:end + 1], 206
        h["Content-Length"] = str(len(data))
        h["Accept-Ranges"] = "bytes"
        self.reply(status, data, h)

    def upload_part(self, bucket, key):
        up = bucket.uploads.get(self.query.get("uploadId"))
        if up is None or up["key"] != key:
            return self.error(404, "NoSuchUpload")
        data = self.body()
        etag = hashlib.md5(data).hexdigest()
        up["parts"][int(self.query["partNumber"])] = (data, etag, time.time())
        if self.dialect == "bos":
            return self.reply(200, "", {"ETag": etag})
        return self.reply(200, "", {"ETag": '"%s"' % etag})

    def copy(self, store, bucket, key):
        p = self.prefix()
        src = unquote(self.headers[p + "copy-source"].split("?")[0])
        if self.dialect == "cos":  # {bucket}.{host}/{key}
            host, src_key = src.split("/", 1)
            src_bucket = host.split(".", 1)[0]
        else:
            src_bucket, src_key = src.lstrip("/").split("/", 1)
        s = store.get(src_bucket, Bucket("")).objects.get(src_key)
        if s is None:
            return self.error(404, "NoSuchKey")
        replace = self.headers.get(p + "metadata-directive", "COPY").upper() == "REPLACE"
        o = Obj(s.data, self.headers.get("Content-Type") if replace else s.ctype,
                self.meta_from_headers() if replace else dict(s.meta),
                self.headers.get(p + "storage-class") or s.sclass)
        o.acl = s.acl
        bucket.objects[key] = o
        return self.xml(200, "<CopyObjectResult>%s%s</CopyObjectResult>"
                        % (xml_text("ETag", '"%s"' % o.etag), xml_text("LastModified", iso_date(o.mtime))))

    def owner(self):
        return "<Owner><ID>owner</ID><DisplayName>owner</DisplayName></Owner>"

    def grants(self, canned):
        grant = ('<Grant><Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="CanonicalUser">'
                 '<ID>owner</ID><DisplayName>owner</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant>')
        if canned in ("public-read", "public-read-write"):
            grant += ('<Grant><Grantee xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:type="Group">'
                      '<URI>http://acs.amazonaws.com/groups/global/AllUsers</URI></Grantee><Permission>READ</Permission></Grant>')
        return grant

    def object_acl(self, o):
        p = self.prefix()
        if self.command == "PUT":
            body = self.body()
            o.acl = self.headers.get(p + "object-acl") or self.headers.get(p + "acl") or (body.decode() if body else None)
            return self.reply(200)
        if self.dialect == "oss":
            return self.xml(200, "<AccessControlPolicy>%s<AccessControlList>%s</AccessControlList></AccessControlPolicy>"
                            % (self.owner(), xml_text("Grant", o.acl or "default")))
        if o.acl and o.acl.startswith("<"):
            return self.xml(200, o.acl[o.acl.find("<AccessControlPolicy"):] if "<AccessControlPolicy" in o.acl else o.acl)
        return self.xml(200, "<AccessControlPolicy>%s<AccessControlList>%s</AccessControlList></AccessControlPolicy>"
                        % (self.owner(), self.grants(o.acl)))

    def list_buckets(self, store):
        items = "".join("<Bucket>%s%s%s</Bucket>" % (xml_text("Name", b.name), xml_text("CreationDate", iso_date(b.created)),
                                                      xml_text("Location", "local"))
                        for b in sorted(store.values(), key=lambda b: b.name))
        self.xml(200, "<ListAllMyBucketsResult>%s<Buckets>%s</Buckets></ListAllMyBucketsResult>" % (self.owner(), items))

    def bucket_call(self, store, name, bucket):
        q, m = self.query, self.command
        sub = next((s for s in ("lifecycle", "directcoldaccess", "storagePolicy", "storageClass", "acl") if s in q), None)
        if m == "PUT" and sub is None:
            if bucket is None:
                store[name] = Bucket(name)
            self.body()
            return self.reply(200)
        if bucket is None:
            return self.error(404, "NoSuchBucket")
        if m == "HEAD":
            return self.reply(200)
        if sub == "acl" and m == "GET" and "acl" not in bucket.config:
            return self.xml(200, "<AccessControlPolicy>%s<AccessControlList>%s</AccessControlList></AccessControlPolicy>"
                            % (self.owner(), self.grants(None)))
        if sub == "directcoldaccess" and m == "GET" and sub not in bucket.config:
            return self.xml(200, "<DirectColdAccessConfiguration><Status>Disabled</Status></DirectColdAccessConfiguration>")
        if sub:
            if m == "PUT":
                bucket.config[sub] = self.body().decode()
                return self.reply(200)
            if m == "DELETE":
                bucket.config.pop(sub, None)
                return self.reply(204)
            if sub not in bucket.config:
                return self.error(404, "NoSuchLifecycleConfiguration" if sub == "lifecycle" else "NoSuchConfiguration")
            text = bucket.config[sub]
            return self.xml(200, text[text.find("?>") + 2:] if text.startswith("<?xml") else text)
        if m == "DELETE":
            del store[name]
            return self.reply(204)
        if m != "GET":
            return self.error(405, "MethodNotAllowed")
        prefix, marker = q.get("prefix", ""), q.get("marker", "")
        delimiter, max_keys = q.get("delimiter", ""), int(q.get("max-keys") or 1000)
        keys, prefixes, truncated, next_marker = listing(bucket, prefix, marker, delimiter, max_keys)
        enc = (lambda s: quote(s, safe="/")) if q.get("encoding-type") == "url" else (lambda s: s)
        contents = "".join("<Contents>%s%s%s%s%s%s</Contents>" % (
            xml_text("Key", enc(k)), xml_text("LastModified", iso_date(bucket.objects[k].mtime)),
            xml_text("ETag", '"%s"' % bucket.objects[k].etag), xml_text("Size", len(bucket.objects[k].data)),
            xml_text("StorageClass", bucket.objects[k].sclass), self.owner()) for k in keys)
        commons = "".join("<CommonPrefixes>%s</CommonPrefixes>" % xml_text("Prefix", enc(c)) for c in prefixes)
        self.xml(200, "<ListBucketResult>%s%s%s%s%s%s%s%s%s%s</ListBucketResult>" % (
            xml_text("Name", name), xml_text("Prefix", enc(prefix)), xml_text("Marker", enc(marker)),
            xml_text("MaxKeys", max_keys), xml_text("Delimiter", enc(delimiter)),
            xml_text("IsTruncated", "true" if truncated else "false"),
            xml_text("NextMarker", enc(next_marker)) if truncated else "",
            "<EncodingType>url</EncodingType>" if q.get("encoding-type") == "url" else "", contents, commons))


# ====================================== BOS (JSON) ======================================
class BosMixin:
    def bos_error(self, status, code):
        body = "" if self.command == "HEAD" else json.dumps({"code": code, "message": code, "requestId": uuid.uuid4().hex})
        self.reply(status, body, ctype="application/json; charset=utf-8")

    def bos_json(self, obj, headers=None):
        self.reply(200, json.dumps(obj), headers, "application/json; charset=utf-8")

    def bos(self):
        store, q, m = STORES["bos"], self.query, self.command
        parts = unquote(self.url_path).split("/", 3)  # "", "v1", bucket, key
        name = parts[2] if len(parts) > 2 and parts[2] else None
        key = parts[3] if len(parts) > 3 else ""
        owner = {"id": "owner", "displayName": "owner"}
        if name is None:
            return self.bos_json({"owner": owner, "buckets": [
                {"name": b.name, "location": "local", "creationDate": iso_date(b.created)[:19] + "Z"}
                for b in sorted(store.values(), key=lambda b: b.name)]})
        bucket = store.get(name)
        if not key:
            if m == "PUT":
                store.setdefault(name, Bucket(name))
                return self.reply(200)
            if bucket is None:
                return self.bos_error(404, "NoSuchBucket")
            if m == "HEAD":
                return self.reply(200)
            prefix, marker = q.get("prefix", ""), q.get("marker", "")
            delimiter, max_keys = q.get("delimiter", ""), int(q.get("maxKeys") or 1000)
            keys, prefixes, truncated, next_marker = listing(bucket, prefix, marker, delimiter, max_keys)
            out = {"name": name, "prefix": prefix, "delimiter": delimiter, "marker": marker, "maxKeys": max_keys,
                   "isTruncated": truncated,
                   "contents": [{"key": k, "lastModified": iso_date(bucket.objects[k].mtime)[:19] + "Z",
                                 "eTag": bucket.objects[k].etag, "size": len(bucket.objects[k].data),
                                 "storageClass": bucket.objects[k].sclass, "owner": owner} for k in keys],
                   "commonPrefixes": [{"prefix": c} for c in prefixes]}
            if truncated:
                out["nextMarker"] = next_marker
            return self.bos_json(out)
        if bucket is None:
            return self.bos_error(404, "NoSuchBucket")
        if m == "PUT" and "partNumber" in q:
            return self.upload_part(bucket, key)
        if m == "POST" and "uploads" in q:
            up = uuid.uuid4().hex
            bucket.uploads[up] = {"key": key, "meta": self.bos_meta(), "ctype": self.headers.get("Content-Type"),
                                  "sclass": self.headers.get("x-bce-storage-class"), "parts": {}}
            return self.bos_json({"bucket": name, "key": key, "uploadId": up})
        if "uploadId" in q:
            up = bucket.uploads.get(q["uploadId"])
            if up is None or up["key"] != key:
                return self.bos_error(404, "NoSuchUpload")
            if m == "GET":
                return self.bos_json({"bucket": name, "key": key, "uploadId": q["uploadId"],
                                      "initiated": iso_date(time.time())[:19] + "Z", "owner": owner,
                                      "storageClass": "STANDARD", "partNumberMarker": 0,
                                      "nextPartNumberMarker": max(up["parts"] or [0]), "maxParts": 1000,
                                      "isTruncated": False,
                                      "parts": [{"partNumber": n, "lastModified": iso_date(t)[:19] + "Z", "eTag": e,
                                                 "size": len(d)} for n, (d, e, t) in sorted(up["parts"].items())]})
            if m == "DELETE":
                del bucket.uploads[q["uploadId"]]
                return self.reply(200)
            numbers = [p["partNumber"] for p in json.loads(self.body())["parts"]]
            if any(n not in up["parts"] for n in numbers):
                return self.bos_error(400, "InvalidPart")
            o = complete_upload(bucket, q["uploadId"], numbers)
            return self.bos_json({"location": "/%s/%s" % (name, key), "bucket": name, "key": key, "eTag": o.etag})
        if m == "PUT" and self.headers.get("x-bce-copy-source"):
            src_bucket, src_key = unquote(self.headers["x-bce-copy-source"]).lstrip("/").split("/", 1)
            s = store.get(src_bucket, Bucket("")).objects.get(src_key)
            if s is None:
                return self.bos_error(404, "NoSuchKey")
            replace = self.headers.get("x-bce-metadata-directive", "copy").lower() == "replace"
            o = Obj(s.data, self.headers.get("Content-Type") if replace else s.ctype,
                    self.bos_meta() if replace else dict(s.meta), self.headers.get("x-bce-storage-class") or s.sclass)
            o.acl = s.acl
            bucket.objects[key] = o
            return self.bos_json({"eTag": o.etag, "lastModified": iso_date(o.mtime)[:19] + "Z"})
        if m == "PUT" and "acl" not in q:
            o = Obj(self.body(), self.headers.get("Content-Type"), self.bos_meta(), self.headers.get("x-bce-storage-class"))
            bucket.objects[key] = o
            return self.reply(200, "", {"ETag": o.etag})
        o = bucket.objects.get(key)
        if o is None:
            return self.bos_error(404, "NoSuchKey")
        if "acl" in q:
            if m == "PUT":
                o.acl = json.loads(self.body())["accessControlList"]
                return self.reply(200)
            return self.bos_json({"accessControlList": o.acl or [{"grantee": [{"id": "owner"}], "permission": ["FULL_CONTROL"]}],
                                  "owner": {"id": "owner"}})
        if m == "DELETE":
            del bucket.objects[key]
            return self.reply(204)
        h = {"ETag": o.etag, "Last-Modified": http_date(o.mtime), "Content-Type": o.ctype,
             "x-bce-storage-class": o.sclass, "Content-Length": str(len(o.data))}
        for k, v in o.meta.items():
            h["x-bce-meta-" + k] = v
        self.reply(200, o.data, h)

    def bos_meta(self):
        return {k[11:].lower(): v for k, v in self.headers.items() if k.lower().startswith("x-bce-meta-")}


# ====================================== Azure Files ======================================
class AzureFileMixin:
    def az_error(self, status, code):
        body = "" if self.command == "HEAD" else (
                '<?xml version="1.0" encoding="utf-8"?><Error>%s%s</Error>' % (xml_text("Code", code), xml_text("Message", code)))
        self.reply(status, body, {"x-ms-error-code": code}, "application/xml")

    def smb(self, o, path):
        t = time.strftime("%Y-%m-%dT%H:%M:%S.0000000Z", time.gmtime(o.mtime if o else time.time()))
        return {"x-ms-file-attributes": "Archive" if o else "Directory", "x-ms-file-creation-time": t,
                "x-ms-file-last-write-time": t, "x-ms-file-change-time": t, "x-ms-file-permission-key": "1",
                "x-ms-file-id": str(abs(hash(path)) % 10 ** 12), "x-ms-file-parent-id": "0"}

    def az_props(self, o, path):
        h = {"ETag": '"%s"' % o.etag, "Last-Modified": http_date(o.mtime), "x-ms-type": "File",
             "Content-Type": o.ctype, "x-ms-server-encrypted": "false"}
        h.update(o.props)
        for k, v in o.meta.items():
            h["x-ms-meta-" + k] = v
        h.update(self.smb(o, path))
        return h

    def az_meta(self):
        return {k[10:]: v for k, v in self.headers.items() if k.lower().startswith("x-ms-meta-")}

    def azfile(self):
        store, q, m = STORES["azfile"], self.query, self.command
        parts = unquote(self.url_path).lstrip("/").split("/", 1)
        share_name, path = parts[0] or None, (parts[1].strip("/") if len(parts) > 1 else "")
        if share_name is None:
            if q.get("comp") != "list":
                return self.az_error(400, "UnsupportedQueryParameter")
            shares = "".join("<Share>%s<Properties>%s%s<Quota>5120</Quota></Properties></Share>" % (
                xml_text("Name", s.name), xml_text("Last-Modified", http_date(s.created)), xml_text("Etag", '"0x1"'))
                             for s in sorted(store.values(), key=lambda s: s.name) if s.name.startswith(q.get("prefix", "")))
            return self.reply(200, '<?xml version="1.0" encoding="utf-8"?><EnumerationResults ServiceEndpoint="http://%s/">'
                                   '<Shares>%s</Shares><NextMarker /></EnumerationResults>' % (self.headers.get("Host"), shares),
                              ctype="application/xml")
        share = store.get(share_name)
        if not path and q.get("restype") == "share":
            if m == "PUT":
                if share is not None:
                    return self.az_error(409, "ShareAlreadyExists")
                store[share_name] = Bucket(share_name)
                return self.reply(201, "", {"ETag": '"0x1"', "Last-Modified": http_date(time.time())})
            if share is None:
                return self.az_error(404, "ShareNotFound")
            if m == "DELETE":
                del store[share_name]
                return self.reply(202)
            return self.reply(200, "", {"ETag": '"0x1"', "Last-Modified": http_date(share.created), "x-ms-share-quota": "5120"})
        if share is None:
            return self.az_error(404, "ShareNotFound")
        dirs = share.config.setdefault("dirs", {""})
        parent = path.rsplit("/", 1)[0] if "/" in path else ""
        if q.get("restype") == "directory":
            if m == "PUT":
                if parent not in dirs:
                    return self.az_error(404, "ParentNotFound")
                if path in dirs or path in share.objects:
                    return self.az_error(409, "ResourceAlreadyExists")
                dirs.add(path)
                return self.reply(201, "", dict(self.smb(None, path), ETag='"0x1"', **{"Last-Modified": http_date(time.time())}))
            if path not in dirs:
                return self.az_error(404, "ResourceNotFound")
            if m == "DELETE":
                if any(k.startswith(path + "/") for k in list(share.objects) + list(dirs)):
                    return self.az_error(409, "DirectoryNotEmpty")
                dirs.discard(path)
                return self.reply(202)
            if q.get("comp") == "list":
                return self.az_list(share, dirs, path)
            return self.reply(200, "", dict(self.smb(None, path), ETag='"0x1"', **{"Last-Modified": http_date(time.time())}))
        o = share.objects.get(path)
        if m == "PUT" and self.headers.get("x-ms-type", "").lower() == "file":
            if parent not in dirs:
                return self.az_error(404, "ParentNotFound")
            if path in dirs:
                return self.az_error(409, "ResourceTypeMismatch")
            o = Obj(b"\0" * int(self.headers.get("x-ms-content-length", "0")), self.headers.get("x-ms-content-type"),
                    self.az_meta())
            share.objects[path] = o
            return self.reply(201, "", dict(self.smb(o, path), ETag='"%s"' % o.etag, **{
                "Last-Modified": http_date(o.mtime), "x-ms-request-server-encrypted": "false"}))
        if o is None:
            return self.az_error(404, "ResourceNotFound" if parent in dirs else "ParentNotFound")
        comp = q.get("comp")
        if m == "PUT" and comp == "range":
            a, b = (int(x) for x in self.headers.get("x-ms-range", self.headers.get("Range", "")).split("=", 1)[1].split("-"))
            data = self.body() if self.headers.get("x-ms-write", "update").lower() == "update" else b"\0" * (b - a + 1)
            if b >= len(o.data) or len(data) != b - a + 1:
                return self.az_error(416, "InvalidRange")
            o.data = o.data[:a] + data + o.data[b + 1:]
            o.etag, o.mtime = hashlib.md5(o.data).hexdigest(), time.time()
            return self.reply(201, "", {"ETag": '"%s"' % o.etag, "Last-Modified": http_date(o.mtime),
                                        "x-ms-request-server-encrypted": "false"})
        if m == "PUT" and comp == "properties":
            if self.headers.get("x-ms-content-length"):
                n = int(self.headers["x-ms-content-length"])
                o.data = o.data[:n] + b"\0" * max(0, n - len(o.data))
            if self.headers.get("x-ms-content-type"):
                o.ctype = self.headers["x-ms-content-type"]
            for h, prop in (("x-ms-content-md5", "Content-MD5"), ("x-ms-content-encoding", "Content-Encoding"),
                            ("x-ms-content-language", "Content-Language"), ("x-ms-cache-control", "Cache-Control"),
                            ("x-ms-content-disposition", "Content-Disposition")):
                if self.headers.get(h):
                    o.props[prop] = self.headers[h]
            o.etag, o.mtime = hashlib.md5(o.data).hexdigest(), time.time()
            return self.reply(200, "", dict(self.smb(o, path), ETag='"%s"' % o.etag, **{"Last-Modified": http_date(o.mtime)}))
        if m == "PUT" and comp == "metadata":
            o.meta = self.az_meta()
            return self.reply(200, "", {"ETag": '"%s"' % o.etag, "Last-Modified": http_date(o.mtime)})
        if m == "DELETE":
            del share.objects[path]
            return self.reply(202)
        if m in ("GET", "HEAD"):
            h = self.az_props(o, path)
            rng = self.headers.get("x-ms-range") or self.headers.get("Range")
            data, status = o.data, 200
            if rng and m == "GET":
                a, b = rng.split("=", 1)[1].split("-")
                start, end = int(a), min(int(b) if b else len(o.data) - 1, len(o.data) - 1)
                if start >= len(o.data):
                    return self.az_error(416, "InvalidRange")
                data, status = o.data[start:end + 1], 206
                h["Content-Range"] = "bytes %d-%d/%d" % (start, end, len(o.data))
                h.pop("Content-MD5", None)
            h["Content-Length"] = str(len(data))
            h["Accept-Ranges"] = "bytes"
            return self.reply(status, data, h)
        return self.az_error(400, "UnsupportedHttpVerb")

    def az_list(self, share, dirs, path):
        """One directory level, names relative to it, filtered by prefix, paged by marker."""
        q = self.query
        base = path + "/" if path else ""
        entries = {}
        for k in share.objects:
            if k.startswith(base) and "/" not in k[len(base):]:
                entries[k[len(base):]] = k
        for d in dirs:
            if d and d.startswith(base) and "/" not in d[len(base):]:
                entries[d[len(base):]] = None
        names = sorted(n for n in entries if n.startswith(q.get("prefix", "")) and n >= q.get("marker", ""))
        max_results = int(q.get("maxresults") or 5000)
        page, rest = names[:max_results], names[max_results:]
        items = "".join(
            "<File>%s<Properties>%s</Properties></File>" % (xml_text("Name", n), xml_text("Content-Length", len(share.objects[entries[n]].data)))
            if entries[n] is not None else "<Directory>%s<Properties /></Directory>" % xml_text("Name", n) for n in page)
        self.reply(200, '<?xml version="1.0" encoding="utf-8"?><EnumerationResults ServiceEndpoint="http://%s/" ShareName="%s" '
                        'DirectoryPath="%s">%s%s<Entries>%s</Entries>%s</EnumerationResults>' % (
                            self.headers.get("Host"), escape(share.name), escape(path), xml_text("Marker", q.get("marker", "")),
                            xml_text("MaxResults", max_results), items,
                            xml_text("NextMarker", rest[0]) if rest else "<NextMarker />"), ctype="application/xml")


class ObjStoreHandler(AzureFileMixin, BosMixin, S3LikeMixin, Handler):
    pass


def main():
    first = int(sys.argv[1]) if len(sys.argv) > 1 else 9100
    servers = []
    for i, dialect in enumerate(("obs", "oss", "cos", "bos", "azfile")):
        handler = type(dialect + "Handler", (ObjStoreHandler,), {"dialect": dialect})
        server = ThreadingHTTPServer(("127.0.0.1", first + i), handler)
        server.daemon_threads = True
        servers.append(server)
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("objstore on 127.0.0.1:%d-%d" % (first, first + 4), flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
