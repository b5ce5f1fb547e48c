"""anthropic_stub.py - plain stand-in for Anthropic's Messages API (runs/checks; not the real
API). Start: python3 stubs/anthropic_stub.py --port 8089 --key test-key"""
import argparse, json, secrets, shlex
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class H(BaseHTTPRequestHandler):
    def out(self, code, o):
        b = json.dumps(o).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', len(b))
        self.end_headers()
        self.wfile.write(b)

    def do_POST(self):
        e = lambda c, t, m: self.out(c, {'type': 'error', 'error': {'type': t, 'message': m}})
        if self.headers.get('x-api-key') != A.key:
            return e(401, 'authentication_error', 'invalid x-api-key')
        if not self.headers.get('anthropic-version'):
            return e(400, 'invalid_request_error', 'anthropic-version header is required')
        q = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        u, scr = [m['content'] for m in q['messages'] if m['role'] == 'user'][-1], None
        if u.startswith('Terminal screen:\n'):  # as Ai.kt sends it
            scr, u = u[17:].rsplit('\n\n', 1)
        ask = u.split('\n')[0]
        if 'command' in str(q.get('system')):
            t = 'echo ' + shlex.quote(ask)
        else:
            t = f'You asked: {ask}' + (f'\nScreen lines: {len(scr.splitlines())}' if scr else '')
        self.out(200, {'id': 'msg_' + secrets.token_hex(8), 'type': 'message', 'role': 'assistant', 'model':
                       q['model'], 'content': [{'type': 'text', 'text': t}], 'stop_reason': 'end_turn',
                       'usage': {'input_tokens': len(str(q).split()), 'output_tokens': len(t.split())}})


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8089)
    ap.add_argument('--key', required=True)
    A = ap.parse_args()
    ThreadingHTTPServer(('127.0.0.1', A.port), H).serve_forever()
