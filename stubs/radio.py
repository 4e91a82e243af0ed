# Stand-in for the Radio Browser API (radio-browser.info): station search,
# stations by country code and click counting, with stream URLs on this machine.
# Usage: python3 stubs/radio.py PORT   (binds 127.0.0.1:PORT)
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "stations.json")
with open(DATA, encoding="utf-8") as f:
    STATIONS = json.load(f)
LOCK = threading.Lock()
BASE = ""  # http://127.0.0.1:PORT, set at start

FRAME = bytes([0xFF, 0xFB, 0x90, 0x64]) + bytes(417 - 4)
CHUNK = FRAME * 10            # ~4 KB
CHUNK_DELAY = len(CHUNK) / 16384.0  # ~16 KB/s
STREAM_SECONDS = 60


def public(s):
    out = dict(s)
    for k in ("url", "url_resolved"):
        out[k] = out[k].replace("{base}", BASE)
    return out


def find(uuid):
    for s in STATIONS:
        if s["stationuuid"] == uuid:
            return s
    return None


def select(params, keep):
    p = {k: v[-1] for k, v in params.items()}
    with LOCK:
        rows = [public(s) for s in STATIONS if keep(s)]
    if p.get("hidebroken", "").lower() == "true":
        rows = [s for s in rows if s["lastcheckok"]]
    order = p.get("order") or "name"
    if order not in ("name", "clickcount", "votes"):
        order = "name"
    key = (lambda s: s["name"].lower()) if order == "name" else (lambda s: s[order])
    rows.sort(key=key, reverse=p.get("reverse", "").lower() == "true")
    try:
        limit = max(0, int(p.get("limit", "")))
    except ValueError:
        limit = 100000
    return rows[:limit]


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = urlsplit(self.path)
        path = unquote(parts.path).rstrip("/")
        params = parse_qs(parts.query, keep_blank_values=True)
        seg = path.split("/")[1:]

        if path == "/json/stations/search":
            name = (params.get("name", [""])[-1]).lower()
            return self.send_json(select(params, lambda s: name in s["name"].lower()))
        if seg[:3] == ["json", "stations", "bycountrycodeexact"] and len(seg) == 4:
            cc = seg[3].lower()
            return self.send_json(select(params, lambda s: s["countrycode"].lower() == cc))
        if seg[:3] == ["json", "stations", "byuuid"] and len(seg) == 4:
            with LOCK:
                s = find(seg[3])
                rows = [public(s)] if s else []
            return self.send_json(rows)
        if seg[:2] == ["json", "url"] and len(seg) == 3:
            with LOCK:
                s = find(seg[2])
                if s:
                    s["clickcount"] += 1
                    s = public(s)
            if not s:
                return self.send_json({"ok": "false", "message": "station not found"}, 404)
            return self.send_json({"ok": "true", "message": "retrieved station url",
                                   "stationuuid": s["stationuuid"], "name": s["name"],
                                   "url": s["url_resolved"] or s["url"]})
        if seg[:1] == ["stream"] and len(seg) == 2 and find(seg[1]):
            return self.stream()
        self.send_json({"ok": "false", "message": "not found"}, 404)

    def stream(self):
        self.close_connection = True
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("Connection", "close")
        self.end_headers()
        end = time.monotonic() + STREAM_SECONDS
        try:
            while time.monotonic() < end:
                self.wfile.write(CHUNK)
                self.wfile.flush()
                time.sleep(CHUNK_DELAY)
        except (BrokenPipeError, ConnectionResetError):
            pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    BASE = "http://127.0.0.1:%d" % port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("radio stub on %s" % BASE, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
