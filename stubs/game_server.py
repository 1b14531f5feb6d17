#!/usr/bin/env python3
# A stand-in for the game's game server, for local runs and tests (Python 3 standard library only).
# It speaks the client's game protocol on 127.0.0.1 and answers from what the client sends and from
# what it holds: the accounts (accounts.txt), a small world (world.map, whose blocking tiles it
# reads from the graphics packs), each player's position, and per connection the tile dictionary's
# adaptive table, kept in step with the client's decoder.
#   python3 stubs/game_server.py --port 7172
import argparse
import glob
import os
import socketserver
import struct
import time
import xml.etree.ElementTree as ET

import chat
import creatures
import hud
import items
import outfit_shop
import talk
from login_server import Reader, log, recv_exact, rstr

HERE = os.path.dirname(os.path.abspath(__file__))
XOR_KEY = "XOR_KEY_PLACEHOLDER"  # the client sends the password through UiUtils.xorCipher
STEP_SECONDS = 0.3  # a step's walking time: the next one is asked for (176) when it is over
NEW_WORLD = 1  # the world new characters are written under: the login stand-in's (its --world)
positions = {}  # account name -> (x, y, z), kept while the stand-in runs
sessions = 0


def unxor(text):
    """Undoes UiUtils.xorCipher, which the client sends passwords and typed numbers through."""
    return ''.join(chr(ord(c) ^ ord(XOR_KEY[i % len(XOR_KEY)])) for i, c in enumerate(text))


class Dictionary:
    """dictionary040.cli: u16 LE count N, N x u16 BE values, N-1 pairs of s16 LE tree entries."""

    def __init__(self, path):
        data = open(path, 'rb').read()
        n = struct.unpack_from('<H', data)[0]
        self.primary = list(struct.unpack_from('>%dh' % n, data, 2))
        tree = struct.unpack_from('<%dh' % (2 * n - 2), data, 2 + 2 * n)
        # The client walks node k's children at tree[2k + bit]; -m is node m, anything else a symbol.
        self.codes, todo = {}, [(0, [])]
        while todo:
            node, bits = todo.pop()
            for bit in (0, 1):
                v = tree[2 * node + bit]
                if v < 0:
                    todo.append((-v, bits + [bit]))
                else:
                    self.codes[v] = bits + [bit]


class Table:
    """The adaptive table: after each symbol its value swaps with the one before it."""

    def __init__(self, dictionary):
        self.dictionary = dictionary
        self.reset()

    def reset(self):
        self.values = list(self.dictionary.primary)

    def tile(self, bits, ids):
        # One tile: a symbol per tile id, bottom-up, ended by the symbol whose value is 0.
        for v in list(ids) + [0]:
            s = self.values.index(v)
            bits += self.dictionary.codes[s]
            if s > 0:
                self.values[s - 1], self.values[s] = self.values[s], self.values[s - 1]


def pack_bits(bits):
    # Least significant bit first, then padded to a whole byte.
    out = bytearray((len(bits) + 7) // 8)
    for i, b in enumerate(bits):
        out[i >> 3] |= b << (i & 7)
    return bytes(out)


class World:
    def __init__(self, path, blocking):
        self.legend, self.rows, self.blocking = {}, [], blocking
        for line in open(path, encoding='utf-8'):
            words = line.split()
            if not words or line.startswith('#'):
                continue
            if words[0] == 'tile':
                self.legend[words[1]] = [int(w) for w in words[2:]]
            elif words[0] == 'origin':
                self.ox, self.oy, self.oz = map(int, words[1:4])
            elif words[0] == 'start':
                self.start = (int(words[1]), int(words[2]), self.oz)
            else:
                self.rows.append(line.rstrip('\n'))

    def ids(self, x, y, z):
        """The tile ids at a world cell; none outside the map."""
        row, col = y - self.oy, x - self.ox
        if z != self.oz or not 0 <= row < len(self.rows) or not 0 <= col < len(self.rows[row]):
            return None
        return self.legend[self.rows[row][col]]

    def free(self, x, y, z):
        ids = self.ids(x, y, z)
        return ids is not None and not any(i in self.blocking for i in ids)


def blocking_tiles(packs):
    """Tile ids whose static is marked up="1" or sh="1" (a shadow: a collision) in the graphics packs, as the client reads them."""
    blocked = set()
    for path in glob.glob(os.path.join(packs, 'pack*', '*.xml')):
        for statics in ET.parse(path).getroot().findall('statics'):
            for x in statics.findall('x'):
                if x.get('up') == '1' or x.get('sh') == '1':
                    blocked.add((int(statics.get('packid')) << 8) | int(x.get('si')))
    return blocked


def account(name):
    """(password, world) of an account in accounts.txt (name:password:world), by name in any case."""
    for line in open(os.path.join(HERE, 'accounts.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            n, pw, world = line.rstrip('\n').split(':', 2)
            if n.lower() == name.lower():
                return pw, world
    return None


def valid_name(name):
    # The rule the client's name field keeps: 3 to 10 letters.
    return 3 <= len(name) <= 10 and name.isalpha()


def proposals(name):
    """Free, valid names computed from a taken or invalid one: its letters (at most 8) and an ending."""
    base = ''.join(c for c in name if c.isalpha())[:8] or 'Hero'
    names = []
    for end in ('a', 'o', 'us', 'ia', 'an', 'el', 'is', 'or'):
        cand = (base + end).capitalize()
        if valid_name(cand) and account(cand) is None and cand not in names:
            names.append(cand)
    return names[:5]


class Session(socketserver.BaseRequestHandler):
    def handle(self):
        global sessions
        sessions += 1
        self.id, self.name, self.cols, self.rows = sessions, None, 0, 0
        self.table = Table(DICTIONARY)
        self.stats = {'health': 100, 'level': 1, 'money': 120}
        log('[%d] connected from %s:%d' % ((self.id,) + self.client_address))
        try:
            while True:
                body = recv_exact(self.request, struct.unpack('<H', recv_exact(self.request, 2))[0])
                if body and not self.dispatch(body[0], Reader(body[1:])):
                    break
        except (ConnectionError, EOFError):
            pass
        if self.name:
            positions[self.name] = self.pos
        log('[%d] session ended' % self.id)

    def send(self, *subs):
        payload = b''.join(subs)
        with creatures.sending:
            self.request.sendall(struct.pack('<H', len(payload)) + payload)

    def dispatch(self, op, r):
        """Handles one client message; False ends the session."""
        if op == 3:
            r.take('B'), r.wstr(), r.take('B'), r.take('H'), r.take('B')
            app = r.wstr()
            r.take('H')
            self.cols, self.rows = r.take('B'), r.take('B')
            log('[%d] 3 client info: %s, view %dx%d' % (self.id, app, self.cols, self.rows))
        elif op == 208:
            log('[%d] 208 handshake' % self.id)
        elif op == 13:
            r.wstr(), r.take('i'), r.take('i')
            name, password = r.wstr(), r.wstr()
            acc = account(name)
            if acc is None or acc[0] != unxor(password):
                log('[%d] 13 login %r refused' % (self.id, name))
                self.send(bytes([11]) + struct.pack('<H', 0) + rstr('Wrong account name or password.'))
                return False
            self.name = name.lower()
            self.pos = positions.get(self.name, WORLD.start)
            bits = []
            self.table.tile(bits, [])  # no tags: the value-0 symbol alone
            log('[%d] 13 login %r accepted' % (self.id, name))
            self.send(bytes([13]) + pack_bits(bits) + bytes([0, 0]))  # 13 stays last in its frame
        elif op == 14 and self.name:
            log('[%d] 14 enter the world at %s' % (self.id, self.pos))
            self.send(bytes([1]) + struct.pack('<H', self.id), self.position(), self.view(), self.status())
            self.life = creatures.Life(self, WORLD, os.path.join(HERE, 'creatures.txt')).run()
            self.hud = hud.Hud(self, WORLD)
            self.items = items.Items(self)
            self.shop = outfit_shop.Shop(self)
            self.talk = talk.Talk(self, WORLD, unxor)
        elif op == 31:
            log('[%d] 31 status: %s' % (self.id, self.stats))
            self.send(self.status())
        elif 100 <= op <= 103 and self.name:
            x, y, z = self.pos
            dx, dy = creatures.STEPS[op - 100]  # move ops 100..103: up, right, down, left
            if WORLD.free(x + dx, y + dy, z) and not self.talk.holds((x + dx, y + dy)):
                self.pos = (x + dx, y + dy, z)
                log('[%d] %d step to %s' % (self.id, op, self.pos))
                # The step (101..104) with the strip that came into view; once walked, 176: the next step may go.
                self.send(bytes([op + 1]) + self.strip(op - 100))
                time.sleep(STEP_SECONDS)
                self.shop.stepped(self.pos) or self.send(bytes([176]))
                self.talk.stepped()
                self.items.stepped()
            else:
                log('[%d] %d step to %s refused' % (self.id, op, (x + dx, y + dy, z)))
                # 176 with a position after it in the same frame: the client drops its path.
                self.send(bytes([176]), self.position())
                self.talk.bumped((x + dx, y + dy))
        elif op == 12:
            self.create(r)
        elif op == 160 and self.name:
            self.life.target_at(r.take('B'), r.take('B'))
        elif op in talk.Talk.OPS and self.name and self.talk.mine(op, r):
            self.talk.handle(op, r)
        elif op in items.Items.OPS and self.name:
            self.items.handle(op, r)
        elif op in hud.Hud.OPS and self.name:
            self.hud.handle(op, r)
        elif op in outfit_shop.Shop.OPS and self.name:
            self.shop.handle(op, r)
        elif op in chat.OPS and self.name:
            chat.handle(self, op, r)
        elif op == 207:
            n = r.take('B')
            n = r.take('H') if n == 0xFF else n
            report = r.data[r.pos:r.pos + n].decode('utf-8')
            log('[%d] 207 crash report (%d bytes): %s' % (self.id, n, report.split('\n', 1)[0]))
        elif op == 20:
            log('[%d] 20 logout' % self.id)
            return False
        else:
            log('[%d] %d ignored' % (self.id, op))
        return True

    def create(self, r):
        """12 create: the new account goes into accounts.txt and 12 comes back with no names; a taken or
        invalid name gets 12 with proposals instead."""
        r.wstr(), r.take('i'), r.take('i')
        name, password = r.wstr(), r.wstr()
        vocation, gender = r.take('B'), r.take('B')
        if valid_name(name) and account(name) is None:
            with open(os.path.join(HERE, 'accounts.txt'), 'a', encoding='utf-8') as f:
                f.write('%s:%s:%d\n' % (name, unxor(password), NEW_WORLD))
            log('[%d] 12 create %r (vocation %d, gender %d): created' % (self.id, name, vocation, gender))
            self.send(bytes([12, 0]))
        else:
            names = proposals(name)
            log('[%d] 12 create %r: %s, proposing %s' % (self.id, name, 'taken' if valid_name(name) else 'invalid', names))
            self.send(bytes([12, len(names)]) + b''.join(rstr(n) for n in names))

    def position(self):
        return bytes([105]) + struct.pack('<HHB', *self.pos)

    def status(self):
        s = self.stats
        return (bytes([151]) + struct.pack('<H', s['health']) + bytes([156]) + struct.pack('<H', s['level'])
                + bytes([52]) + struct.pack('<iB', s['money'], 0))

    def gain(self, amount):
        """The money grows by amount: 126 (the new total and the gain, a byte each) while both fit, else 52."""
        s = self.stats
        s['money'] += amount
        small = s['money'] < 256 and amount < 256
        log('[%d] %d money %d (+%d)' % (self.id, 126 if small else 52, s['money'], amount))
        return bytes([126, s['money'], amount]) if small else bytes([52]) + struct.pack('<iB', s['money'], 0)

    def tiles(self, x0, y0, w, h):
        """The view cells from local (x0, y0), rows outer, as the client decodes them."""
        x, y, z = self.pos
        left, top = x - self.cols // 2, y - self.rows // 2
        bits = []
        for ly in range(y0, y0 + h):
            for lx in range(x0, x0 + w):
                self.table.tile(bits, WORLD.ids(left + lx, top + ly, z) or [])
        return pack_bits(bits)

    def view(self):
        self.table.reset()  # the client reloads its table at every 100
        return bytes([100]) + self.tiles(0, 0, self.cols, self.rows)

    def strip(self, d):
        c, r = self.cols, self.rows
        return self.tiles(*[(0, 0, c, 1), (c - 1, 0, 1, r), (0, r - 1, c, 1), (0, 0, 1, r)][d])


if __name__ == '__main__':
    p = argparse.ArgumentParser()
    p.add_argument('--port', type=int, default=7172)
    p.add_argument('--packs', default=os.path.join(HERE, 'packs'))
    p.add_argument('--map', default=os.path.join(HERE, 'world.map'))
    p.add_argument('--cycle', type=float, default=creatures.CYCLE, help='seconds of each weather phase')
    a = p.parse_args()
    creatures.CYCLE = a.cycle
    DICTIONARY = Dictionary(os.path.join(a.packs, 'pack3', 'dictionary040.cli'))
    WORLD = World(a.map, blocking_tiles(a.packs))
    log('game server stand-in on 127.0.0.1:%d, blocking tiles %s' % (a.port, sorted(WORLD.blocking)))
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    with socketserver.ThreadingTCPServer(('127.0.0.1', a.port), Session) as server:
        server.serve_forever()
