"""Stand-in for a public VPN gate (the SOCKS5 / HTTP proxies VpnProVpnService, GateProber, the green
scan and the in-app browser dial) and for the connectivity page ConnectionHealthTester loads.

The gate is one port on 127.0.0.1 (env STUB_GATE_PORT, else or when taken a free port) speaking SOCKS5 (RFC 1928,
no-auth, CONNECT) and HTTP proxy (CONNECT host:port, or a request with an absolute URL) on the same
port, told apart by the first byte. Like any gate it carries the connection on to the target; here the
targets are the outside hosts, so each connection goes on through this server (CONNECT host:port to
127.0.0.1:STUB_PORT). GET http://stub.server/vpn-gate answers the gate's host:port, for the harness.

The gates the app names by fixed address (GateBank's curated 203.0.113.x, the snapshot asset, the
lists below) are documentation addresses (RFC 5737) that no real host has; the run's SOCKS setting
(socksProxyHost/Port) sends the app's sockets to this port, and a SOCKS CONNECT to such an address is
answered here as that gate itself: SOCKS5 or HTTP proxy again on the tunnelled stream. The proxy
lists (https://proxy-lists.example/http.txt, /socks5.txt) that GateBank's sources asset names list
such addresses at this gate's port.
"""
import ipaddress
import os
import socket
import threading

from stub import route, Reply

GATE = {"port": 0}
DOC_NETS = [ipaddress.ip_network(n) for n in ("192.0.2.0/24", "198.51.100.0/24", "203.0.113.0/24")]


def is_fixed_gate(host):
    try:
        return any(ipaddress.ip_address(host) in net for net in DOC_NETS)
    except ValueError:
        return False


@route("GET", "proxy-lists.example", r"/(http|socks5)\.txt")
def proxy_list(req):
    first = 1 if req.path == "/http.txt" else 11
    return Reply.text("".join("198.51.100.%d:%d\n" % (first + i, GATE["port"]) for i in range(3)))


@route("GET", "stub.server", r"/vpn-gate")
def gate_address(req):
    return Reply.text("127.0.0.1:%d" % GATE["port"])


@route("GET", "connectivitycheck.gstatic.com", r"/generate_204")
def generate_204(req):
    return Reply(204, b"", "text/plain")


def start():
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        srv.bind(("127.0.0.1", int(os.environ.get("STUB_GATE_PORT", "0"))))
    except OSError:  # the port asked for is taken: any free one
        srv.bind(("127.0.0.1", 0))
    srv.listen(64)
    GATE["port"] = srv.getsockname()[1]
    threading.Thread(target=accept_loop, args=(srv,), daemon=True).start()


def accept_loop(srv):
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn,), daemon=True).start()


def serve(conn):
    up = None
    try:
        conn.settimeout(30)
        up = as_gate(conn)
        if up is not None:
            relay(conn, up)
    except OSError:
        pass
    finally:
        for s in (conn, up):
            if s is not None:
                try:
                    s.close()
                except OSError:
                    pass


def as_gate(conn):
    """Serves one client as a gate (SOCKS5 or HTTP proxy, told apart by the first byte): the onward connection, or None."""
    first = conn.recv(1, socket.MSG_PEEK)
    if not first:
        return None
    return socks5(conn) if first[0] == 0x05 else http_proxy(conn)


def read_exact(sock, n):
    buf = b""
    while len(buf) < n:
        chunk = sock.recv(n - len(buf))
        if not chunk:
            raise OSError("closed")
        buf += chunk
    return buf


def read_head(sock):
    head = b""
    while b"\r\n\r\n" not in head:
        chunk = sock.recv(1)
        if not chunk or len(head) > 16384:
            raise OSError("bad header")
        head += chunk
    return head


def onward(host, port):
    """A connection to host:port, through this server's proxy port."""
    up = socket.create_connection(("127.0.0.1", int(os.environ.get("STUB_PORT", "18080"))), timeout=15)
    up.sendall(("CONNECT %s:%d HTTP/1.1\r\nHost: %s:%d\r\n\r\n" % (host, port, host, port)).encode("ascii"))
    status = read_head(up).split(b"\r\n", 1)[0].split()
    if len(status) < 2 or status[1] != b"200":
        up.close()
        return None
    return up


def socks5(conn):
    ver, n = read_exact(conn, 2)
    methods = read_exact(conn, n)
    if 0 not in methods:
        conn.sendall(b"\x05\xff")
        return None
    conn.sendall(b"\x05\x00")
    ver, cmd, _, atyp = read_exact(conn, 4)
    if atyp == 1:
        host = socket.inet_ntoa(read_exact(conn, 4))
    elif atyp == 3:
        host = read_exact(conn, read_exact(conn, 1)[0]).decode("ascii", "replace")
    elif atyp == 4:
        host = socket.inet_ntop(socket.AF_INET6, read_exact(conn, 16))
    else:
        conn.sendall(b"\x05\x08\x00\x01" + bytes(6))
        return None
    port = int.from_bytes(read_exact(conn, 2), "big")
    if cmd != 1:
        conn.sendall(b"\x05\x07\x00\x01" + bytes(6))
        return None
    if is_fixed_gate(host):
        conn.sendall(b"\x05\x00\x00\x01" + bytes(6))
        return as_gate(conn)
    up = onward(host, port)
    conn.sendall((b"\x05\x00" if up else b"\x05\x05") + b"\x00\x01" + bytes(6))
    return up


def http_proxy(conn):
    head = read_head(conn)
    method, target = (head.split(b"\r\n", 1)[0].split(b" ") + [b""])[:2]
    if method == b"CONNECT":
        host, _, port = target.decode("ascii", "replace").rpartition(":")
        up = onward(host.strip("[]"), int(port or 443))
        conn.sendall(b"HTTP/1.1 200 Connection established\r\n\r\n" if up else b"HTTP/1.1 502 Bad Gateway\r\n\r\n")
        return up
    if target.startswith(b"http://"):
        # A plain request with an absolute URL, which this server takes as it is.
        up = socket.create_connection(("127.0.0.1", int(os.environ.get("STUB_PORT", "18080"))), timeout=15)
        up.sendall(head)
        return up
    conn.sendall(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
    return None


def relay(a, b):
    a.settimeout(None)
    b.settimeout(None)

    def pump(src, dst):
        try:
            while True:
                data = src.recv(16384)
                if not data:
                    break
                dst.sendall(data)
        except OSError:
            pass
        try:
            dst.shutdown(socket.SHUT_WR)
        except OSError:
            pass

    t = threading.Thread(target=pump, args=(b, a), daemon=True)
    t.start()
    pump(a, b)
    t.join()
