# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: server menus,
# the NPC conversation, notices, signs, toasts, popups and links. All of it answers what the player
# does and is computed from what this part holds (talk.json: the NPC, the places of the meadow, the
# NPC's talk, the goods and the links) and from the player's state (money in the session's stats,
# flowers picked, gold given, the goods left, the guest book):
#   a step onto a place     -> 181 sign, 180 notice, 182 toast (a flower picked), a menu titled Death
#   the quest's flowers all there (picked or bought) -> 201 modal toast
#   a step beside the NPC, or into it (refused) -> 174 title and lines + 172 answers
#   154 answer n            -> the talk moves on (174/172), 201 modal toast (the quest), a menu
#                              (70-74), 67/68 a link; 154 0 (farewell) ends the talk
#   70 footer / 71 option / 72 input of a menu -> what was chosen or typed: a new menu, 11 popup,
#                              180 notice, 182 toast, the money (52, or 126 for a gain: the quest's
#                              reward, flowers sold); 73 dismissed -> 180 notice
# (161, which follows a 73 while the modal toast is up, is answered with 176 by outfit_shop.py.)
import json
import os
import struct
import threading

from login_server import log, rstr

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'talk.json'), encoding='utf-8'))
NPC = DATA['npc']
PLACES = {tuple(p['at']): p for p in DATA['places']}
MAIN, SHOP, DONATE, GUESTBOOK, DEATH = 2000, 2001, 2002, 2003, 2004
MENUS = (MAIN, SHOP, DONATE, GUESTBOOK, DEATH)
BACK = 8  # the close slot ('-') of every menu here
GUEST_BOOK = []  # "Name: words", kept while the stand-in runs


def menu(mid, title, lines=(), ask=None, columns=None, message='', items=(), options=()):
    """70 start, 71 a line each (text, 1 highlighted), 72 an input (label, prefilled, length, 9 text /
    12 number), 73 column heads, message and items (id, icon kind, icon, text, detail, extra, 2 greyed),
    74 options (id, label, key '0'..'9' or '-' the close slot, 8 offered for the items)."""
    out = bytes([70]) + struct.pack('<HH', mid, 0) + rstr('') + rstr(title) + bytes([0])
    for text, value in lines:
        out += bytes([71]) + rstr(text) + bytes([value])
    if ask:
        out += bytes([72]) + rstr(ask[0]) + rstr(ask[1]) + struct.pack('<H', ask[2]) + bytes([ask[3]])
    if columns is not None:
        out += bytes([73]) + b''.join(rstr(c) for c in columns) + rstr(message) + struct.pack('<HBH', 0, 0, len(items))
        for iid, kind, icon, text, detail, extra, cat in items:
            out += struct.pack('<iBH', iid, kind, icon) + rstr(text) + rstr(detail) + rstr(extra) + bytes([cat])
    out += bytes([74]) + struct.pack('<H', len(options))
    for oid, label, key, flag in options:
        out += struct.pack('<i', oid) + rstr(label) + bytes([ord(key), flag])
    return out


class Talk:
    OPS = (70, 71, 72, 73, 154)

    def __init__(self, session, world, unxor):
        self.s, self.world, self.unxor = session, world, unxor
        self.node, self.beside, self.shown = None, False, False
        self.flowers, self.picked, self.donated, self.quest, self.told = 0, set(), 0, False, False
        self.goods = [dict(g) for g in DATA['goods']]
        self.s.send(*self.npc_in_view())

    def mine(self, op, r):
        """Op 70 of a menu that is not one of these (the HUD's buttons use menu 0) goes elsewhere."""
        return op != 70 or struct.unpack_from('<H', r.data, r.pos)[0] in MENUS

    def holds(self, pos):
        return tuple(pos[:2]) == tuple(NPC['at'])

    def name(self):
        return self.s.name.capitalize()

    def fill(self, text):
        return text.format(name=self.name(), money=self.s.stats['money'], flowers=self.flowers, donated=self.donated)

    # --- the NPC and the places -------------------------------------------------------------

    def npc_in_view(self):
        """127+120 when the NPC comes into what the client can be told of, 125 when it leaves it."""
        idx = self.s.life.index(tuple(NPC['at']) + (self.world.oz,))
        c = dict(NPC, facing=2, hp=1, max=1, aura=0)
        if idx is not None and not self.shown:
            self.shown = True
            return [self.s.life.appear(c, idx)]
        if idx is None and self.shown:
            self.shown = False
            return [bytes([125, NPC['id']])]
        return []

    def stepped(self):
        """After a step: the NPC in view, the place stepped onto, the NPC beside."""
        x, y, z = self.s.pos
        out = self.npc_in_view()
        place = PLACES.get((x, y), {})
        if 'sign' in place:
            log('[%d] 181 sign at %s' % (self.s.id, (x, y)))
            out.append(bytes([181]) + rstr(place['sign']))
        if 'notice' in place:
            log('[%d] 180 notice at %s' % (self.s.id, (x, y)))
            out.append(bytes([180]) + rstr(place['notice']))
        if 'flower' in place and (x, y) not in self.picked:
            self.picked.add((x, y))
            self.flowers += 1
            f = DATA['flower']
            # The first one is a discovery (0x06 before the name).
            log('[%d] 182 toast: flower %d picked at %s' % (self.s.id, self.flowers, (x, y)))
            out.append(self.toast(182, 2, f['item'], ('\x06' if self.flowers == 1 else '') + f['name'],
                                  'x%d' % self.flowers, f['text']))
            out += self.ready()
        if 'nightshade' in place:
            self.s.stats['health'] = 0
            log('[%d] death at %s: menu %d' % (self.s.id, (x, y), DEATH))
            out += [self.s.status(), menu(DEATH, 'Death', [(place['nightshade'], 1),
                                                          ('The temple will take you back; you lose nothing.', 0)],
                                          options=[(1, 'Return to the temple', '1', 0)])]
        beside = abs(x - NPC['at'][0]) + abs(y - NPC['at'][1]) == 1
        if not beside:
            self.node = None
        elif not self.beside:
            out += self.say('start')
        self.beside = beside
        if out:
            self.s.send(*out)

    def bumped(self, pos):
        """A step into the NPC (refused, and its 176 closes the talk window): the talk starts, or goes
        on where it was."""
        if self.holds(pos):
            self.s.send(*self.say(self.node or 'start'))

    def toast(self, sub, kind, image, name, tip, text):
        return bytes([sub, kind]) + struct.pack('<H', image) + rstr(name) + rstr(tip) + rstr(text)

    def ready(self):
        """Once the quest's flowers are all there, a modal toast (201) says so."""
        if not self.quest or self.told or self.flowers < DATA['quest']['needs']:
            return []
        self.told = True
        log('[%d] 201 modal toast: the quest is ready' % self.s.id)
        return [self.toast(201, 4, 593, DATA['quest']['title'], '', DATA['quest']['ready'])]

    def popup(self, text):
        return bytes([11]) + struct.pack('<H', 0) + rstr(text)

    # --- the talk ---------------------------------------------------------------------------

    def say(self, node):
        n = DATA['talk'][node]
        self.node = node
        lines = [self.fill(t) for t in n['lines']]
        log('[%d] 174+172 talk %s: %d lines, answers %s' % (self.s.id, node, len(lines), [o[0] for o in n['options']]))
        return [bytes([174]) + rstr(NPC['name']) + bytes([len(lines)]) + b''.join(rstr(t) for t in lines),
                bytes([172, len(n['options'])]) + b''.join(rstr(o[0]) for o in n['options'])]

    def answer(self, i):
        if self.node is None:
            log('[%d] 154 answer %d: no talk' % (self.s.id, i))
            return
        if i == 0:
            log('[%d] 154 farewell from %s' % (self.s.id, self.node))
            self.node = None
            return
        options = DATA['talk'][self.node]['options']
        if not 1 <= i <= len(options):
            log('[%d] 154 answer %d of %d ignored' % (self.s.id, i, len(options)))
            return
        to = options[i - 1][1]
        log('[%d] 154 answer %d "%s" -> %s' % (self.s.id, i, options[i - 1][0], to))
        out = []
        if to == 'work':
            q = DATA['quest']
            self.quest, self.told = True, False
            out = self.say('work') + [self.toast(201, 4, 593, q['title'], '', q['text'])]
        elif to == '@quest':
            q = DATA['quest']
            if self.flowers >= q['needs']:
                self.flowers -= q['needs']
                out = [self.s.status(), self.s.gain(q['reward'])] + self.say('thanks') + [
                    self.toast(182, 2, DATA['flower']['item'], 'Reward', '+%d gold' % q['reward'], q['title'])]
            else:
                out = self.say('notyet')
        elif to in ('@link', '@badlink'):
            title, url = DATA['links'][to[1:]]
            log('[%d] %d link %s' % (self.s.id, 67 if to == '@link' else 68, url))
            out = [bytes([67 if to == '@link' else 68]) + rstr(title) + rstr(url)] + self.say(to[1:])
        elif to.startswith('@'):
            self.node = None  # the menu closes the talk
            out = [{'@shop': self.shop, '@donate': self.donate, '@guestbook': self.guestbook}[to]()]
        else:
            out = self.say(to)
        self.s.send(*out)

    # --- menus ------------------------------------------------------------------------------

    def main(self, text=''):
        """The game menu, opened by the HUD's menu button."""
        items = [(1, 8, 1, 'Guest book', '', '', 0), (2, 8, 2, 'Give gold to the house', '', '', 0),
                 (3, 8, 3, DATA['links']['link'][0], '', '', 0), (4, 8, 4, DATA['links']['badlink'][0], '', '', 0),
                 (5, 8, 5, 'Server rules', '', '', 0)]
        return menu(MAIN, 'Menu', columns=('', '', ''), message=text, items=items,
                    options=[(BACK, 'Close', '-', 0)])

    def shop(self):
        money = self.s.stats['money']
        items = [(g['id'], 1, g['tile'], g['name'], '%d gold' % g['price'], str(g['stock']), 2 if g['stock'] == 0 else 0)
                 for g in self.goods]
        return menu(SHOP, "Elder's wares",
                    [('You carry %d gold and %d meadow flowers.' % (money, self.flowers), 0),
                     ('Pick a good, then how many to buy.', 1)],
                    columns=('Goods', 'Price', 'In stock'),
                    message='Flowers sell for %d gold each\x01Gold: %d' % (DATA['flower']['sells_for'], money),
                    items=items,
                    options=[(1, 'Buy one', '1', 8), (5, 'Buy five', '2', 8), (9, 'Sell my flowers', '3', 0),
                             (BACK, 'Back to the elder', '-', 0)])

    def donate(self, error=None, typed='10'):
        lines = [('The roof needs mending. You carry %d gold; you have given %d.' % (self.s.stats['money'], self.donated), 0)]
        return menu(DONATE, 'Give gold', lines + ([(error, 1)] if error else []), ('Gold:', typed, 5, 12),
                    options=[(BACK, 'Back', '-', 0)])

    def guestbook(self, error=None, typed=None):
        lines = [(e, 0) for e in GUEST_BOOK[-5:]] or [('No one has written here yet.', 0)]
        return menu(GUESTBOOK, 'Guest book', lines + ([(error, 1)] if error else []),
                    ('Your words:', '%s was here.' % self.name() if typed is None else typed, 80, 9),
                    options=[(BACK, 'Back', '-', 0)])

    def handle(self, op, r):
        if op == 154:
            self.answer(r.take('B'))
        elif op == 73:
            mid, a, b = r.take('H'), r.take('H'), r.take('B')
            log('[%d] 73 menu %d dismissed' % (self.s.id, mid))
            if mid in (SHOP, DONATE, GUESTBOOK):
                self.s.send(bytes([180]) + rstr('%s nods: come back any time.' % NPC['name']))
        else:
            mid, _, _, slot, _, _ = r.take('H'), r.take('H'), r.take('B'), r.take('B'), r.take('H'), r.take('B')
            if op == 70:
                self.footer(mid, slot)
            elif op == 71:
                self.option(mid, slot, r.take('i'))
            else:
                self.typed(mid, r.wstr())

    def footer(self, mid, slot):
        log('[%d] 70 menu %d footer %d' % (self.s.id, mid, slot))
        s = self.s.stats
        if mid == DEATH and slot == 1:
            s['health'] = s.get('max_health', 100)
            self.s.pos = self.world.start
            self.node, self.beside = None, False
            log('[%d] back to the temple at %s' % (self.s.id, self.s.pos))
            self.s.send(self.s.position(), self.s.view(), self.s.status(),
                        bytes([180]) + rstr('You wake up at the temple.'), *self.npc_in_view())
        elif mid == SHOP and slot == 9:
            if self.flowers == 0:
                self.s.send(self.popup('You have no flowers to sell.'))
                return
            gold = self.flowers * DATA['flower']['sells_for']
            sold, self.flowers = self.flowers, 0
            self.s.send(self.s.gain(gold), bytes([180]) + rstr('You sold %d flowers for %d gold.' % (sold, gold)), self.shop())
        elif mid in (SHOP, DONATE, GUESTBOOK) and slot == BACK and self.beside:
            self.s.send(*self.say('help' if mid != SHOP else 'start'))
        else:
            log('[%d] 70 menu %d footer %d: nothing to do' % (self.s.id, mid, slot))

    def option(self, mid, slot, req):
        log('[%d] 71 menu %d option %d for %d' % (self.s.id, mid, slot, req))
        s = self.s.stats
        if mid == SHOP:
            g = next((g for g in self.goods if g['id'] == req), None)
            if g is None:
                return
            n, cost = slot, slot * g['price']
            if n > g['stock']:
                self.s.send(self.popup('Only %d %s left.' % (g['stock'], g['name'])))
            elif cost > s['money']:
                self.s.send(self.popup('%d %s cost %d gold; you carry %d.' % (n, g['name'], cost, s['money'])))
            else:
                s['money'] -= cost
                g['stock'] -= n
                if g.get('flower'):
                    self.flowers += n
                self.s.send(self.s.status(), self.toast(182, 1, g['tile'], g['name'], 'x%d' % n, 'Bought for %d gold.' % cost),
                            self.shop())
                # The modal toast comes once the shop is up: opening a menu closes a modal toast shown before it.
                threading.Timer(3.0, lambda t: t and self.s.send(*t), [self.ready()]).start()
        elif mid == MAIN:
            if req == 1:
                self.s.send(self.guestbook())
            elif req == 2:
                self.s.send(self.donate())
            elif req in (3, 4):
                title, url = DATA['links']['link' if req == 3 else 'badlink']
                log('[%d] %d link %s' % (self.s.id, 64 + req, url))
                self.s.send(bytes([64 + req]) + rstr(title) + rstr(url))
            elif req == 5:
                self.s.send(self.popup(DATA['rules']))

    def typed(self, mid, text):
        if mid == DONATE:
            text = self.unxor(text)  # the client sends numbers through UiUtils.xorCipher
            log('[%d] 72 menu %d typed %r' % (self.s.id, mid, text))
            s = self.s.stats
            if not text.isdigit() or int(text) == 0:
                self.s.send(self.donate('Please give a whole number of gold pieces.', text))
            elif int(text) > s['money']:
                self.s.send(self.donate('You carry only %d gold.' % s['money'], text))
            else:
                s['money'] -= int(text)
                self.donated += int(text)
                self.s.send(self.s.status(), bytes([180]) + rstr('You gave %s gold. Maren thanks you.' % text))
        elif mid == GUESTBOOK:
            log('[%d] 72 menu %d typed %r' % (self.s.id, mid, text))
            if not text.strip():
                self.s.send(self.guestbook('The guest book needs at least one word.', ''))
            else:
                GUEST_BOOK.append('%s: %s' % (self.name(), ' '.join(text.split())))
                self.s.send(bytes([180]) + rstr('Your words are in the guest book.'), self.guestbook())
