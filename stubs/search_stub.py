#!/usr/bin/env python3
"""Stand-in for the search service (Elasticsearch) that conf/es.conf points the agent at.

It keeps, in memory, the documents it is sent, and answers from them exactly the Elasticsearch REST
requests the agent's search DAOs make (com.i2.dto.dao.es.EsBackUpRecordDao, EsTimePointDao):
  PUT|POST /<index>/_doc/<id>   index a document        POST /<index>/_doc   index with a generated id
  GET /<index>/_doc/<id>        get one document
  GET|POST /<index>/_search     query (match_all, term, wildcard, bool filter), from, size, sort
  GET|POST /<index>/_count      query count
Usage: search_stub.py <port>
"""
import fnmatch
import json
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
INDICES = {}  # index -> {id: source}


def field(doc, name):
    for part in name.split('.'):
        if not isinstance(doc, dict) or part not in doc:
            return None
        doc = doc[part]
    return doc


def same(a, b):
    if isinstance(a, (int, float)) and isinstance(b, (int, float)) and not isinstance(a, bool):
        return a == b
    return str(a) == str(b)


def matches(doc, query):
    if not query:
        return True
    (kind, body), = query.items()
    if kind == 'match_all':
        return True
    if kind == 'bool':
        return all(matches(doc, q) for q in body.get('filter', []))
    (name, cond), = body.items()
    value = field(doc, name)
    if kind == 'term':
        want = cond.get('value') if isinstance(cond, dict) else cond
        return value is not None and same(value, want)
    if kind == 'wildcard':
        pattern = cond.get('value', cond.get('wildcard')) if isinstance(cond, dict) else cond
        if value is None:
            return False
        text = str(value)
        if isinstance(cond, dict) and cond.get('case_insensitive'):
            text, pattern = text.lower(), pattern.lower()
        return re.match(fnmatch.translate(pattern), text) is not None
    raise ValueError('unsupported query: ' + kind)


def search(index, body):
    docs = INDICES.get(index)
    if docs is None:
        return None
    hits = [(i, d) for i, d in docs.items() if matches(d, body.get('query'))]
    for spec in reversed(body.get('sort', [])):
        if isinstance(spec, str):
            name, order = spec, 'asc'
        else:
            (name, order), = spec.items()
            order = order.get('order', 'asc') if isinstance(order, dict) else order
        def key(hit):
            value = field(hit[1], name)
            return value is None, 0 if value is None else value
        hits.sort(key=key, reverse=(order == 'desc'))
    return hits


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.command, fmt % args))

    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(n) if n else b''
        return json.loads(raw) if raw.strip() else {}

    def handle_any(self):
        path = self.path.split('?', 1)[0]
        parts = [p for p in path.split('/') if p]
        try:
            body = self.body()
            with LOCK:
                if len(parts) == 0:
                    return self.reply(200, {'name': 'search-stand-in', 'version': {'number': '7.17.0'}})
                index = parts[0]
                if len(parts) >= 2 and parts[1] == '_doc':
                    if self.command in ('PUT', 'POST'):
                        doc_id = parts[2] if len(parts) > 2 else uuid.uuid4().hex
                        docs = INDICES.setdefault(index, {})
                        result = 'updated' if doc_id in docs else 'created'
                        docs[doc_id] = body
                        return self.reply(201 if result == 'created' else 200,
                                          {'_index': index, '_id': doc_id, 'result': result})
                    if self.command == 'GET' and len(parts) > 2:
                        doc = INDICES.get(index, {}).get(parts[2])
                        if doc is None:
                            return self.reply(404, {'_index': index, '_id': parts[2], 'found': False})
                        return self.reply(200, {'_index': index, '_id': parts[2], 'found': True, '_source': doc})
                if len(parts) == 2 and parts[1] in ('_search', '_count') and self.command in ('GET', 'POST'):
                    hits = search(index, body)
                    if hits is None:
                        return self.reply(404, {'error': {'type': 'index_not_found_exception', 'index': index},
                                                'status': 404})
                    if parts[1] == '_count':
                        return self.reply(200, {'count': len(hits)})
                    start = int(body.get('from', 0))
                    page = hits[start:start + int(body.get('size', 10))]
                    return self.reply(200, {'hits': {
                        'total': {'value': len(hits), 'relation': 'eq'},
                        'hits': [{'_index': index, '_id': i, '_source': d} for i, d in page]}})
            self.reply(400, {'error': {'type': 'unsupported_request', 'reason': self.command + ' ' + path},
                             'status': 400})
        except (ValueError, KeyError) as e:
            self.reply(400, {'error': {'type': 'parsing_exception', 'reason': str(e)}, 'status': 400})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()


if __name__ == '__main__':
    main()
