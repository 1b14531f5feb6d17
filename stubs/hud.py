# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: what the HUD
# shows. It holds the player's health, mana, stamina, experience, level and money (in the session's
# stats), the 16 skill slots and the page of them the ring shows, and the slots' cooldowns; it sends
# the map for the minimap (203) and answers the HUD's requests from that state:
#   110 skill page -> 142; 169 cast a ring slot's skill -> mana (152), the slot's cooldown (178) and, for a
#   buff skill, the buff (178 with its icon); 70 menu 0 slot 118 (the action button) -> experience,
#   money, stamina, health (and a level); 70 menu 0 slot 14 (the menu button) -> the game menu
#   (talk.py's), with the player's level, experience and money as its message;
#   130 minimap tile -> logged.
import gzip
import struct
import time

from login_server import log

# Skill id (1-based index into the client's skill icon sheet): mana, cooldown ms, buff icon (1..12), buff ms.
SKILLS = {1: (10, 3000, 0, 0), 2: (15, 6000, 2, 12000), 3: (5, 1500, 0, 0), 4: (20, 8000, 4, 15000),
          5: (10, 4000, 0, 0), 6: (25, 10000, 6, 20000), 7: (10, 5000, 7, 10000), 8: (15, 6000, 10, 15000),
          9: (5, 2000, 0, 0), 10: (30, 12000, 12, 25000)}
SLOTS = [1, 2, 3, 4, 5, 6, 0, 0, 7, 8, 9, 10, 0, 0, 0, 0]  # page 0 (attack) then page 1 (defense)
MENU, ACTION = 14, 118  # the menu button's and the action button's footer slots (op 70, menu 0)


def varint(n):
    """Zig-zag, then little-endian base 128, as CompressedMapReader reads it."""
    n = (n << 1) ^ (n >> 31)
    out = bytearray()
    while True:
        out.append((n & 0x7F) | (0x80 if n > 0x7F else 0))
        n >>= 7
        if not n:
            return bytes(out)


class Hud:
    OPS = (70, 110, 130, 169)

    def __init__(self, session, world):
        self.s, self.world = session, world
        for k, v in dict(max_health=100, mana=60, max_mana=60, stamina=40, max_stamina=40, exp=0, next=100).items():
            self.s.stats.setdefault(k, v)
        self.slots, self.page, self.ready = list(SLOTS), 0, {}
        self.s.send(self.snapshot(), bytes([140]) + struct.pack('<16H', *self.slots) + bytes(16), bytes([142, self.page]))
        self.s.send(self.minimap())

    def snapshot(self):
        """150: health, max, mana, max, experience, next level's, stamina, money, level, max stamina."""
        s = self.s.stats
        return bytes([150]) + struct.pack('<HHHHIIBIHH', s['health'], s['max_health'], s['mana'], s['max_mana'],
                                          s['exp'], s['next'], s['stamina'], s['money'], s['level'], s['max_stamina'])

    def minimap(self):
        """203 in one chunk: version 2, the cell count, then gzip of (dz, dx, dy, top tile id) per cell."""
        w, cells, last = self.world, [], (0, 0, 0)
        for row, line in enumerate(w.rows):
            for col, ch in enumerate(line):
                if ch in w.legend:
                    cell = (w.oz, w.ox + col, w.oy + row)
                    cells.append(b''.join(varint(a - b) for a, b in zip(cell, last)) + varint(w.legend[ch][-1]))
                    last = cell
        data = bytes([2]) + varint(len(cells)) + gzip.compress(b''.join(cells))
        return bytes([203]) + struct.pack('<HHH', 0, 1, len(data)) + data

    def handle(self, op, r):
        s = self.s.stats
        if op == 110:
            page = r.take('B')
            if page < len(self.slots) // 8:
                self.page = page
            log('[%d] 110 skill page %d' % (self.s.id, page))
            self.s.send(bytes([142, self.page]))
        elif op == 169:
            slot = r.take('B')
            skill = self.slots[self.page * 8 + slot - 1] if 1 <= slot <= 8 else 0
            mana, cooldown, icon, buff = SKILLS.get(skill, (0, 0, 0, 0))
            if not skill or time.time() < self.ready.get(slot, 0) or s['mana'] < mana:
                log('[%d] 169 slot %d (skill %d) refused: mana %d, ready in %.1f s' % (
                    self.s.id, slot, skill, s['mana'], max(0, self.ready.get(slot, 0) - time.time())))
                return
            s['mana'] -= mana
            self.ready[slot] = time.time() + cooldown / 1000
            log('[%d] 169 slot %d: skill %d, mana %d, cooldown %d ms%s' % (
                self.s.id, slot, skill, s['mana'], cooldown, ', buff %d for %d ms' % (icon, buff) if icon else ''))
            out = [bytes([152]) + struct.pack('<H', s['mana']), bytes([178, slot]) + struct.pack('<H', cooldown) + bytes([0])]
            if icon:
                out.append(bytes([178, 100 + skill]) + struct.pack('<H', buff) + bytes([icon]))
            self.s.send(*out)
        elif op == 70:
            menu, _, _, slot = r.take('H'), r.take('H'), r.take('B'), r.take('B')
            if menu == 0 and slot == ACTION:
                s['exp'] += 35
                s['money'] += 137
                s['stamina'] = max(0, s['stamina'] - 5)
                s['health'] = max(1, s['health'] - 7)
                out = []
                if s['exp'] >= s['next']:
                    s['exp'] -= s['next']
                    s['next'] += s['next'] // 2
                    s['level'] += 1
                    s['health'], s['mana'], s['stamina'] = s['max_health'], s['max_mana'], s['max_stamina']
                    out += [bytes([156]) + struct.pack('<H', s['level']), bytes([152]) + struct.pack('<H', s['mana'])]
                log('[%d] 70 action: exp %d/%d, level %d, money %d, stamina %d, health %d' % (
                    self.s.id, s['exp'], s['next'], s['level'], s['money'], s['stamina'], s['health']))
                self.s.send(*out, bytes([151]) + struct.pack('<H', s['health']), bytes([154, s['stamina']]),
                            bytes([153]) + struct.pack('<ii', s['exp'], s['next']), bytes([52]) + struct.pack('<iB', s['money'], 0))
            elif menu == 0 and slot == MENU:
                log('[%d] 70 menu' % self.s.id)
                self.s.send(self.s.talk.main('Level %d, experience %d/%d, money %d' % (s['level'], s['exp'], s['next'], s['money'])))
            else:
                log('[%d] 70 menu %d slot %d ignored' % (self.s.id, menu, slot))
        elif op == 130:
            x, y = r.take('B'), r.take('B')
            log('[%d] 130 minimap tile (%d, %d): %s' % (self.s.id, x, y, self.world.ids(x, y, self.world.oz)))
