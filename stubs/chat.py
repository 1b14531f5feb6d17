# Part of the game server stand-in (stubs/game_server.py), for local runs and tests: the chat. It
# holds the speakers of chat.txt (one per channel, all of them online for private lines):
#   150 a local line            -> 194 its echo, then 194 the local speaker's line
#   151 "World" / "*g", a line  -> 171 on that channel: its echo, then the channel's speaker's line
#   151 a name, a line          -> 171 from that name: the speaker's answer, or an error when no
#                                  speaker has that name
import os

from login_server import log, rstr

HERE = os.path.dirname(os.path.abspath(__file__))
SPEAKERS = [line.rstrip('\n').split('\t') for line in open(os.path.join(HERE, 'chat.txt'), encoding='utf-8')
            if line.strip() and not line.startswith('#')]
OPS = (150, 151)


def line(channel, text):
    """171 with the channel's name for the global and guild chat and private lines, 194 for local."""
    return bytes([194]) + rstr(text) if channel == 'local' else bytes([171]) + rstr(channel) + rstr(text)


def handle(session, op, r):
    channel, text = ('local', r.wstr()) if op == 150 else (r.wstr(), r.wstr())
    log('[%d] %d chat %r: %r' % (session.id, op, channel, text))
    if channel in ('local', 'World', '*g'):
        said = [line(channel, '%s: %s' % (name, words)) for name, ch, words in SPEAKERS if ch == channel]
        session.send(line(channel, 'Echo: %s' % text), *said)
        return
    name = next((name for name, _, _ in SPEAKERS if name.lower() == channel.lower()), None)
    if name:
        session.send(line(name, '%s: You said "%s" to me.' % (name, text)))
    else:
        session.send(line(channel, 'No one named %s is online.' % channel))
