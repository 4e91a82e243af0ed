# Stand-in for the app's subscription backend: device connect and pairing,
# session tokens, account status, renewal, access and list selection, plus
# per-device support requests (chamados) and the app update check/APK download.
# It keeps everything in memory and ALWAYS refuses the subscription.
# Usage: python3 stubs/backend.py PORT [--latest-version CODE NAME]
#   (serves http://127.0.0.1:PORT/api/v1/; latest app defaults to 33 "0.19.1", the
#   app's current version, so by default there is no update)
import argparse
import json
import secrets
import string
import sys
import threading
from datetime import datetime, timedelta, timezone
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/v1"
LOCK = threading.Lock()
DEVICES = {}  # device_id -> {"kind", "support_code", "registered_at"}
TOKENS = {}   # token -> device_id
CODES = {}    # support_code -> device_id
REQUESTS = []  # support requests, oldest first; each dict carries its "device_id"
REQUEST_LIMIT = 5
REQUEST_TYPES = {"MOVIE": "Filme", "SERIES": "Série", "LIVE": "Canal ao vivo", "PROBLEM": "Problema"}
LATEST = {"code": 33, "name": "0.19.1"}  # overridden by --latest-version


def iso(dt):
    return dt.astimezone(timezone.utc).replace(microsecond=0).strftime("%Y-%m-%dT%H:%M:%SZ")


def expired_account(device):
    return {"status": "expired", "active": False, "trial": False, "expired": True,
            "expires_at": iso(device["registered_at"] - timedelta(days=1)),
            "remaining_seconds": 0, "renewal_available": True}


def account_of(device):
    return expired_account(device) if device["kind"] == "connected" else None


def register(device_id, kind):
    """(Re-)register a device; returns (device, new session dict)."""
    now = datetime.now(timezone.utc)
    with LOCK:
        device = DEVICES.get(device_id)
        if device is None:
            code = None
            while code is None or code in CODES:
                code = "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(6))
            CODES[code] = device_id
            device = DEVICES[device_id] = {"device_id": device_id, "support_code": code}
        device["kind"] = kind
        device["registered_at"] = now
        token = secrets.token_hex(32)
        TOKENS[token] = device_id
    return device, {"token": token, "expires_at": iso(now + timedelta(days=30))}


def apk_body(code, size=64 * 1024):
    """Deterministic stand-in APK bytes (zip magic first) for a version code."""
    return b"PK\x03\x04" + bytes((i * 31 + code) % 251 for i in range(size - 4))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        body = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def fail(self, status, message):
        self.send(status, {"success": False, "message": message})

    def read_body(self):
        """Always consume the body (keeps keep-alive connections in sync); None if not a JSON object."""
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            data = json.loads(raw or b"{}")
        except ValueError:
            return None
        return data if isinstance(data, dict) else None

    def key_ok(self):
        ok = bool((self.headers.get("X-Zalranix-Key") or "").strip())
        return ok or self.fail(401, "Chave de conexão inválida.")

    def session_device(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        with LOCK:
            device = DEVICES.get(TOKENS.get(token))
        return device or self.fail(401, "Sessão inválida.")

    def required(self, *fields):
        if self.data is None:
            return self.fail(400, "Corpo JSON inválido.")
        missing = [f for f in fields if not str(self.data.get(f) or "").strip()]
        return not missing or self.fail(400, "Campo obrigatório ausente: " + ", ".join(missing) + ".")

    def connect(self):
        if not (self.key_ok() and self.required("device_id")):
            return
        device, session = register(str(self.data["device_id"]), "connected")
        self.send(200, {"success": True, "state": "expired", "session": session,
                        "account": expired_account(device), "message": None})

    def pair(self):
        if not (self.key_ok() and self.required("device_id", "device_fingerprint")):
            return
        device, session = register(str(self.data["device_id"]), "paired")
        code = device["support_code"]
        self.send(200, {"success": True, "state": "pending",
                        "device": {"device_id": device["device_id"], "support_code": code, "status": "pending"},
                        "session": session,
                        "pairing": {"sigma_called": False, "trial_created": False,
                                    "message": f"Informe o código de atendimento {code} ao vendedor "
                                               "para vincular este aparelho."}})

    def status(self):
        device = self.session_device()
        if device:
            self.send(200, {"success": True, "device_id": device["device_id"],
                            "support_code": device["support_code"], "account": account_of(device)})

    def renewal(self):
        device = self.session_device()
        if device:
            port = self.server.server_address[1]
            self.send(200, {"success": True, "account": account_of(device),
                            "renewal_url": f"http://127.0.0.1:{port}/renew/{device['support_code']}"})

    def access(self):
        device = self.session_device()
        if device:
            self.send(200, {"success": False, "account": account_of(device), "playback": None,
                            "lists": [], "selected_list_id": None})

    def list_select(self):
        device = self.session_device()
        if device:
            # body {"list_id": N}: no list exists for a refused subscription
            self.send(200, {"success": False, "selected_list_id": None, "list": None})

    def requests_list(self):
        device = self.session_device()
        if device:
            with LOCK:
                mine = [{k: v for k, v in r.items() if k != "device_id"}
                        for r in reversed(REQUESTS) if r["device_id"] == device["device_id"]]
            self.send(200, {"success": True, "requests": mine})

    def request_create(self):
        device = self.session_device()
        if not device:
            return
        if self.data is None:
            return self.fail(400, "Corpo JSON inválido.")
        kind, title = self.data.get("type"), str(self.data.get("title") or "").strip()
        if kind not in REQUEST_TYPES:
            return self.send(422, {"success": False, "error": "invalid_type",
                                   "message": "Tipo de solicitação inválido."})
        if not title:
            return self.send(422, {"success": False, "error": "invalid_title",
                                   "message": "Informe o nome ou assunto da solicitação."})
        details = str(self.data.get("details") or "").strip() or None
        now = datetime.now().strftime("%Y-%m-%d %H:%M")
        with LOCK:
            open_count = sum(r["device_id"] == device["device_id"] and r["status"] == "OPEN" for r in REQUESTS)
            if open_count >= REQUEST_LIMIT:
                return self.send(429, {"success": False, "error": "limit_reached",
                                       "message": f"Você atingiu o limite de {REQUEST_LIMIT} chamados abertos."})
            rid = len(REQUESTS) + 1
            req = {"id": rid, "ticket_number": f"ZX-{rid:04d}", "type": kind, "type_label": REQUEST_TYPES[kind],
                   "title": title, "details": details, "status": "OPEN", "status_label": "Aberto",
                   "admin_response": None, "created_at": now, "updated_at": now,
                   "device_id": device["device_id"]}
            REQUESTS.append(req)
        open_count += 1
        out = {k: req[k] for k in ("id", "ticket_number", "type", "type_label", "title", "status", "status_label")}
        out.update(limit=REQUEST_LIMIT, open_count=open_count, remaining=REQUEST_LIMIT - open_count,
                   message=f"Chamado {req['ticket_number']} criado.")
        self.send(201, {"success": True, "request": out})

    def app_update(self):
        port, code = self.server.server_address[1], LATEST["code"]
        self.send(200, {"version_code": code, "version_name": LATEST["name"],
                        "apk_url": f"http://127.0.0.1:{port}/app/zalranix-{code}.apk"})

    def renew_page(self, code):
        if code not in CODES:
            return self.fail(404, "Não encontrado.")
        code = escape(code)
        page = (f"<!doctype html><html><head><meta charset=\"utf-8\"><title>Renovação {code}</title></head>"
                f"<body><h1>Renovação</h1><p>Código de atendimento: <b>{code}</b></p></body></html>")
        self.send(200, page.encode(), "text/html; charset=utf-8")

    ROUTES = {
        ("POST", PREFIX + "/connect/"): connect,
        ("POST", PREFIX + "/pair/"): pair,
        ("GET", PREFIX + "/status/"): status,
        ("GET", PREFIX + "/renewal/"): renewal,
        ("GET", PREFIX + "/access/"): access,
        ("POST", PREFIX + "/list/select/"): list_select,
        ("GET", PREFIX + "/requests/"): requests_list,
        ("POST", PREFIX + "/requests/"): request_create,
        ("GET", PREFIX + "/app/update/"): app_update,
    }

    def dispatch(self):
        self.data = self.read_body()
        path = self.path.split("?", 1)[0]
        route = self.ROUTES.get((self.command, path))
        if route:
            return route(self)
        if self.command == "GET" and path.startswith("/renew/") and path.count("/") == 2:
            return self.renew_page(path[len("/renew/"):])
        if self.command == "GET" and path == f"/app/zalranix-{LATEST['code']}.apk":
            return self.send(200, apk_body(LATEST["code"]), "application/vnd.android.package-archive")
        self.fail(404, "Não encontrado.")

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = dispatch

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: %s %s\n" % (self.address_string(), fmt % args))


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in subscription backend.")
    parser.add_argument("port", type=int, nargs="?", default=8000)
    parser.add_argument("--latest-version", nargs=2, metavar=("CODE", "NAME"))
    args = parser.parse_args()
    if args.latest_version:
        try:
            LATEST.update(code=int(args.latest_version[0]), name=args.latest_version[1])
        except ValueError:
            parser.error("--latest-version CODE must be an integer")
    port = args.port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write(f"backend stub on http://127.0.0.1:{port}{PREFIX}/\n")
    server.serve_forever()
