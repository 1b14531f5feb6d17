# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: items, the
# depot and the recipes. It holds per account the items of the 16 hotbar slots (the ring's two
# pages of eight; hud.py's skills keep their slots), the worn items, the depot pages and the
# favourite recipes, and on the ground the items dropped there (items.json gives the start). It
# tells the client a slot's item with 161 (1..16 the hotbar, from 101 the depot page shown) and
# the depot with 162 (page, flags: 1 open, 2 an item lies under the player; slots a page), and
# answers from that state (hotbar slots in requests are those of the ring page shown):
#   120 use a slot's item -> a potion's health (151), mana (152) or stamina (154) and one fewer; the
#       depot chest opens the depot; the cauldron sends the recipe list (202, kind 0)
#   131 drop / 166 take   -> the item to or from the ground under the player
#   111 take (a view index) -> the top item of the ground cell beside the player into the first free
#       hotbar slot; what lies on the ground in view goes out as objects (110, 111 when the cell
#       empties) with their names (170) at the start, after each step and each change
#   135 wear              -> the item goes on, what was worn there comes back; 180 says so
#   167 store / 168 take from the depot / 163 depot page -> 161s and 162; a locked slot: 180
#   140 recipe (index) -> 202 with its ingredients (in stock / required); 144 brew -> the drink
#   made from the ingredients (161s), the stock left (177) and 202 again; 145 favourite -> 202s
import copy
import json
import os
import struct

from login_server import log, rstr

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'items.json'), encoding='utf-8'))
ITEMS = {int(k): v for k, v in DATA['items'].items()}
RECIPES = DATA['recipes']
DEPOT, ITEM_HERE = 1, 2  # 162 flags
accounts = {}  # account name -> its items, kept while the stand-in runs
ground = {}  # (x, y, z) -> [[item, count], ...], the last dropped on top


def name(item):
    return ITEMS[item]['name']


class Items:
    OPS = (111, 120, 131, 135, 140, 144, 145, 163, 166, 167, 168)

    def __init__(self, session):
        self.s = session
        self.a = accounts.setdefault(session.name, {
            'hotbar': {int(k) - 1: v for k, v in copy.deepcopy(DATA['hotbar']).items()},
            'worn': dict(DATA['worn']), 'depot': copy.deepcopy(DATA['depot']),
            'favourites': {r['drink'] for r in RECIPES if r['favourite']}})
        self.hotbar, self.depot = self.a['hotbar'], self.a['depot']
        self.open, self.page, self.here = False, 0, bool(ground.get(self.s.pos))
        self.s.send(self.state(), *[self.slot(i) for i in sorted(self.hotbar)] + self.objects())

    def index(self, slot):
        """The hotbar index (0..15) of a ring slot (1..8) on the page shown."""
        return self.s.hud.page * 8 + slot - 1

    def free(self, i):
        return i not in self.hotbar and not self.s.hud.slots[i]

    def slot(self, i):
        """161 for hotbar index i: kind 2 (an item) with its id and count, kind 3 (none)."""
        entry = self.hotbar.get(i)
        return bytes([161, i + 1]) + (bytes([2]) + struct.pack('<HBH', entry[0], 0, entry[1]) if entry else bytes([3, 0, 0, 0, 0, 0, 0]))

    def depot_slot(self, n):
        """161 for slot n (0-based) of the depot page shown; 'locked' sets the byte after the item."""
        entry = self.depot[self.page][n]
        if isinstance(entry, list):
            return bytes([161, 101 + n, 2]) + struct.pack('<HBH', entry[0], 0, entry[1])
        return bytes([161, 101 + n, 3, 0, 0, 0, 1 if entry == 'locked' else 0, 0, 0])

    def state(self):
        flags = (DEPOT if self.open else 0) | (ITEM_HERE if ground.get(self.s.pos) else 0)
        return bytes([162, self.page, flags]) + struct.pack('<H', len(self.depot[self.page]))

    def page_out(self):
        return [self.state()] + [self.depot_slot(n) for n in range(len(self.depot[self.page]))]

    def stepped(self):
        """After a step: the objects in view, and 162 when an item now lies under the player, or no longer does."""
        out = self.objects()
        if bool(ground.get(self.s.pos)) != self.here:
            self.here = not self.here
            out.append(self.state())
        if out:
            self.s.send(*out)

    def ground_at(self, pos):
        """The ground cell pos as the client sees it: its top item (110) and name (170), or nothing (111)."""
        idx = self.s.life.index(pos)
        if idx is None:
            return b''
        if not ground.get(pos):
            return bytes([111, idx])
        item = ground[pos][-1][0]
        return bytes([110, idx]) + struct.pack('<HB', item, pos[2]) + bytes([170, idx]) + rstr(name(item))

    def objects(self):
        return [self.ground_at(pos) for pos in ground if ground[pos] and self.s.life.index(pos) is not None]

    def interact(self, idx):
        x, y, z = self.s.pos
        pos = (x - self.s.cols // 2 + idx % self.s.cols, y - self.s.rows // 2 + idx // self.s.cols, z)
        i = next((i for i in range(16) if self.free(i)), None)
        beside = abs(pos[0] - x) + abs(pos[1] - y) == 1
        if not beside or not ground.get(pos) or i is None:
            why = 'not beside the player' if not beside else 'nothing there' if not ground.get(pos) else 'no free slot'
            log('[%d] 111 take at %s refused: %s' % (self.s.id, pos, why))
            return
        self.hotbar[i] = ground[pos].pop()
        log('[%d] 111 take %s at %s into slot %d' % (self.s.id, name(self.hotbar[i][0]), pos, i + 1))
        self.s.send(self.slot(i), self.ground_at(pos))

    def take_one(self, i):
        """One of hotbar index i's items is used up; 161 tells the slot."""
        entry = self.hotbar[i]
        entry[1] -= 1
        if not entry[1]:
            del self.hotbar[i]
        return self.slot(i)

    def handle(self, op, r):
        if op in (120, 131, 135, 166):
            self.open = False  # the client sends these only with its depot window closed
        if op == 120:
            self.use(self.index(r.take('B')))
        elif op == 111:
            self.interact(r.take('B'))
        elif op in (131, 135, 166):
            slot = r.take('B')
            i = self.index(slot)
            {131: self.drop, 135: self.wear, 166: self.take}[op](slot, i)
        elif op == 163:
            page = r.take('B')
            if page < len(self.depot):
                self.page = page
            log('[%d] 163 depot page %d: showing page %d' % (self.s.id, page, self.page))
            self.s.send(*self.page_out())
        elif op in (167, 168):
            a, b = r.take('B'), r.take('B')
            self.store(a, b) if op == 167 else self.take_depot(a, b)
        elif op == 140:
            n = r.take('B')
            log('[%d] 140 recipe %d' % (self.s.id, n))
            if n < len(RECIPES):
                self.s.send(self.recipe(RECIPES[n]))
        else:
            drink = r.take('H')
            recipe = next((x for x in RECIPES if x['drink'] == drink), None)
            if recipe is None:
                log('[%d] %d unknown recipe %d' % (self.s.id, op, drink))
            elif op == 144:
                self.brew(recipe)
            else:
                self.a['favourites'] ^= {drink}
                log('[%d] 145 favourite %s: %s' % (self.s.id, name(drink), drink in self.a['favourites']))
                self.s.send(self.shelves(), self.recipe(recipe))

    def use(self, i):
        item = self.hotbar[i][0]
        what, s = ITEMS[item].get('use'), self.s.stats
        log('[%d] 120 use %s (hotbar %d)' % (self.s.id, name(item), i + 1))
        if what == 'depot':
            self.open = True
            self.s.send(*self.page_out())
        elif what == 'recipes':
            self.s.send(self.shelves())
        elif what in ('health', 'mana', 'stamina'):
            s[what] = min(s['max_' + what], s[what] + ITEMS[item]['amount'])
            value = bytes([154, s[what]]) if what == 'stamina' else bytes([151 if what == 'health' else 152]) + struct.pack('<H', s[what])
            self.s.send(value, self.take_one(i))
        elif 'wear' in ITEMS[item]:
            self.wear(i % 8 + 1, i)

    def drop(self, slot, i):
        if i not in self.hotbar:
            log('[%d] 131 drop from empty slot %d' % (self.s.id, slot))
            return
        ground.setdefault(self.s.pos, []).append(self.hotbar.pop(i))
        log('[%d] 131 drop %s at %s' % (self.s.id, name(ground[self.s.pos][-1][0]), self.s.pos))
        self.here = True
        self.s.send(self.slot(i), self.state(), self.ground_at(self.s.pos))

    def take(self, slot, i):
        if not ground.get(self.s.pos) or not self.free(i):
            log('[%d] 166 take into slot %d refused: %s' % (self.s.id, slot, 'slot not free' if ground.get(self.s.pos) else 'nothing here'))
            return
        self.hotbar[i] = ground[self.s.pos].pop()
        self.here = bool(ground[self.s.pos])
        log('[%d] 166 take %s into slot %d' % (self.s.id, name(self.hotbar[i][0]), slot))
        self.s.send(self.slot(i), self.state(), self.ground_at(self.s.pos))

    def wear(self, slot, i):
        item = self.hotbar[i][0] if i in self.hotbar else 0
        place = ITEMS.get(item, {}).get('wear')
        if not place:
            log('[%d] 135 wear slot %d refused' % (self.s.id, slot))
            self.s.send(bytes([180]) + rstr('%s cannot be worn.' % (name(item) if item else 'Nothing')))
            return
        old = self.a['worn'].get(place)
        self.a['worn'][place] = item
        if old:
            self.hotbar[i] = [old, 1]
        else:
            del self.hotbar[i]
        log('[%d] 135 wear %s on the %s, %s back' % (self.s.id, name(item), place, name(old) if old else 'nothing'))
        self.s.send(self.slot(i), bytes([180]) + rstr('You wear the %s.' % name(item) + (' The %s goes to your slot.' % name(old) if old else '')))

    def store(self, slot, n):
        i, page = self.index(slot), self.depot[self.page]
        if not self.open or i not in self.hotbar or not 1 <= n <= len(page) or page[n - 1] is not None:
            log('[%d] 167 store slot %d in depot slot %d refused' % (self.s.id, slot, n))
            return
        page[n - 1] = self.hotbar.pop(i)
        log('[%d] 167 store %s in depot page %d slot %d' % (self.s.id, name(page[n - 1][0]), self.page, n))
        self.s.send(self.slot(i), self.depot_slot(n - 1))

    def take_depot(self, n, slot):
        page = self.depot[self.page]
        if self.open and 1 <= n <= len(page) and page[n - 1] == 'locked':
            log('[%d] 168 depot slot %d is locked' % (self.s.id, n))
            self.s.send(bytes([180]) + rstr('This depot slot is locked.'))
            return
        i = self.index(slot)
        if not self.open or not 1 <= n <= len(page) or not isinstance(page[n - 1], list) or not 1 <= slot <= 8 or not self.free(i):
            log('[%d] 168 take depot slot %d into slot %d refused' % (self.s.id, n, slot))
            return
        self.hotbar[i], page[n - 1] = page[n - 1], None
        log('[%d] 168 take %s from depot page %d slot %d into slot %d' % (self.s.id, name(self.hotbar[i][0]), self.page, n, slot))
        self.s.send(self.depot_slot(n - 1), self.slot(i))

    def stock(self, item):
        return sum(c for it, c in self.hotbar.values() if it == item)

    def can_brew(self, recipe):
        return recipe['known'] and all(self.stock(it) >= n for it, n in recipe['needs'])

    def shelves(self):
        """202 kind 0: the cauldron's recipes (drink, name, known, level, favourite)."""
        out = bytes([202, 0]) + rstr(DATA['cauldron']) + bytes([len(RECIPES)])
        for x in RECIPES:
            out += struct.pack('<H', x['drink']) + rstr(name(x['drink'])) + bytes([x['known'], x['level'], x['drink'] in self.a['favourites']])
        return out

    def recipe(self, x):
        """202 kind 1: a recipe's drink, text, whether it can be brewed (else why not), favourite, ingredients."""
        ok = self.can_brew(x)
        notes = '' if ok else 'Missing ingredients.' if x['known'] else 'You have not learnt this recipe.'
        out = (bytes([202, 1]) + rstr(name(x['drink'])) + struct.pack('<H', x['drink']) + rstr(x['text']) + bytes([ok])
               + rstr(notes) + bytes([x['drink'] in self.a['favourites'], len(x['needs'])]))
        for it, n in x['needs']:
            out += struct.pack('<H', it) + rstr(name(it)) + struct.pack('<HH', self.stock(it), n)
        return out

    def brew(self, x):
        drink = x['drink']
        into = next((i for i, e in sorted(self.hotbar.items()) if e[0] == drink), None)
        if into is None:
            into = next((i for i in range(16) if self.free(i)), None)
        if not self.can_brew(x) or into is None:
            log('[%d] 144 brew %s refused: %s' % (self.s.id, name(drink), 'no free slot' if self.can_brew(x) else 'cannot brew'))
            self.s.send(bytes([180]) + rstr('No free slot for the %s.' % name(drink)) if self.can_brew(x) else self.recipe(x))
            return
        out = []
        for it, n in x['needs']:
            for _ in range(n):
                out.append(self.take_one(next(i for i, e in sorted(self.hotbar.items()) if e[0] == it)))
        self.hotbar.setdefault(into, [drink, 0])[1] += 1
        out.append(self.slot(into))
        log('[%d] 144 brew %s into hotbar %d (now %d)' % (self.s.id, name(drink), into + 1, self.hotbar[into][1]))
        ids = [it for it, _ in x['needs']]
        stock = (bytes([177]) + rstr(name(drink)) + bytes([x['level'], 0, self.can_brew(x), len(ids)])
                 + b''.join(struct.pack('<H', it) for it in ids) + bytes(min(255, self.stock(it)) for it in ids))
        self.s.send(*out, stock, self.recipe(x))
