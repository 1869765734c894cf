"""Stand-in server interface for the handler modules (handlers_*.py): route, Reply, data and the request.

Stands in for nothing by itself: it is what every stand-in for an outside host is written against.
A module registers handlers with @route(method, host, path_regex); host is exact or "*.example.com"
(which also takes example.com); the regex full-matches the path (no query). A GET route also answers
HEAD. The handler gets a Request (method, scheme, host, port, path, query: name -> first value,
query_string, headers: lower-case keys, body: bytes, client: the caller's address; json(), form())
and returns a Reply (Reply.json/text/file/status or Reply(status, body, type, headers)). data(rel)
reads stubs/server/data/rel. A module may define start(), called once at start-up (own threads/ports).
"""
import json
import os
import re
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")

ROUTES = []  # (method, host, compiled regex, function), in registration order


def route(method, host, path):
    def register(fn):
        ROUTES.append((method.upper(), host.lower(), re.compile(path), fn))
        return fn
    return register


def host_matches(pattern, host):
    if pattern.startswith("*."):
        return host == pattern[2:] or host.endswith(pattern[1:])
    return host == pattern


def find(method, host, path):
    """The handler for (method, host, path): exact hosts before wildcards, then registration order."""
    methods = (method, "GET") if method == "HEAD" else (method,)
    for wildcard in (False, True):
        for m, h, rx, fn in ROUTES:
            if m in methods and h.startswith("*.") == wildcard and host_matches(h, host) and rx.fullmatch(path):
                return fn
    return None


def data(rel):
    """stubs/server/data/rel: parsed when it ends in .json, else bytes."""
    with open(os.path.join(DATA, rel), "rb") as f:
        raw = f.read()
    return json.loads(raw) if rel.endswith(".json") else raw


class Request:
    def __init__(self, method, scheme, host, port, path, query_string, headers, body, client):
        self.method = method
        self.scheme = scheme
        self.host = host
        self.port = port
        self.path = path
        self.query_string = query_string
        self.query = {k: v[0] for k, v in parse_qs(query_string, keep_blank_values=True).items()}
        self.headers = headers  # lower-case keys
        self.body = body
        self.client = client  # the caller's address

    def json(self):
        return json.loads(self.body or b"null")

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}


class Reply:
    """body is bytes (str is sent as UTF-8), or an iterable of bytes chunks streamed until it ends."""

    def __init__(self, status=200, body=b"", type="application/octet-stream", headers=None):
        self.status = status
        self.body = body.encode("utf-8") if isinstance(body, str) else body
        self.headers = {"Content-Type": type}
        self.headers.update(headers or {})

    @classmethod
    def json(cls, obj, status=200, headers=None):
        return cls(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8", headers)

    @classmethod
    def text(cls, s, type="text/plain; charset=utf-8", status=200, headers=None):
        return cls(status, s, type, headers)

    @classmethod
    def status(cls, code, message=""):
        return cls(code, message or str(code), "text/plain; charset=utf-8")

    @classmethod
    def file(cls, path, req, type="application/octet-stream"):
        """A file (absolute, or relative to data/), honouring a single "Range: bytes=a-b" with 206."""
        full = path if os.path.isabs(path) else os.path.join(DATA, path)
        if not os.path.isfile(full):
            return cls.status(404)
        size = os.path.getsize(full)
        with open(full, "rb") as f:
            m = re.fullmatch(r"bytes=(\d*)-(\d*)", req.headers.get("range", "").strip())
            if not m or (m.group(1) == "" and m.group(2) == ""):
                return cls(200, f.read(), type, {"Accept-Ranges": "bytes"})
            if m.group(1) == "":
                start, end = max(0, size - int(m.group(2))), size - 1
            else:
                start, end = int(m.group(1)), min(size - 1, int(m.group(2) or size - 1))
            if start >= size or start > end:
                return cls(416, b"", type, {"Content-Range": "bytes */%d" % size})
            f.seek(start)
            return cls(206, f.read(end - start + 1), type,
                       {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, size)})
