"""Stand-in for the outside hosts the app talks to: one local server that the JVM uses as its http and
https proxy (http.proxyHost/https.proxyHost = 127.0.0.1, port STUB_PORT, default 18080).

Plain requests come with absolute URLs; "CONNECT host:port" is answered 200 and the tunnel is then
terminated here, with TLS (a leaf certificate for that host, made on demand with the openssl CLI and
signed by the CA in STUB_CA_DIR that stubs/server/certs.sh made) or as plain HTTP. Each request is
dispatched by (method, host, path) to the handlers that the stubs/server/handlers_*.py modules register
through stub.route; a module's start() is called at start-up. Unknown hosts/paths get 404 and a line
on stderr. GET http://stub.server/ca.pem answers the CA certificate this server signs with.
"""
import glob
import importlib
import os
import socket
import ssl
import subprocess
import sys
import threading
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True  # no __pycache__ in the source tree
import stub  # noqa: E402

CA_DIR = os.environ.get("STUB_CA_DIR", os.path.join(HERE, "..", "..", "target", "stubs"))
CONTEXTS = {}
CONTEXTS_LOCK = threading.Lock()


def tls_context(host):
    """The server-side TLS context for host, its leaf certificate cached in CA_DIR/hosts/."""
    with CONTEXTS_LOCK:
        if host in CONTEXTS:
            return CONTEXTS[host]
        hosts = os.path.join(CA_DIR, "hosts")
        os.makedirs(hosts, exist_ok=True)
        key = os.path.join(hosts, "leaf.key")
        if not os.path.exists(key):
            subprocess.run(["openssl", "genrsa", "-out", key, "2048"], check=True, capture_output=True)
        crt = os.path.join(hosts, host.replace(":", "_") + ".pem")
        if not os.path.exists(crt):
            is_ip = all(c.isdigit() or c in ".:" for c in host)
            ext = os.path.join(hosts, host.replace(":", "_") + ".ext")
            with open(ext, "w") as f:
                f.write("subjectAltName=%s:%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n"
                        % ("IP" if is_ip else "DNS", host))
            csr = subprocess.run(["openssl", "req", "-new", "-key", key, "-subj", "/CN=" + host],
                                 check=True, capture_output=True).stdout
            subprocess.run(["openssl", "x509", "-req", "-CA", os.path.join(CA_DIR, "ca.pem"),
                            "-CAkey", os.path.join(CA_DIR, "ca.key"), "-set_serial", str(zlib.crc32(host.encode()) + 1),
                            "-days", "800", "-extfile", ext, "-out", crt + ".tmp"],
                           input=csr, check=True, capture_output=True)
            os.remove(ext)
            os.replace(crt + ".tmp", crt)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(crt, key)
        CONTEXTS[host] = ctx
        return ctx


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunnel = None  # (host, port, scheme) inside a CONNECT tunnel

    def log_message(self, fmt, *args):
        pass

    def do_CONNECT(self):
        host, _, port = self.path.rpartition(":")
        host = host.strip("[]").lower()
        self.send_response(200, "Connection Established")
        self.end_headers()
        self.wfile.flush()
        sock = self.connection
        try:
            first = sock.recv(1, socket.MSG_PEEK)
            if not first:
                return
            scheme = "http"
            if first[0] == 0x16:  # TLS handshake
                sock = tls_context(host).wrap_socket(sock, server_side=True)
                scheme = "https"
            inner = type("Tunnel", (Handler,), {"tunnel": (host, int(port or 443), scheme)})
            inner(sock, self.client_address, self.server)
        except (ssl.SSLError, OSError) as e:
            print("stub: tunnel to %s failed: %s" % (self.path, e), file=sys.stderr, flush=True)
        finally:
            sock.close()
        self.close_connection = True

    def dispatch(self):
        url = urlsplit(self.path)
        if self.tunnel:
            host, port, scheme = self.tunnel
        elif url.scheme:
            host, port, scheme = url.hostname or "", url.port, url.scheme
        else:
            h = urlsplit("//" + self.headers.get("Host", ""))
            host, port, scheme = h.hostname or "", h.port, "http"
        port = port or (443 if scheme == "https" else 80)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        headers = {k.lower(): v for k, v in self.headers.items()}
        req = stub.Request(self.command, scheme, host.lower(), port, url.path or "/", url.query, headers, body,
                           self.client_address[0])
        fn = stub.find(self.command, req.host, req.path)
        if req.host == "stub.server" and req.path == "/ca.pem":
            reply = stub.Reply.file(os.path.join(CA_DIR, "ca.pem"), req, "application/x-pem-file")
        elif fn is None:
            print("stub: no stand-in for %s %s://%s%s%s" % (self.command, scheme, req.host, req.path,
                  "?" + url.query if url.query else ""), file=sys.stderr, flush=True)
            reply = stub.Reply.status(404)
        else:
            try:
                reply = fn(req)
            except Exception:
                print("stub: handler failed for %s %s%s" % (self.command, host, url.path), file=sys.stderr, flush=True)
                traceback.print_exc()
                reply = stub.Reply.status(500)
        self.send_reply(reply)

    def send_reply(self, reply):
        self.send_response(reply.status)
        for k, v in reply.headers.items():
            self.send_header(k, v)
        if isinstance(reply.body, (bytes, bytearray)):
            self.send_header("Content-Length", str(len(reply.body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(reply.body)
            return
        self.send_header("Connection", "close")  # a stream: sent until it ends or the caller leaves
        self.end_headers()
        self.close_connection = True
        if self.command != "HEAD":
            try:
                for chunk in reply.body:
                    self.wfile.write(chunk)
                    self.wfile.flush()
            except OSError:
                pass

    do_GET = do_HEAD = do_POST = do_PUT = do_DELETE = do_PATCH = do_OPTIONS = dispatch


def main():
    for path in sorted(glob.glob(os.path.join(HERE, "handlers_*.py"))):
        name = os.path.basename(path)[:-3]
        try:
            module = importlib.import_module(name)
            if hasattr(module, "start"):
                module.start()
        except Exception:
            print("stub: could not load %s" % name, file=sys.stderr, flush=True)
            traceback.print_exc()
    ThreadingHTTPServer.request_queue_size = 64
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STUB_PORT", "18080"))), Handler)
    server.daemon_threads = True
    print("stub: listening on 127.0.0.1:%d, %d routes" % (server.server_address[1], len(stub.ROUTES)),
          file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
