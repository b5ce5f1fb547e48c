"""ttyd_stub.py - small working replacement for ttyd (web terminal) plus tab API and status
page, as RackTerm's client expects them. For runs and checks; not the real ttyd.

Start: python3 stubs/ttyd_stub.py --port 7681 [--bind 127.0.0.1] [--user U --password P]
       [--tabs /api] [--page /status] [--command "bash -i"]

GET <any base>token, <base>ws (WebSocket "tty"): runs --command (shlex split) on a pty.
?arg=X -> env TTYD_ARG=X; a "{arg}" in the command is replaced by X ('' if none).
"""
import argparse, base64, contextlib, fcntl, hashlib, hmac, itertools, json, os, pty, secrets, shlex, signal
import socket, struct, termios, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

GUID, CLOSE = '258EAFA5-E914-47DA-95CA-C5AB0DC85B11', (1000).to_bytes(2, 'big')
TOKENS, TABS, IDS, LOCK = set(), [], itertools.count(1), threading.Lock()


def size(j):
    return struct.pack('HHHH', int(j.get('rows') or 24), int(j.get('columns') or 80), 0, 0)


class H(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, body, ctype='application/json', auth=False):
        body = body if type(body) is bytes else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', len(body))
        if auth:
            self.send_header('WWW-Authenticate', 'Basic realm="ttyd"')
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self, meth='GET'):
        if A.auth and not hmac.compare_digest(self.headers.get('Authorization', '').encode(), A.auth):
            return self.reply(401, {}, auth=True)
        u = urlsplit(self.path)
        p, tabs, get = u.path, (A.tabs or '').rstrip('/') + '/tabs', meth == 'GET'
        if A.tabs and p.startswith(tabs):
            with LOCK:
                return self.tab_api(meth, p[len(tabs):])
        if get and p == A.page:
            t = time.strftime('%Y-%m-%d %H:%M:%S %z')
            return self.reply(200, f'<title>ttyd stub</title><p>Server time: {t}'.encode(), 'text/html')
        if get and p.endswith('/token'):
            t = secrets.token_hex(16)
            TOKENS.add(t)
            return self.reply(200, {'token': t})
        if get and p.endswith('/ws') and self.headers.get('Upgrade', '').lower() == 'websocket':
            return self.ws(parse_qs(u.query).get('arg', [''])[0])
        self.reply(404, {})

    def do_POST(self):
        self.do_GET('POST')

    def tab_api(self, meth, sub):
        if meth == 'GET':
            return self.reply(200 if sub in ('', '/') else 404, {'tabs': TABS})
        try:
            j = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or '{}')
        except ValueError:
            return self.reply(400, {'tabs': TABS})
        if sub == '/open':
            n = j.get('name') or j.get('host', '')
            tab = {'id': f't{next(IDS)}', 'title': n, 'host': j.get('host', ''), 'session': n}
            TABS.append(tab)
            return self.reply(200, {'tab': tab, 'tabs': TABS})
        tab = [t for t in TABS if t['id'] == j.get('id')]
        if sub == '/close' and tab:
            TABS.remove(tab[0])
            return self.reply(200, {'tabs': TABS})
        self.reply(404, {'tabs': TABS})

    def recv(self):
        r = self.rfile.read
        a, b = r(2)
        n = b & 127
        if n > 125:
            n = int.from_bytes(r(2 if n == 126 else 8), 'big')
        m = r(4) if b & 128 else bytes(4)
        d, k = r(n), int.from_bytes((m * (n // 4 + 1))[:n], 'big')
        assert len(d) == n
        return a & 15, (int.from_bytes(d, 'big') ^ k).to_bytes(n, 'big')

    def send(self, op, d=b''):
        n = len(d)
        h = bytes([n]) if n < 126 else b'\x7e' + n.to_bytes(2, 'big') if n < 65536 else b'\x7f' + n.to_bytes(8, 'big')
        with self.lk:
            if not self.closed:
                self.closed = op == 8
                self.wfile.write(bytes([0x80 | op]) + h + d)

    def ws(self, arg):
        self.close_connection, self.lk, self.closed = True, threading.Lock(), False
        key = self.headers.get('Sec-WebSocket-Key', '') + GUID
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
        if 'tty' in self.headers.get('Sec-WebSocket-Protocol', '').replace(' ', '').split(','):
            self.send_header('Sec-WebSocket-Protocol', 'tty')
        self.end_headers()
        try:
            hello = json.loads(self.recv()[1])
            assert hello['AuthToken'] in TOKENS
        except Exception:
            return self.send(8, (1008).to_bytes(2, 'big'))
        argv = [a.replace('{arg}', arg) for a in shlex.split(A.command)]
        env = dict(os.environ, TERM='xterm-256color', **({'TTYD_ARG': arg} if arg else {}))
        pid, fd = pty.fork()
        if pid == 0:
            try:
                fcntl.ioctl(0, termios.TIOCSWINSZ, size(hello))
                os.execvpe(argv[0], argv, env)
            finally:
                os._exit(127)
        self.send(2, b'1' + f'{os.path.basename(argv[0])} ({arg or socket.gethostname()})'.encode())

        def pump():  # pty -> client; when the shell exits: close 1000, stop reading
            try:
                while d := os.read(fd, 65536):
                    self.send(2, b'0' + d)
            except OSError:
                pass
            with contextlib.suppress(OSError):
                self.send(8, CLOSE)
                self.connection.shutdown(socket.SHUT_RD)
        (th := threading.Thread(target=pump, daemon=True)).start()
        try:
            while (f := self.recv())[0] != 8:
                op, d = f
                t = d[:1] if op in (1, 2) else b''
                if op == 9:
                    self.send(10, d)
                elif t == b'0':
                    os.write(fd, d[1:])
                elif t == b'1':
                    fcntl.ioctl(fd, termios.TIOCSWINSZ, size(json.loads(d[1:])))
                    os.kill(pid, signal.SIGWINCH)
            self.send(8, CLOSE)
        except Exception:
            pass
        os.kill(pid, signal.SIGHUP)  # not reaped yet, so the pid is still ours
        th.join()
        os.waitpid(pid, 0)
        os.close(fd)


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=7681)
    ap.add_argument('--bind', default='127.0.0.1')
    ap.add_argument('--command', default='bash -i')
    for o in ('--user', '--password', '--tabs', '--page'):
        ap.add_argument(o)
    A = ap.parse_args()
    A.auth = (A.user or A.password) and b'Basic ' + base64.b64encode(f'{A.user or ""}:{A.password or ""}'.encode())
    ThreadingHTTPServer((A.bind, A.port), H).serve_forever()
