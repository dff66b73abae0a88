#!/usr/bin/env python3
"""Stand-in for the app's media server (the real recitation files and their host are unknown).

Serves the placeholder files in stubs/media/ (the remote track, the podcast feed feed.xml and its
episodes) on localhost, a live stream at /stream that loops track.wav to each listener until it
disconnects, and the stream's Shoutcast-style status page /7.html:
current listeners, status, peak, max, unique listeners, bitrate (kbps), song title.

    python3 stubs/media_server.py [port]     (default 8080)
"""
import os
import struct
import sys
import threading
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
LOOPED = os.path.join(MEDIA, "track.wav")
MAX_LISTENERS = 32


def read_wav(path):
    """The looped file's format chunk, its samples and its INFO title."""
    fmt, data, title = b"", b"", ""
    with open(path, "rb") as f:
        raw = f.read()
    at = 12
    while at + 8 <= len(raw):
        kind, size = raw[at:at + 4], struct.unpack("<I", raw[at + 4:at + 8])[0]
        body = raw[at + 8:at + 8 + size]
        if kind == b"fmt ":
            fmt = body
        elif kind == b"data":
            data = body
        elif kind == b"LIST" and body[:4] == b"INFO":
            sub = 4
            while sub + 8 <= len(body):
                key, length = body[sub:sub + 4], struct.unpack("<I", body[sub + 4:sub + 8])[0]
                if key == b"INAM":
                    title = body[sub + 8:sub + 8 + length].rstrip(b"\0").decode("ascii", "replace")
                sub += 8 + length + (length & 1)
        at += 8 + size + (size & 1)
    return fmt, data, title


FMT, SAMPLES, TITLE = read_wav(LOOPED)
BYTES_PER_SECOND = struct.unpack("<I", FMT[8:12])[0]
BITRATE_KBPS = BYTES_PER_SECOND * 8 // 1000
# A stream has no end: the header's sizes say "as long as it goes".
STREAM_HEADER = (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE" + b"fmt " + struct.pack("<I", len(FMT)) + FMT
                 + b"data" + struct.pack("<I", 0xFFFFFFFF - 36))


class Listeners:
    """The /stream listeners: connected now, the peak since start and the addresses seen."""

    def __init__(self):
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = set()

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def status_line(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.current, self.peak, MAX_LISTENERS, len(self.addresses),
                                            BITRATE_KBPS, TITLE)


LISTENERS = Listeners()


class Handler(SimpleHTTPRequestHandler):
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map, **{".wav": "audio/wav"})

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=MEDIA, **kwargs)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.send_body("text/html", ("<html><body>%s</body></html>" % LISTENERS.status_line()).encode("utf-8"))
        elif path == "/stream":
            self.stream()
        elif path == "/feed.xml":
            # The feed names its episodes at localhost:8080; on another port they are here.
            with open(os.path.join(MEDIA, "feed.xml"), "rb") as f:
                feed = f.read().replace(b"localhost:8080", ("localhost:%d" % self.server.server_port).encode())
            self.send_body("application/rss+xml", feed)
        else:
            super().do_GET()

    def send_body(self, content_type, body):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("icy-name", TITLE)
        self.end_headers()
        LISTENERS.join(self.client_address[0])
        try:
            self.wfile.write(STREAM_HEADER)
            chunk = BYTES_PER_SECOND // 4
            while True:
                for at in range(0, len(SAMPLES), chunk):
                    self.wfile.write(SAMPLES[at:at + chunk])
                    self.wfile.flush()
                    time.sleep(len(SAMPLES[at:at + chunk]) / BYTES_PER_SECOND)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            LISTENERS.leave()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("Media server on http://localhost:%d/ (feed.xml, track.wav, stream, 7.html)" % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
