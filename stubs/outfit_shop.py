# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: the outfit shop.
# It holds what the shop sells (outfits.txt: parts with prices, colours, a new player's outfit and
# the wardrobe's cell) and each player's outfit, kept while the stand-in runs. Entering the world
# sends the player's look (160); a step onto the wardrobe stops the walk and opens the shop (184)
# with the player's outfit and everything the shop sells; 170 buys the nine picked ids (the new
# parts cost their price), keeps the outfit and sends the look again (160) and the money (52);
# 161 (leave, or the second half of a save) is answered with 176, the "go on" the client waits for.
import os
import struct

from login_server import log, rstr

HERE = os.path.dirname(os.path.abspath(__file__))
outfits = {}  # account name -> [4 part ids, 5 colour ids], kept while the stand-in runs


def load(path):
    parts, colours, start, wardrobe = [{} for _ in range(4)], [{} for _ in range(5)], None, None
    for line in open(path, encoding='utf-8'):
        w = line.split()
        if not w or line.startswith('#'):
            continue
        if w[0] == 'part':
            parts[int(w[1])][int(w[2])] = (int(w[3]), int(w[4]))  # id -> (price, outfit)
        elif w[0] == 'colour':
            colours[int(w[1])][int(w[2])] = (int(w[3]), int(w[4]), int(w[5]))  # id -> (r, g, b)
        elif w[0] == 'start':
            start = [int(v) for v in w[1:10]]
        elif w[0] == 'wardrobe':
            wardrobe = (int(w[1]), int(w[2]))
    return parts, colours, start, wardrobe


PARTS, COLOURS, START, WARDROBE = load(os.path.join(HERE, 'outfits.txt'))


class Shop:
    OPS = (161, 170)

    def __init__(self, session):
        self.s = session
        self.outfit = outfits.setdefault(session.name, list(START))
        self.open, self.saving = False, False
        self.s.send(self.look())

    def block(self):
        """The 23-byte look: effect 0, look code 0 (an outfit), four part outfits, five colours (three
        bytes each, red first)."""
        o = self.outfit
        return (bytes([0]) + struct.pack('<5H', 0, *[PARTS[i][o[i]][1] for i in range(4)])
                + b''.join(bytes(COLOURS[i][o[4 + i]]) for i in range(5)))

    def look(self):
        return bytes([160]) + self.block()

    def stepped(self, pos):
        """After a step: on the wardrobe the walk stops (176 then the position) and the shop opens."""
        if pos[:2] != WARDROBE:
            return False
        self.open, self.saving = True, False
        log('[%d] wardrobe at %s: 184 shop, outfit %s' % (self.s.id, pos, self.outfit))
        parts = b''.join(bytes([len(p)]) + b''.join(struct.pack('<HBH', i, price, look) for i, (price, look) in p.items())
                         for p in PARTS)
        # A list colour is an int whose bytes (little-endian) are 0xFF, red, green, blue.
        colours = b''.join(bytes([len(c)]) + b''.join(struct.pack('<HBBBB', i, 0xFF, *rgb) for i, rgb in c.items())
                           for c in COLOURS)
        self.s.send(bytes([176]), self.s.position(), bytes([184]) + rstr('Wardrobe') + self.block() + parts + colours)
        return True

    def handle(self, op, r):
        if op == 170:
            ids = [r.take('H') for _ in range(9)]
            self.save(ids)
            self.saving = True
        else:
            # 161: the client waits for 176. A 161 right after a save leaves the shop shown.
            log('[%d] 161 %s' % (self.s.id, 'after the save' if self.saving else 'leave the shop' if self.open else 'go on'))
            self.open = self.open and self.saving
            self.saving = False
            self.s.send(bytes([176]))

    def save(self, ids):
        known = all(ids[i] in PARTS[i] for i in range(4)) and all(ids[4 + i] in COLOURS[i] for i in range(5))
        if not self.open or not known:
            log('[%d] 170 outfit %s refused: %s' % (self.s.id, ids, 'unknown id' if self.open else 'no shop open'))
            return
        cost = sum(PARTS[i][ids[i]][0] for i in range(4) if ids[i] != self.outfit[i])
        money = self.s.stats['money']
        if cost > money:
            log('[%d] 170 outfit %s refused: costs %d, money %d' % (self.s.id, ids, cost, money))
            self.s.send(bytes([11]) + struct.pack('<H', 0) + rstr('Not enough money: the new parts cost %d.' % cost))
            return
        self.outfit[:] = ids
        self.s.stats['money'] = money - cost
        log('[%d] 170 outfit %s bought for %d, money %d' % (self.s.id, ids, cost, money - cost))
        self.s.send(self.look(), bytes([52]) + struct.pack('<iB', money - cost, 0))
