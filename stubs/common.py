"""Shared plumbing of the stand-in servers in this folder: a threaded HTTP server on this machine's
loopback that hands each request to a handler function, answers JSON and serves files with byte
ranges as a media player asks for them. Not a stand-in itself."""
import argparse
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Reply:
    def __init__(self, status=200, body=b"", kind="application/json", headers=None, pace=0):
        self.status, self.body, self.kind, self.headers = status, body, kind, headers or {}
        self.pace = pace  # bytes a second after the first second's worth; 0 sends at once


def json_reply(value, status=200):
    return Reply(status, json.dumps(value).encode("utf-8"))


def file_reply(path, range_header):
    """Serves a file whole or the part a Range header asks for. Audio goes out at its own byte rate,
    as a stream over a network arrives, so that a player plays it in real time."""
    if not os.path.isfile(path):
        return json_reply({"error": "not found"}, 404)
    with open(path, "rb") as f:
        data = f.read()
    kind = "audio/wav" if path.endswith(".wav") else "image/png" if path.endswith(".png") else \
        "application/vnd.android.package-archive"
    pace = int.from_bytes(data[28:32], "little") if path.endswith(".wav") else 0
    match = re.match(r"bytes=(\d*)-(\d*)", range_header or "")
    if not match or not (match.group(1) or match.group(2)):
        return Reply(200, data, kind, {"Accept-Ranges": "bytes"}, pace)
    if match.group(1):
        start = int(match.group(1))
        end = min(int(match.group(2)), len(data) - 1) if match.group(2) else len(data) - 1
    else:
        start, end = max(0, len(data) - int(match.group(2))), len(data) - 1
    if start >= len(data):
        return Reply(416, b"", kind, {"Content-Range": "bytes */%d" % len(data)})
    return Reply(206, data[start:end + 1], kind,
                 {"Accept-Ranges": "bytes", "Content-Range": "bytes %d-%d/%d" % (start, end, len(data))}, pace)


class Request:
    def __init__(self, handler):
        parts = urlsplit(handler.path)
        self.method, self.path, self.headers = handler.command, parts.path, handler.headers
        self.query = {key: values[-1] for key, values in parse_qs(parts.query, keep_blank_values=True).items()}
        length = int(handler.headers.get("Content-Length") or 0)
        raw = handler.rfile.read(length) if length else b""
        try:
            self.body = json.loads(raw) if raw else {}
        except ValueError:
            self.body = {}
        self.base = "http://" + (handler.headers.get("Host") or "127.0.0.1")


def serve(description, handle):
    """Parses --data and --port, then answers every request with handle(request, data folder)."""
    parser = argparse.ArgumentParser(description=description)
    parser.add_argument("--data", required=True, help="data folder")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1; 0 picks a free one")
    args = parser.parse_args()
    folder = os.path.abspath(args.data)

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def answer(self):
            try:
                reply = handle(Request(self), folder)
            except Exception as error:  # a fault of the stand-in shows as a server error
                reply = json_reply({"error": str(error)}, 500)
            self.send_response(reply.status)
            self.send_header("Content-Type", reply.kind)
            self.send_header("Content-Length", str(len(reply.body)))
            for key, value in reply.headers.items():
                self.send_header(key, value)
            self.end_headers()
            if self.command == "HEAD":
                return
            if not reply.pace:
                self.wfile.write(reply.body)
                return
            self.wfile.write(reply.body[:reply.pace])
            for offset in range(reply.pace, len(reply.body), reply.pace // 10):
                time.sleep(0.1)
                self.wfile.write(reply.body[offset:offset + reply.pace // 10])

        do_GET = do_POST = do_PATCH = do_HEAD = answer

        def log_message(self, *args):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)
