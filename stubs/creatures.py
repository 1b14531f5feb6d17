# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: the life of the
# world each player sees. Its creatures (creatures.txt) wander, come to a player who is near or
# has targeted them, fight back, die and come back; a clock turns the weather, smog, blood moon,
# event streams and music. Everything it sends is computed from its creatures, the player's
# position and target (160), and the time since the player entered the world.
import random
import struct
import threading
import time

from login_server import log, rstr

TICK = 1.0  # seconds between two moves of the world
CYCLE = 30.0  # seconds of each phase of the weather clock (game_server.py --cycle)
NEAR = 4  # a creature this close (in steps) notices the player and comes
RESPAWN = 10.0  # seconds a dead creature stays away
HIT_SOUND, FIELD_MUSIC, NIGHT_MUSIC = 5, 2, 3  # pack 5: soundfx.xml and music.xml ids
STEPS = [(0, -1), (1, 0), (0, 1), (-1, 0)]  # directions 0..3: up, right, down, left
# The clock's phases: (weather 32, smog 31 density and style, blood moon 69, event stream 199, effects 30)
PHASES = [(0, 0, 0, 0, 0, 1), (1, 90, 0, 0, 0, 1), (2, 0, 0, 0, 0, 1),
          (0, 0, 0, 1, 0, 1), (1, 90, 0, 0, 1, 0), (1, 90, 0, 0, 0, 1)]
sending = threading.RLock()  # the clock's thread and the session's own answers share one socket


def load(path):
    out = []
    for line in open(path, encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            w = line.split()
            out.append(dict(id=int(w[0]), name=w[1], sheet=int(w[2]), kind=int(w[3]), level=int(w[4]),
                            max=int(w[5]), home=(int(w[6]), int(w[7])), aura=int(w[8]), says=w[9].replace('_', ' ')))
    return out


class Life:
    def __init__(self, session, world, path):
        self.s, self.world = session, world
        self.creatures = []
        for c in load(path):
            c.update(pos=c['home'] + (session.pos[2],), hp=c['max'], facing=2, shown=False, near=False, dead=0)
            self.creatures.append(c)
        self.target, self.phase, self.start = None, -1, time.time()

    def run(self):
        threading.Thread(target=self.loop, daemon=True).start()
        return self

    def loop(self):
        try:
            while True:
                with sending:
                    subs = self.tick(time.time())
                    if subs:
                        self.s.send(*subs)
                time.sleep(TICK)
        except OSError:
            pass  # the session is over

    def index(self, pos):
        """The view index (pidx, one byte) of a world cell, or None when the client cannot be told of it."""
        x, y, z = pos
        px, py, pz = self.s.pos
        lx, ly = x - px + self.s.cols // 2, y - py + self.s.rows // 2
        if z != pz or not (0 <= lx < self.s.cols and 0 <= ly < self.s.rows) or lx + ly * self.s.cols > 255:
            return None
        return lx + ly * self.s.cols

    def tick(self, now):
        subs = self.clock(now)
        for c in self.creatures:
            subs += self.live(c, now)
        return subs

    def clock(self, now):
        phase = int((now - self.start) // CYCLE) % len(PHASES)
        if phase == self.phase:
            return []
        old = PHASES[self.phase] if self.phase >= 0 else None
        self.phase = phase
        weather, density, style, moon, stream, effects = PHASES[phase]
        log('[%d] clock phase %d: weather %d, smog %d/%d, blood moon %d, event %d, effects %d'
                   % (self.s.id, phase, weather, density, style, moon, stream, effects))
        subs = [bytes([32, weather, 31, density, style, 30, effects])]
        if old is None:
            subs.append(bytes([193, FIELD_MUSIC]))
        elif old[3] != moon:
            subs.append(bytes([69, moon, 193, NIGHT_MUSIC if moon else FIELD_MUSIC]))
        if old is not None and old[4] != stream:
            subs.append(bytes([199, stream]))
        return subs

    def free(self, pos):
        x, y, z = pos
        return (self.world.free(x, y, z) and pos != self.s.pos
                and all(c['pos'] != pos for c in self.creatures if not c['dead']))

    def live(self, c, now):
        """One move of a creature, and what the client must hear of it."""
        out = []
        if c['dead']:
            if now < c['dead']:
                return out
            c.update(dead=0, hp=c['max'], pos=c['home'] + (c['pos'][2],), shown=False, near=False)
        x, y, z = c['pos']
        px, py, pz = self.s.pos
        dist = abs(px - x) + abs(py - y) if z == pz else 99
        step = None
        if dist <= NEAR and not c['near']:
            c['near'] = True
            out.append(('say', c['pos']))  # the cell the client knows it on: a step shows there until it ends
        elif dist > NEAR:
            c['near'] = False
        if dist == 1:
            # Beside the player: it strikes (130, its attack facing the player); a targeted one takes the player's blow.
            c['facing'] = STEPS.index((px - x, py - y))
            out.append(('act', 10 + c['facing']))
            self.s.stats['health'] = max(1, self.s.stats['health'] - random.randint(1, 3))
            out.append(('status', None))
            if self.target is c:
                blow = random.randint(4, 12)
                c['hp'] = max(0, c['hp'] - blow)
                out += [('update', None), ('text', (2, '-%d' % blow)), ('sound', HIT_SOUND)]
        elif dist <= NEAR or self.target is c:
            # Comes to the player, by the free step that brings it nearest.
            options = [d for d in range(4) if self.free((x + STEPS[d][0], y + STEPS[d][1], z))]
            options.sort(key=lambda d: abs(px - x - STEPS[d][0]) + abs(py - y - STEPS[d][1]))
            step = options[0] if options and abs(px - x - STEPS[options[0]][0]) + abs(py - y - STEPS[options[0]][1]) < dist else None
        elif random.random() < 0.5:
            d = random.randrange(4)
            home_x, home_y = c['home']
            if self.free((x + STEPS[d][0], y + STEPS[d][1], z)) and abs(x + STEPS[d][0] - home_x) + abs(y + STEPS[d][1] - home_y) <= 3:
                step = d
            elif d != c['facing']:
                c['facing'] = d
                out.append(('turn', d))
        if step is not None:
            c['facing'] = step
            c['pos'] = (x + STEPS[step][0], y + STEPS[step][1], z)
            out.append(('step', step))
        return self.tell(c, out, now)

    def tell(self, c, events, now):
        subs = []
        idx = self.index(c['pos'])
        if idx is None:
            if c['shown']:
                subs.append(bytes([125, c['id']]))  # out of what the client can be told of: it leaves
                log('[%d] 125 %s leaves at %s' % (self.s.id, c['name'], c['pos']))
                c['shown'] = False
            return subs + [self.s.status() for e, _ in events if e == 'status']
        if not c['shown']:
            subs.append(self.appear(c, idx))
            log('[%d] 127+120 %s appears at %s (index %d), health %d/%d' % (self.s.id, c['name'], c['pos'], idx, c['hp'], c['max']))
            c['shown'] = True
            events = [(e, c['pos'] if e == 'say' else v) for e, v in events if e not in ('step', 'turn', 'update')]
        if events:
            log('[%d] %s at %s: %s' % (self.s.id, c['name'], c['pos'], ', '.join('%s %s' % (e, v) for e, v in events if v is not None)))
        for e, v in events:
            if e == 'step':
                subs.append(bytes([121 + v, c['id']]))
            elif e == 'turn':
                subs.append(bytes([129, c['id'], v]))
            elif e == 'act':
                subs.append(bytes([130, idx, v]))
            elif e == 'update':
                subs.append(self.update(c, idx))
            elif e == 'say':
                said = self.index(v)
                subs.append(bytes([131, idx if said is None else said, 0]) + rstr(c['says']))
            elif e == 'text':
                subs.append(bytes([131, idx, v[0]]) + rstr(v[1]))
            elif e == 'sound':
                subs.append(bytes([192, v]))
            elif e == 'status':
                subs.append(self.s.status())
        if self.target is c:
            if c['hp'] == 0:
                # Dead: it leaves, the target and its mark go, and it comes back later at home.
                subs += [bytes([131, idx, 6]) + rstr('dead'), bytes([125, c['id'], 133, c['id'], 134, 0]),
                         bytes([190]) + struct.pack('<HHB', 0, 0, 0) + rstr('')]
                c.update(dead=now + RESPAWN, shown=False)
                log('[%d] %s dies at %s' % (self.s.id, c['name'], c['pos']))
                self.target = None
            elif any(e == 'step' for e, _ in events):
                subs.append(self.named(c))  # the target moved: its mark follows
        return subs

    def appear(self, c, idx):
        """127 (who and where, level and health) and 120 (its look: sheet and aura overlay)."""
        return self.update(c, idx) + bytes([120, c['id'], c['aura']]) + struct.pack('<H', c['sheet'])

    def update(self, c, idx):
        # id, pidx, kind, name, facing, overlay (0: the look's own), sheet, level, health in percent
        return (bytes([127, c['id'], idx, c['kind']]) + rstr(c['name']) + bytes([c['facing'], 0])
                + struct.pack('<HHB', c['sheet'], c['level'], 100 * c['hp'] // c['max']))

    def named(self, c):
        return bytes([190]) + struct.pack('<HHB', *c['pos']) + rstr(c['name'])

    def target_at(self, lx, ly):
        """160: the player targets the cell (view coordinates); 190 names the creature there, 132 marks it
        and 134 puts the fight on the player; an empty cell clears the target."""
        px, py, pz = self.s.pos
        pos = (px - self.s.cols // 2 + lx, py - self.s.rows // 2 + ly, pz)
        with sending:
            old, self.target = self.target, next((c for c in self.creatures if c['pos'] == pos and c['shown']), None)
            subs = [bytes([133, old['id']])] if old is not None and old is not self.target else []
            if self.target is None:
                subs += [bytes([190]) + struct.pack('<HHB', 0, 0, 0) + rstr(''), bytes([134, 0])]
            else:
                subs += [self.named(self.target), bytes([132, self.target['id'], 4, 134, 2])]
            log('[%d] 160 target %s: %s' % (self.s.id, pos, self.target and self.target['name']))
            self.s.send(*subs)
