#!/usr/bin/env python3
"""Stand-in for the merchant's payment server (the real one can't be had here), written from the
app's callers and ../shared/API.md. Serves POST /api/device/<endpoint> over https on this machine,
data in memory seeded from stubs/seed.json (or the file named on the command line; its optional
"tokens" are sessions that are already open).

  python3 stubs/server.py [seed.json] [--port 18443]   serve
  python3 stubs/server.py --make-cert                  only make target/stub-tls (self-signed
      localhost certificate, key, and trust.p12 for the JVM that runs the app), then exit

Renewal payments are billing: an order stays "pending"; nothing here marks it paid."""
import calendar, email.parser, http.server, json, os, re, secrets, ssl, subprocess, sys, threading, time

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "..", "target", "stub-tls")
BRAND_CAPS = ["brand_view", "brand_edit", "brand_key", "txn_view", "pm_view", "pm_add", "pm_edit", "pm_secret"]
SECRETS = ["app_key", "app_secret", "username", "password"]
MONEY = re.compile(r"(?:Tk\.?|BDT|৳)\s?([\d,]+(?:\.\d{1,2})?)", re.I)
TRX = re.compile(r"(?:TrxID|TxnID|Txn\s?ID|Trx\s?ID|Transaction\s?ID|TransID)\s*[:\-]?\s*([A-Z0-9]{6,16})", re.I)


def make_cert():
    os.makedirs(TLS, exist_ok=True)
    cert, key, trust = (os.path.join(TLS, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    if os.path.exists(trust):
        return
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", key, "-out", cert],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(time.time() + 6 * 3600))  # Asia/Dhaka


def num(v):
    try:
        return float(str(v).replace(",", ""))
    except ValueError:
        return None


class Refused(Exception):
    def __init__(self, code, message, forbidden=False):
        self.code, self.message, self.forbidden = code, message, forbidden


class Server:
    def __init__(self, seed):
        self.db = json.load(open(seed, encoding="utf-8"))
        self.tokens, self.orders, self.logos = set(self.db.get("tokens", [])), {}, {}
        self.lock = threading.Lock()
        items = self.db["methods"] + self.db["charges"] + self.db["brands"]
        self.next_id = max(int(x["id"]) for x in items if str(x["id"]).isdigit()) + 1

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

    # ---- permissions ----
    def caps(self):
        return set(self.db["device"]["caps"])

    def brand_caps(self, bid):
        b = self.brand(bid)
        return set(b["caps"]) if b else set()

    def need(self, cap, bid=None):
        if cap not in (self.caps() if bid is None else self.brand_caps(bid)):
            raise Refused(403, "এই কাজের অনুমতি নেই (%s)" % cap, True)

    def brand(self, bid):
        return next((b for b in self.db["brands"] if str(b["id"]) == str(bid)), None)

    # ---- endpoints ----
    def login(self, q, host):
        d = self.db["device"]
        if q.get("email", "").strip().lower() != d["email"].lower() or q.get("key", "") != d["key"]:
            raise Refused(200, "Email বা device key ভুল")
        t = secrets.token_hex(16)
        self.tokens.add(t)
        d["model"] = q.get("device", "")
        return {"token": t, "name": d["name"]}

    def perms(self, q, host):
        brands = [{k: b.get(k, "") for k in ("id", "name", "domain", "logo", "caps")} for b in self.db["brands"]]
        return {"caps": sorted(self.caps()), "brands": brands}

    def ping(self, q, host):
        self.db["device"].update(last_seen=now(), pending=q.get("pending", 0), last_sync=q.get("last_sync", 0))
        return {}

    def sms(self, q, host):
        results = []
        for m in q.get("messages", []):
            body = m.get("body", "")
            trx = (TRX.search(body) or [None, ""])[1].upper()
            amt = (MONEY.search(body) or [None, ""])[1].replace(",", "")
            if trx and any(s["trx_id"] == trx for s in self.db["sms"]):
                results.append("duplicate")
                continue
            rec = {"id": self.new_id(), "amount": amt, "trx_id": trx, "device": self.db["device"]["name"],
                   "sender": m.get("sender", ""), "created_at": now(), "body": body, "status": "pending"}
            self.db["sms"].append(rec)
            charge = next((c for c in self.db["charges"] if c["status"] == "pending" and trx and c["trx_id"] == trx
                           and num(c["payable_amount"] or c["amount"]) == num(amt)), None)
            if charge:
                charge.update(status="completed", paid_at=now())
                rec["status"] = "completed"
                self.db["plan"]["txn_used"] += 1
            results.append("verified" if charge else "sent")
        return {"results": results}

    def sms_list(self, q, host):
        self.need("sms_view")
        t = q.get("t", "pending")
        rows = [s for s in reversed(self.db["sms"]) if s["status"] == t][: int(q.get("limit", 50))]
        return {"sms": rows}

    def charges(self, q, host):
        ok = {str(b["id"]) for b in self.db["brands"] if "txn_view" in b["caps"]}
        if q.get("brand_id"):
            self.need("txn_view", q["brand_id"])
            ok = {str(q["brand_id"])}
        elif not ok:
            raise Refused(403, "Transaction দেখার অনুমতি নেই", True)
        rows = [dict(c, brand=self.brand(c["brand_id"])["name"]) for c in reversed(self.db["charges"])
                if str(c["brand_id"]) in ok and q.get("status") in (None, "", c["status"])]
        off = int(q.get("offset", 0))
        return {"charges": rows[off: off + int(q.get("limit", 30))]}

    def brands(self, q, host):
        act = q.get("action")
        fields = ("id", "name", "domain", "logo", "status", "min_amount", "max_amount", "expiry_min")
        if act == "list":
            shown = [b for b in self.db["brands"] if "brand_view" in b["caps"]]
            if not shown and "brand_create" not in self.caps():
                raise Refused(403, "Brand দেখার অনুমতি নেই", True)
            return {"brands": [{k: b[k] for k in fields} for b in shown], "can_create": "brand_create" in self.caps()}
        bid = q.get("id")
        if act == "get":
            if not self.brand_caps(bid) & {"brand_view", "brand_edit"}:
                raise Refused(403, "Brand দেখার অনুমতি নেই", True)
            b = self.brand(bid)
            out = {k: b[k] for k in fields + ("company", "email", "phone")}
            if "brand_key" in b["caps"]:
                out["api_key"] = b["api_key"]
            return {"brand": out}
        if act == "save":
            if not q.get("name", "").strip():
                raise Refused(200, "Brand name দিন")
            if bid:
                self.need("brand_edit", bid)
                b = self.brand(bid)
            else:
                self.need("brand_create")
                b = {"id": self.new_id(), "status": 1, "logo": "", "api_key": secrets.token_hex(20), "caps": list(BRAND_CAPS)}
                self.db["brands"].append(b)
            for k in ("name", "company", "domain", "email", "phone", "min_amount", "max_amount", "expiry_min"):
                b[k] = q.get(k, b.get(k, ""))
            if "logo" in q.get("_files", {}):
                name = "%s-%s" % (b["id"], secrets.token_hex(4))
                self.logos[name] = q["_files"]["logo"]
                b["logo"] = "https://%s/logos/%s" % (host, name)
            return {"message": "Saved" if bid else "Brand তৈরি হয়েছে"}
        if act == "regen_key":
            self.need("brand_key", bid)
            self.brand(bid)["api_key"] = secrets.token_hex(20)
            return {"api_key": self.brand(bid)["api_key"]}
        raise Refused(400, "Unknown action")

    def item(self, m, secret):
        out = {k: v for k, v in m.items() if k not in ("extra", "payload", "brand_id", "method_id")}
        extra = dict(m.get("extra", {}))
        for k in SECRETS:
            extra["has_" + k] = bool(extra.get(k))
            if not secret:
                extra.pop(k, None)
        out["extra"] = extra
        if m["id"] == "bqr":
            out["ready"] = bool(m.get("payload"))
            if secret:
                out["payload"] = m.get("payload", "")
        else:
            kind = m["kind"]
            out["ready"] = bool(m.get("number")) if kind != "live" else all(extra.get("has_" + k) for k in SECRETS)
        return out

    def find(self, bid, mid):
        m = next((m for m in self.db["methods"] if str(m["brand_id"]) == str(bid) and str(m["id"]) == str(mid)), None)
        if not m:
            raise Refused(404, "Method পাওয়া যায়নি")
        return m

    def methods(self, q, host):
        act, bid = q.get("action"), q.get("brand_id")
        if not bid and q.get("id") not in (None, "bqr"):
            bid = next((m["brand_id"] for m in self.db["methods"] if str(m["id"]) == str(q["id"])), None)
        caps = self.brand_caps(bid)
        if act == "list":
            self.need("pm_view", bid)
            items = [self.item(m, "pm_secret" in caps) for m in self.db["methods"] if str(m["brand_id"]) == str(bid)]
            can = {"add": "pm_add" in caps, "clone": "pm_add" in caps}
            can.update({k: "pm_edit" in caps for k in ("toggle", "edit", "sort", "del")})
            return {"items": items, "can": can}
        if act == "catalog":
            self.need("pm_add", bid)
            return {"methods": [{"method_id": c["method_id"], "name": c["name"]} for c in self.db["catalog"]],
                    "settle_banks": self.db["settle_banks"]}
        if act in ("add", "clone"):
            self.need("pm_add", bid)
            if act == "clone":
                src = self.find(bid, q.get("id"))
                new = [dict(json.loads(json.dumps(src)), id=self.new_id(), sort=0, status=0)]
            else:
                cat = {c["method_id"]: c for c in self.db["catalog"]}
                new = [{"id": self.new_id(), "brand_id": int(bid), "method_id": i, "name": cat[i]["name"], "kind": cat[i]["kind"],
                        "logo": cat[i].get("logo", ""), "number": "", "label": "", "disp_name": "", "badge": "", "status": 0,
                        "sort": 0, "extra": {}} for i in q.get("method_ids", []) if i in cat]
            self.db["methods"] += new
            return {"message": "%d টি method যোগ হয়েছে" % len(new)}
        self.need("pm_edit", bid)
        if act == "toggle":
            m = self.find(bid, q.get("id"))
            m["status"] = 0 if m.get("status") == 1 else 1
            return {"message": "Updated"}
        if act == "delete":
            self.db["methods"].remove(self.find(bid, q.get("id")))
            return {"message": "Deleted"}
        if act == "sort":
            for pos, key in enumerate(q.get("order", []), 1):
                self.find(bid, key[2:] if key.startswith("pm") else key)["sort"] = pos
            return {}
        if act == "save":
            m = self.find(bid, q.get("id"))
            extra = m.setdefault("extra", {})
            m["status"] = int(q.get("status", m.get("status", 0)))
            for k in ("label", "disp_name", "badge", "min_amount", "max_amount", "fixed_charge", "pct_charge",
                      "fixed_discount", "pct_discount", "window_min", "number", "settle_bank_id", "payload"):
                if k in q:
                    m[k] = q[k]
            if "acc_no" in q:
                m["number"] = q["acc_no"]
            for k in ("acc_name", "bank_name", "branch", "swift", "routing"):
                if k in q:
                    extra[k] = q[k]
            for k in SECRETS + ["base"]:
                if q.get("bk_" + k):
                    extra[k] = q["bk_" + k]
            return {"message": "Saved"}
        raise Refused(400, "Unknown action")

    def plan(self, q, host):
        act, p = q.get("action"), self.db["plan"]
        if act == "status":
            self.need("plan_view")
            exp = calendar.timegm(time.strptime(p["expires_at"], "%Y-%m-%d %H:%M:%S")) - 6 * 3600
            return {"plan": dict(p, active=exp > time.time()), "server_ts": int(time.time()),
                    "can_renew": "plan_renew" in self.caps(), "gateways": self.db["gateways"]}
        self.need("plan_renew")
        if act == "renew":
            if q.get("gateway") not in [g["id"] for g in self.db["gateways"]]:
                raise Refused(200, "Unknown gateway")
            oid = self.new_id()
            self.orders[oid] = {"status": "pending", "gateway": q["gateway"], "amount": p["price"]}
            return {"order_id": oid, "payment_url": "https://%s/pay/%d" % (host, oid)}
        if act == "order_status":
            o = self.orders.get(int(q.get("order_id", 0)))
            if not o:
                raise Refused(404, "Order পাওয়া যায়নি")
            return {"order": {"status": o["status"]}}
        raise Refused(400, "Unknown action")


class Handler(http.server.BaseHTTPRequestHandler):
    def reply(self, code, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        srv = self.server.app
        if self.path.startswith("/logos/") and self.path[7:] in srv.logos:
            mime, data = srv.logos[self.path[7:]]
            return self.reply(200, data, mime)
        m = re.match(r"/pay/(\d+)$", self.path)
        if m and int(m.group(1)) in srv.orders:
            o = srv.orders[int(m.group(1))]
            page = "<html><body><h2>Order %s</h2><p>৳%s via %s</p><p>Status: %s</p></body></html>" % (
                m.group(1), o["amount"], o["gateway"], o["status"])
            return self.reply(200, page.encode(), "text/html; charset=utf-8")
        self.reply(404, {"status": False, "message": "Not found"})

    def do_POST(self):
        srv = self.server.app
        m = re.match(r"/api/device/(\w+)\.php$", self.path)
        fn = m and getattr(srv, m.group(1), None)
        if not fn:
            return self.reply(404, {"status": False, "message": "Not found"})
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/"):
            msg = email.parser.BytesParser().parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            q = {"_files": {}}
            for part in msg.get_payload():
                name, data = part.get_param("name", header="content-disposition"), part.get_payload(decode=True)
                if part.get_filename():
                    q["_files"][name] = (part.get_content_type(), data)
                else:
                    q[name] = data.decode("utf-8")
        else:
            q = json.loads(raw or b"{}")
        token = self.headers.get("Authorization", "").removeprefix("Bearer ") or q.get("token")
        with srv.lock:
            try:
                if fn.__name__ != "login" and token not in srv.tokens:
                    raise Refused(401, "Session শেষ, আবার login করুন")
                out = fn(q, self.headers.get("Host", "localhost"))
                self.reply(200, dict(out, status=True))
            except Refused as e:
                self.reply(e.code, dict({"status": False, "message": e.message}, **({"code": "forbidden"} if e.forbidden else {})))

    def log_message(self, *a):
        pass


def main(argv):
    make_cert()
    if "--make-cert" in argv:
        return
    port = int(argv[argv.index("--port") + 1]) if "--port" in argv else 18443
    seeds = [a for a in argv if a.endswith(".json")]
    httpd = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    httpd.app = Server(seeds[0] if seeds else os.path.join(HERE, "seed.json"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(TLS, "cert.pem"), os.path.join(TLS, "key.pem"))
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    print("stub server on https://localhost:%d" % port, flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
