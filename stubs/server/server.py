#!/usr/bin/env python3
"""Stand-in for the «Дела» servers, which can't be had here; run on this machine.

Main port (default 8765), the address the app's setting «server» points at:
  POST /sinhr/<workspace>   shared-workspace sync: stores each device's changes under a growing
                            cursor and hands every device what the others sent after its cursor,
                            with the members and whom each lets see their tasks (SinhrSet);
  POST /svyazka/<step>      phone link (BankSet): kod (issue a one-time code), svyazat (check it and
                            join), otvyazat, obmen (settings, hidden phrases and shared recordings);
  POST /sbor/sobytiya, /sbor/fayl?imya=   keeps what Sbor sends; GET /sbor/ lists it.
Tester port (default 8766), the setting «testery_adres»: the tester access server, which refuses
every request.

usage: server.py [--port 8765] [--testery-port 8766] [--dir DIR]
"""
import argparse, json, os, secrets, string, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

lock = threading.Lock()
seq = 0
sinhr = {}        # workspace -> [(seq, from, change)]
uchastniki = {}   # workspace -> {id: {"id", "imya", "razreshayu"}}
gruppy = {}       # group -> {"chleny": set, "nastroyki": {}, "izmeneno": 0, "ot": "", "skryto": set, "zapisi": [(seq, from, z)]}
kody = {}         # one-time code -> group


def sled():
    global seq
    seq += 1
    return seq


def novyy_kod():
    return "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(6))


def sinhronizirovat(pr, z):
    ya = z.get("ya", "")
    with lock:
        spisok = sinhr.setdefault(pr, [])
        posle = int(z.get("posle", 0))
        otvet = [ch for (s, ot, ch) in spisok if s > posle and ot != ya]
        for ch in z.get("izm", []):
            spisok.append((sled(), ya, ch))
        chleny = uchastniki.setdefault(pr, {})
        if ya:
            chleny[ya] = {"id": ya, "imya": z.get("imya", "") or chleny.get(ya, {}).get("imya", ""),
                          "razreshayu": z.get("razreshayu", [])}
        kursor = max([posle] + [s for (s, _, _) in spisok])
        return {"izm": otvet, "kursor": kursor, "uchastniki": list(chleny.values())}


def svyazka(shag, z):
    ya = z.get("ya", "")
    with lock:
        if shag == "kod":
            gr = z.get("gruppa") or secrets.token_hex(8)
            g = gruppy.setdefault(gr, {"chleny": set(), "nastroyki": {}, "izmeneno": 0, "ot": "", "skryto": set(), "zapisi": []})
            g["chleny"].add(ya)
            kod = novyy_kod()
            kody[kod] = gr
            return {"kod": kod, "gruppa": gr, "telefonov": len(g["chleny"])}
        if shag == "svyazat":
            gr = kody.pop(str(z.get("kod", "")).upper(), None)
            if gr is None:
                return {"ok": False}
            g = gruppy[gr]
            g["chleny"].add(ya)
            return {"ok": True, "gruppa": gr, "kod": "", "telefonov": len(g["chleny"])}
        g = gruppy.get(z.get("gruppa", ""))
        if g is None or ya not in g["chleny"]:
            return {"ok": False}
        if shag == "otvyazat":
            g["chleny"].discard(ya)
            return {"ok": True}
        if shag == "obmen":
            if int(z.get("izmeneno", 0)) > g["izmeneno"] and z.get("nastroyki"):
                g["nastroyki"], g["izmeneno"], g["ot"] = z["nastroyki"], int(z["izmeneno"]), ya
            g["skryto"].update(z.get("skryt", []))
            posle = int(z.get("posle", 0))
            otvet = [zp for (s, ot, zp) in g["zapisi"] if s > posle and ot != ya]
            for zp in z.get("zapisi", []):
                g["zapisi"].append((sled(), ya, zp))
            return {"ok": True, "telefonov": len(g["chleny"]), "kursor": seq, "vedushchiy": False,
                    "nastroyki": g["nastroyki"] if g["ot"] != ya else {}, "skryto": sorted(g["skryto"]), "zapisi": otvet}
    return None


class Osnovnoy(BaseHTTPRequestHandler):
    papka = "."

    def log_message(self, *a):
        pass

    def otvetit(self, kod, telo):
        b = json.dumps(telo, ensure_ascii=False).encode()
        self.send_response(kod)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        if urlparse(self.path).path.rstrip("/") == "/sbor":
            p = os.path.join(self.papka, "sbor")
            sob = os.path.join(p, "sobytiya.jsonl")
            stroki = open(sob, encoding="utf-8").read().splitlines() if os.path.exists(sob) else []
            fayly = sorted(f for f in os.listdir(p) if f != "sobytiya.jsonl") if os.path.isdir(p) else []
            return self.otvetit(200, {"sobytiya": [json.loads(s) for s in stroki if s], "fayly": fayly})
        self.otvetit(404, {})

    def do_POST(self):
        u = urlparse(self.path)
        telo = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        chasti = u.path.strip("/").split("/")
        if chasti[0] == "sbor":
            p = os.path.join(self.papka, "sbor")
            os.makedirs(p, exist_ok=True)
            if chasti[-1] == "sobytiya":
                with lock, open(os.path.join(p, "sobytiya.jsonl"), "ab") as f:
                    f.write(telo if telo.endswith(b"\n") else telo + b"\n")
            else:
                imya = os.path.basename(parse_qs(u.query).get("imya", ["fayl"])[0])
                with open(os.path.join(p, imya), "wb") as f:
                    f.write(telo)
            return self.otvetit(200, {"ok": True})
        z = json.loads(telo or b"{}")
        if chasti[0] == "sinhr" and len(chasti) == 2:
            return self.otvetit(200, sinhronizirovat(chasti[1], z))
        if chasti[0] == "svyazka" and len(chasti) == 2:
            o = svyazka(chasti[1], z)
            if o is not None:
                return self.otvetit(200, o)
        self.otvetit(404, {"ok": False})


class Testery(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def otkaz(self):
        b = b'{"ok": false}'
        self.send_response(403)
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    do_GET = do_POST = otkaz


if __name__ == "__main__":
    a = argparse.ArgumentParser()
    a.add_argument("--port", type=int, default=8765)
    a.add_argument("--testery-port", type=int, default=8766)
    a.add_argument("--dir", default="target/server")
    p = a.parse_args()
    os.makedirs(p.dir, exist_ok=True)
    Osnovnoy.papka = p.dir
    t = ThreadingHTTPServer(("localhost", p.testery_port), Testery)
    threading.Thread(target=t.serve_forever, daemon=True).start()
    s = ThreadingHTTPServer(("localhost", p.port), Osnovnoy)
    print(f"server: localhost:{s.server_port}, testers: localhost:{t.server_port}", flush=True)
    s.serve_forever()
