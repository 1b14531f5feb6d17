#!/usr/bin/env python3
"""Stand-in for the game's login server, for local runs and tests (not the real server).

It speaks the client's login protocol (app.ui.LoginClient) on 127.0.0.1:
  client -> server: [u16 n][n bytes], the body starting with the opcode;
  server -> client: [u16 n][u8 id][n-1 payload bytes] (n counts the id).
All numbers are little-endian. Answers are computed from what the client sends and from the data
beside this file:
  3  login (nation, protocol, version, channel) -> logged; no account name or password reaches
     this server: the client sends them to the game server, whose stand-in checks accounts.txt
  19 join                    -> 50, the manifest of the packs in packs/ (version and size of each)
  12 graphics pack N         -> 40, (41, 42...)*, 43 for packs/packN
  13 dictionary (language)   -> the same for packs/pack3, as pack 3
  20 sound pack ("ogg")      -> the same for packs/pack5, as pack 5
  18 downloads done          -> logged
  17 message of the day      -> 20 with the last line of motd.txt, numbered by its line
  16 game server (world)     -> 100 with --game-host/--game-port (and the byte that clients past
                                version 228 read before them); world 0 (a new character has
                                none yet) gets the stand-in's world, --world
A pack or format it does not hold is answered with 11 and a message.

    python3 stubs/login_server.py --port 7171 --game-host 127.0.0.1 --game-port 7172
"""
import argparse
import os
import socketserver
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LANGUAGES = ["en", "id", "ms", "pt", "th", "pl", "es"]  # dictionary language ids, as the client numbers them
CHUNK = 8192


def pack_files(number):
    """(relative path, bytes) of every file of packs/pack<number>, dot files left out."""
    root = os.path.join(HERE, "packs", "pack%d" % number)
    files = []
    for folder, dirs, names in os.walk(root):
        dirs.sort()
        for name in sorted(names):
            if not name.startswith("."):
                path = os.path.join(folder, name)
                with open(path, "rb") as f:
                    files.append((os.path.relpath(path, root).replace(os.sep, "/"), f.read()))
    return files


def pack_info(number):
    """(version, size): the version is computed from the content, so any change is a new version."""
    files = pack_files(number)
    crc = 0
    for rel, data in files:
        crc = zlib.crc32(data, zlib.crc32(rel.encode(), crc))
    return crc % 65535 + 1, sum(len(data) for _, data in files)


def graphics_packs():
    return sorted(int(d[4:]) for d in os.listdir(os.path.join(HERE, "packs"))
                  if d.startswith("pack") and d[4:].isdigit() and int(d[4:]) not in (3, 5))


def rstr(text):
    b = text.encode("utf-8")
    return (bytes([len(b)]) if len(b) < 255 else b"\xff" + struct.pack("<H", len(b))) + b


def log(*args):
    print(*args, flush=True)


def recv_exact(sock, n):
    data = b""
    while len(data) < n:
        part = sock.recv(n - len(data))
        if not part:
            raise EOFError
        data += part
    return data


class Reader:
    def __init__(self, data):
        self.data, self.pos = data, 0

    def take(self, fmt):
        v = struct.unpack_from("<" + fmt, self.data, self.pos)
        self.pos += struct.calcsize("<" + fmt)
        return v[0]

    def wstr(self):
        n = self.take("B")
        n = self.take("H") if n == 0xFF else n
        self.pos += n
        return self.data[self.pos - n:self.pos].decode("utf-8", "replace")


class LoginHandler(socketserver.BaseRequestHandler):
    def send(self, packet_id, payload=b""):
        self.request.sendall(struct.pack("<HB", 1 + len(payload), packet_id) + payload)

    def log(self, text):
        log("[login %s:%d] %s" % (self.client_address + (text,)))

    def handle(self):
        self.nation, self.version = "en", 0
        self.log("connected")
        try:
            while True:
                n = struct.unpack("<H", recv_exact(self.request, 2))[0]
                body = recv_exact(self.request, n)
                self.dispatch(body[0], Reader(body[1:]))
        except (EOFError, ConnectionError):
            self.log("disconnected")

    def dispatch(self, op, r):
        if op == 3:
            r.take("B")
            self.nation = r.wstr()
            protocol, self.version = r.take("B"), r.take("H")
            r.take("B")
            channel = r.wstr()
            self.log("3 login: nation=%s protocol=%d version=%d channel=%s" % (self.nation, protocol, self.version, channel))
        elif op == 19:
            slot, index = r.take("B"), r.take("B")
            self.log("19 join: slot=%d index=%d -> 50 manifest" % (slot, index))
            self.send_manifest()
        elif op == 12:
            number = r.take("B")
            self.log("12 graphics pack %d" % number)
            if number in graphics_packs():
                self.send_pack(number, number)
            else:
                self.error("No graphics pack %d here" % number)
        elif op == 13:
            language = r.take("B")
            self.log("13 dictionary, language %d" % language)
            self.send_pack(3, 3)
        elif op == 20:
            fmt = r.wstr()
            self.log("20 sound pack, format %s" % fmt)
            if fmt == "ogg":
                self.send_pack(5, 5)
            else:
                self.error("No sound pack in format %s here" % fmt)
        elif op == 18:
            self.log("18 downloads done, world %d" % r.take("B"))
        elif op == 17:
            world = r.take("H")
            number, text = motd()
            self.log("17 message of the day, world %d -> 20 number %d" % (world, number))
            self.send(20, struct.pack("<H", number) + rstr(text) + rstr(""))
        elif op == 16:
            world = r.take("H") or ARGS.world
            self.log("16 game server, world %d -> 100 %s:%d" % (world, ARGS.game_host, ARGS.game_port))
            extra = b"\x00" if self.version > 228 else b""  # clients past version 228 read one more byte first
            self.send(100, extra + struct.pack("<H", world) + rstr(ARGS.game_host) + struct.pack("<H", ARGS.game_port))
        else:
            self.log("unknown opcode %d" % op)

    def send_manifest(self):
        graphics = graphics_packs()
        out = bytes([len(graphics)])
        for number in graphics:
            version, size = pack_info(number)
            out += struct.pack("<BHiB", number, version, size, 1)
        language = LANGUAGES.index(self.nation) if self.nation in LANGUAGES else 0
        version, size = pack_info(3)
        out += b"\x01" + struct.pack("<HiB", version, size, language)
        out += b"\x00"  # no entries in the section the client skips
        version, size = pack_info(5)
        out += b"\x01" + struct.pack("<Hi", version, size) + rstr("ogg")
        out += b"\x00"  # no map packs
        self.send(50, out)

    def send_pack(self, number, sent_as):
        version, size = pack_info(number)
        self.log("-> pack %d: version %d, %d bytes" % (sent_as, version, size))
        self.send(40, struct.pack("<BHiB", sent_as, version, size, 0) + rstr(""))
        for rel, data in pack_files(number):
            self.send(41, rstr(rel))
            for i in range(0, len(data), CHUNK):
                chunk = data[i:i + CHUNK]
                self.send(42, struct.pack("<H", len(chunk)) + chunk)
        self.send(43)

    def error(self, message):
        self.log("-> 11 " + message)
        self.send(11, struct.pack("<H", 1) + rstr(message))


def motd():
    """The last message in motd.txt; its number is its line among the messages, so a new line is unread."""
    with open(os.path.join(HERE, "motd.txt"), encoding="utf-8") as f:
        lines = [line.strip() for line in f if line.strip() and not line.startswith("#")]
    return len(lines), lines[-1] if lines else ""


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the login server (local runs and tests).")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=7171)
    parser.add_argument("--game-host", default="127.0.0.1")
    parser.add_argument("--game-port", type=int, default=7172)
    parser.add_argument("--world", type=int, default=1)
    ARGS = parser.parse_args()
    with Server((ARGS.host, ARGS.port), LoginHandler) as server:
        log("login stand-in on %s:%d, game server %s:%d" % (ARGS.host, ARGS.port, ARGS.game_host, ARGS.game_port))
        server.serve_forever()
