#!/usr/bin/env python3
"""Stand-in for the app's hosted backend (a Supabase-style REST API), which can't be had here.

Serves POST /rest/v1/rpc/<name> with a JSON body of p_* fields and answers JSON, keeping what is
sent in memory (one dict, DB). Each rpc_*.py beside this file registers the RPCs of one part of
the app with @rpc. Usage: python3 stubs/server.py [PORT]  (0 picks a free port); it prints
"listening on PORT" once ready. The app reaches it through the backend_url setting.
"""
import glob, importlib.util, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DB = {}
LOCK = threading.Lock()
RPCS = {}


class RpcError(Exception):
    """Answered as HTTP 400 with {"message": ...}."""


def rpc(fn):
    RPCS[fn.__name__] = fn
    return fn


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        prefix = '/rest/v1/rpc/'
        name = self.path[len(prefix):] if self.path.startswith(prefix) else None
        if name not in RPCS:
            return self.answer(404, {'message': f'no such rpc: {self.path}'})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
            with LOCK:
                result = RPCS[name](**body)
            self.answer(200, result)
        except (RpcError, TypeError, ValueError, KeyError) as e:
            self.answer(400, {'message': str(e)})

    def answer(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def load_rpcs():
    sys.modules.setdefault('server', sys.modules[__name__])
    for path in sorted(glob.glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'rpc_*.py'))):
        spec = importlib.util.spec_from_file_location(os.path.basename(path)[:-3], path)
        spec.loader.exec_module(importlib.util.module_from_spec(spec))


if __name__ == '__main__':
    load_rpcs()
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 54321), Handler)
    print(f'listening on {server.server_address[1]}', flush=True)
    server.serve_forever()
