#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources: blank placeholder art (flat
colours), silent sounds, the strings of two languages, the sprite, template, level and
background maps, and the pack /1.pak that holds some of them. Run from the project root."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
files = {}


def png(name, w, h, colours):
    """One row of frames of w x h, each a flat colour."""
    row = b'\0' + b''.join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, 255)) * w for c in colours)
    rows = row * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    files[name + '.png'] = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(colours), h, 8, 6, 0, 0, 0))
                            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def sprite(name, w, h, colours, sets=1, sequences=None, offsets=None, boxes=None):
    """A .sprite file (Animation.loadSprite) and its sheet; sequences are lists of frame lists."""
    png(name, w, h, colours)
    n = len(colours)
    data = bytes((sets - 1, n, w, h)) + b''.join(bytes((k, 0)) for k in range(n)) + b'\0'
    data += bytes((len(sequences or []),))
    for seq in sequences or []:
        data += bytes((0, len(seq))) + bytes(seq)
    data += bytes((len(offsets or []),))
    for point in offsets or []:
        data += struct.pack('>bbb', *point) * n
    if boxes:
        data += struct.pack('>bbbb', *boxes) * n
    files[name + '.sprite'] = data


def utf(text):
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw


# script steps, in the byte layout ScriptAction.parse reads
def s0(x, y, frames, frames_y): return struct.pack('>bhhBB', 0, x, y, frames, frames_y)
def s1(heading, step, speed, frames): return struct.pack('>bhhhB', 1, heading, step, speed, frames)
def s2(start, count, delay, temporary, end): return struct.pack('>bbbb?b', 2, start, count, delay, temporary, end)
def s3(angle, step, count, interval, template, speed, limit, delay, speed_step, point):
    return struct.pack('>bhhhhbhbbhB', 3, angle, step, count, interval, template, speed, limit, delay, speed_step, point)
def s4(heading, turn, time): return struct.pack('>bhhh', 4, heading, turn, time)
def s5(scale_x, scale_y, angle, step, turns): return struct.pack('>bhhhhh', 5, scale_x, scale_y, angle, step, turns)
def s6(ticks): return struct.pack('>bh', 6, ticks)
def s7(child): return struct.pack('>bB', 7, child)
def s8(x, y, top_speed, divisor): return struct.pack('>bhhhB', 8, x, y, top_speed, divisor)


AIM = -1000  # the angle towards the player's ship
EXPLODE = [s2(-1, 1, 2, True, -1)]


def template(body, kind=0, role=0, type=0, animId=-1, health=1, level=1, bounce=0, extra=0,
             scripts=(), nexts=None, loops=None, children=(), source=-1):
    n = len(scripts)
    nexts = nexts if nexts is not None else [i + 1 for i in range(n - 1)] + [-1] * min(n, 1)
    loops = loops or [0] * n
    data = utf(body) + struct.pack('>bbbbbb?hhbbbb', kind, role, type, -1, animId, 0, True, health, level,
                                   bounce, extra, 0 if n else -1, n)
    for i, step in enumerate(scripts):
        data += struct.pack('>b', len(step)) + step + struct.pack('>bb', nexts[i], loops[i])
    return data + struct.pack('>b', len(children)) + bytes(children) + struct.pack('>b', source)


def template_map(name, templates, tail=b''):
    files[name] = bytes((len(templates),)) + b''.join(templates) + tail


# ---- art ----
sprite('tooltips', 16, 12, [0x3BE4FF, 0xFF7A3B, 0x3BFF7A])
sprite('tooltips_panel', 40, 14, [0x00748A, 0x00748A])
sprite('panel_border', 6, 6, [0x1DABC4] * 8)
sprite('arrows', 10, 6, [0x3BE4FF, 0x3BE4FF])
sprite('ui', 10, 16, [0x3BE4FF, 0x3BE4FF])
sprite('ui2', 44, 30, [0x3BE4FF, 0x0098B3])
sprite('char_panel', 44, 30, [0xC04040, 0x40C040, 0x4040C0])
sprite('planet_cursor', 6, 6, [0xFFFFFF] * 4)
sprite('planets', 20, 20, [0x2060FF, 0xC08040, 0x40C060, 0xE0E0E0, 0xFF8020, 0x8040C0, 0x40A0A0, 0xA0A040,
                           0xFF4040, 0x60FF60, 0x6060FF])
sprite('island0', 48, 32, [0x3C7A2C])
sprite('island1', 32, 24, [0x6B5A3A])
sprite('spark', 12, 12, [0xFFFF80, 0xFFC040, 0xFF8020])
for name, w, h, c in (('logo', 120, 32, 0x3BE4FF), ('intro_bg', 176, 220, 0x030B26), ('intro_planet', 96, 64, 0x2060A0),
                      ('locked', 16, 16, 0x808080), ('shadow_satellite', 10, 4, 0x101010)):
    png(name, w, h, [c])
for i in range(3):
    png('shadow%d' % i, 24, 8, [0x101010])
    png('player_name%d' % i, 80, 14, [[0xC04040, 0x40C040, 0x4040C0][i]])
    png('e%d_bg' % (i + 1), 32, 32, [[0x0A2A5A, 0x3A1A0A, 0x1A3A1A][i]])
for i in range(5):
    png('dialog%d' % i, 48, 60, [[0x806040, 0x408060, 0x604080, 0x808040, 0x408080][i]])

# ships: frames straight, right, left; points turret, escort left, escort right, smoke
for i, c in enumerate((0xC04040, 0x40C040, 0x4040C0)):
    sprite('ship%d' % i, 24, 24, [c] * 3, 2, [[0], [1], [2]],
           [(12, 8, 3), (-6, 14, 3), (30, 14, 3), (12, 24, 3)], (4, 4, 16, 16))
sprite('turret', 8, 8, [0xFFFFFF] * 3, 1, [[0], [1], [2]])
sprite('escort', 10, 10, [0xA0A0A0])
sprite('shot', 4, 10, [0xFFFF40])
sprite('shot2', 4, 6, [0x40FFFF])
sprite('smoke', 6, 6, [0x909090, 0x707070, 0x505050])
sprite('dust', 4, 4, [0x806040, 0x604020])
# frame 5 is the look of a hit (Actor.draw)
sprite('shield', 36, 36, [0x40A0FF, 0x40A0FF, 0x80C0FF, 0x2060C0, 0x40A0FF, 0xFFFFFF], 1, [[0], [1], [2], [3]])
sprite('orb0', 12, 12, [0x40FF40])
sprite('orb1', 12, 12, [0xFFD700])
sprite('powerup', 24, 10, [0x40FF40])
sprite('explosion', 16, 16, [0xFFFF80, 0xFFA040, 0xFF6020, 0x802010])
sprite('bigexplosion', 32, 32, [0xFFFF80, 0xFFA040, 0xFF6020, 0x802010])
sprite('bullet', 6, 6, [0xFF4080])
sprite('missile', 6, 6, [0xFF8040])
sprite('enemy_a', 20, 20, [0xD02020, 0xA01010], 2)
sprite('enemy_b', 20, 20, [0xD0A020, 0xA07010], 2)
sprite('enemy_c', 28, 20, [0x9020D0, 0x7010A0], 2)
sprite('enemy_pod', 10, 10, [0xD020D0], 2)
sprite('boss_head', 28, 28, [0xB03030], 2)
sprite('boss_segment', 20, 20, [0x803030], 2)
sprite('boss_part', 12, 12, [0xFF6060], 2)
sprite('boss_wreck', 12, 12, [0x404040])
sprite('boss_core', 14, 14, [0xFFC040], 2)
sprite('boss_pod', 16, 16, [0xC06020], 2)
sprite('boss_arm', 16, 24, [0x606080], 2)
# points: core, left arm, right arm, pod below
sprite('boss_body', 64, 36, [0x404060], 2, None, [(32, 18, 3), (0, 18, 3), (64, 18, 3), (32, 36, 1)])

# ---- sounds: a MIDI file with one empty track ----
for sound in (1, 10, 11, 12):
    files['%d.mid' % sound] = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

# ---- the common templates: 0 orb type 1, 1, 2, 6, 7, 8 explosions, 3 shield, 4 label, 5 big explosion, 9 orb type 0
explosion = template('explosion', type=5, scripts=EXPLODE)
template_map('common.map', [
    template('orb1', 2, 2, 3, level=0, bounce=2, scripts=[s1(180, 0, 2048, 0)]),
    explosion, explosion,
    template('shield', 1, 3, 5, health=-100, level=0),
    template('powerup', type=6, bounce=1, scripts=[s2(-1, 1, 15, True, -1), s1(0, 0, 1024, 0)]),
    template('bigexplosion', type=5, scripts=EXPLODE),
    explosion, explosion, explosion,
    template('orb0', 2, 2, 3, level=0, bounce=15)])

# ---- the ships: 0 normal, 1 fly-in, 2 fly-away, 3-4 escorts, 5-8 shots, 9-12 escort shots, 13 smoke, 14 turret, 15 dust
for i in range(3):
    ship = 'ship%d' % i
    template_map('player%d.map' % i, [
        template(ship, 1, scripts=[s1(0, 0, 6144, 0), s6(8), s1(0, 0, 0, 0)]),
        template(ship, 1, scripts=[s1(0, 0, 8192, 0), s6(8), s1(0, 0, 0, 0)]),
        template(ship, 1, scripts=[s1(0, 0, 12288, 0)]),
        template('escort', type=1), template('escort', type=1)]
        + [template('shot', 1, 1, 3, level=1 + p // 2, bounce=1, scripts=[s1(0, 0, 10240, 0)]) for p in range(4)]
        + [template('shot2', 1, 1, 3, bounce=15, scripts=[s1(h, 0, 8192 + 2048 * (p // 2), 0)])
           for p, h in enumerate((350, 10, 345, 15))]
        + [template('smoke', type=2, scripts=EXPLODE + [s1(180, 0, 2048, 0)]),
           template('turret', type=5), template('dust')])


# ---- the levels: the boss templates from index 0, then the enemies
def boss_templates(kind, e):
    """e is the index of the enemy bullet, the first template after the boss's."""
    aim = [s6(20), s3(AIM, 0, 1, 0, e, 3072, 1, 0, 0, 0)]
    fan = [s6(25), s3(150, 30, 3, 0, e, 2048, 1, 0, 0, 0)]
    ring = [s6(30), s3(0, 45, 8, 0, e, 2048, 1, 0, 0, 0)]
    enter = [s8(88, -30, 0, 0), s8(88, 50, 3072, 8)]
    loop2 = [1, 0]
    spare = template('boss_core', 2, health=-100, level=0)
    if kind == 0:
        paths = [template('boss_segment', scripts=[s8(x, y, 0, 0), s1(h, 0, 3072, 0)])
                 for x, y, h in ((-20, 40, 270), (196, 80, 90), (-20, 110, 270), (196, 60, 90), (-20, 90, 270), (196, 40, 90))]
        return ([template('boss_head', 2, type=3, health=-100, level=0, children=[10]),
                 template('boss_segment', 2, type=3, health=-100, level=0, children=[11]),
                 template('boss_segment', 2, type=3, health=-100, level=0, children=[12]),
                 template('boss_wreck', 2, type=3, health=-100, level=0)] + paths
                + [template('boss_core', 2, type=4, animId=0, health=-100, level=0),
                   template('boss_part', 2, type=4, animId=0, health=4, extra=1),
                   template('boss_part', 2, type=4, animId=0, health=3)]
                + [template('boss_core')] * 6
                + [template('boss_part', scripts=[s6(30 + 5 * k), aim[1]], nexts=loop2) for k in range(6)])
    if kind == 1:
        return ([template('boss_body', 2, type=3, health=-100, level=0, scripts=enter + fan, nexts=[1, 2, 3, 2], children=[1, 2, 3, 4]),
                 template('boss_arm', 2, type=4, animId=1, health=3, scripts=aim, nexts=loop2),
                 template('boss_arm', 2, type=4, animId=2, health=3, scripts=aim, nexts=loop2),
                 template('boss_core', 2, type=4, animId=0, health=-100, level=0),
                 template('boss_pod', 2, type=4, animId=3, health=3)] + [spare] * 6
                + [template('boss_core', 2, type=4, animId=0, health=4, scripts=ring, nexts=loop2),
                   template('boss_wreck', 2, type=4, health=-100, level=0),
                   template('boss_wreck', 2, type=4, health=-100, level=0)])
    moves = [template('boss_body', scripts=[s8(x, 50, 2048, 8)]) for x in (40, 136, 40, 88, 136)]
    return ([template('boss_body', 2, type=3, health=-100, level=0, scripts=enter, children=[1, 2]),
             template('boss_arm', 2, type=4, animId=1, health=3),
             template('boss_arm', 2, type=4, animId=2, health=3),
             template('boss_wreck', type=5, health=-100, level=0), template('boss_wreck', type=5, health=-100, level=0),
             template('boss_body', 2, type=3, health=-100, level=0, scripts=enter[1:], children=[6]),
             template('boss_core', 2, type=4, animId=0, health=5),
             template('boss_body', 2, type=3, health=-100, level=0, scripts=enter[1:], children=[8]),
             template('boss_core', 2, type=4, animId=0, health=6)] + [spare] * 5
            + [template('boss_arm', scripts=aim, nexts=loop2)] * 2 + [template('boss_body')]
            + moves[:2] + [template('boss_core', scripts=fan), template('boss_core', scripts=aim)]
            + moves[2:] + [template('boss_core', scripts=ring), template('boss_core', scripts=fan),
                           template('boss_core', scripts=aim)])


def enemy_templates(e):
    bullet, missile, diver, weaver, swooper, carrier, pod = range(e, e + 7)
    return [template('bullet', 2, 1, 3, level=0, bounce=15),
            template('missile', 2, 1, 3, level=0, bounce=15, scripts=[s4(-1, 6, 40)]),
            template('enemy_a', 2, type=3, health=2, bounce=15,
                     scripts=[s1(180, 0, 2048, 0), s6(25), s3(AIM, 0, 1, 0, bullet, 3072, 1, 0, 0, 0), s1(90, -6, -1, 0)]),
            template('enemy_b', 2, type=3, health=2, bounce=15,
                     scripts=[s2(-1, -1, 3, False, -1), s1(180, 0, 1024, 0), s5(1, 0, 0, 2, 1), s0(0, 0, 5, 5),
                              s3(AIM, 0, 1, 0, missile, 2048, 1, 0, 0, 0)]),
            template('enemy_a', 2, type=3, health=4, bounce=15, extra=1,
                     scripts=[s8(88, 60, 3072, 6), s6(20), s3(150, 30, 3, 0, bullet, 2048, 1, 0, 0, 0), s6(20),
                              s3(120, 10, 7, 2, bullet, 2048, 1, 0, 0, 0), s1(0, 0, 3072, 0)]),
            template('enemy_c', 2, type=3, health=4, bounce=15, children=[pod],
                     scripts=[s1(180, 0, 1024, 0), s6(40), s7(0), s1(180, 0, 3072, 0)]),
            template('enemy_pod', 2, type=4, animId=0, health=1)]


# groups: trigger, spawn type, bonus multiplier, members (enemy kind offset, x, y)
GROUPS = [(30, 0, 1, [(2, 30, -20), (2, 66, -40), (2, 102, -20), (2, 138, -40)]),
          (160, 1, 2, [(3, 40, -20), (3, 88, -50), (3, 136, -20)]),
          (300, -1, 0, [(4, 88, -30)]),
          (420, 1, 1, [(5, 50, -20), (5, 126, -40)]),
          (560, 0, 2, [(2, 20, -20), (2, 55, -30), (2, 90, -40), (2, 125, -30), (2, 160, -20)]),
          (700, 1, 1, [(3, 60, -20), (3, 116, -20), (4, 88, -60)])]
MAP_ROWS = 36
for level in range(9):
    kind = level % 3
    boss = boss_templates(kind, [25, 14, 27][kind])
    tail = bytes((len(GROUPS),))
    for trigger, spawn, bonus, members in GROUPS:
        tail += struct.pack('>hbbb', trigger + 10 * level, spawn, bonus, len(members))
        tail += b''.join(struct.pack('>bhh', len(boss) + k, x, y) for k, x, y in members)
    template_map('level%d.map' % level, boss + enemy_templates(len(boss)), tail + bytes((kind,)))
    islands = [(level % 2, 20 + 40 * ((i + level) % 4), 120 + 180 * i) for i in range(4)]
    files['bg%d.map' % level] = (struct.pack('>ii', 8, MAP_ROWS) + bytes(8 * MAP_ROWS) + struct.pack('>ii', 0, len(islands))
                                 + b''.join(struct.pack('>bhh', *island) for island in islands))

# ---- strings: 0-8 the planets, 52-60 the story dialog of each, `\d<n>` naming portrait dialog<n> ----
def texts(planets, menu, help_about, pause, labels, ships, systems, on_off, dialog, wait, loading):
    return (planets + menu + help_about + pause + labels + ['', '', '', ''] + ships + ['', '', ''] + systems
            + ['', '', '', ''] + on_off + ['', '', '', '>']
            + [dialog % (p, 1 + n % 4) for n, p in enumerate(planets)] + ['', '', wait, '', '', '', '', '', loading])


TEXTS = {
    'en': texts(['Mercury', 'Venus', 'Earth', 'Ares', 'Phobos', 'Deimos', 'Io', 'Europa', 'Ganymede'],
                ['Play', 'Options', 'Help', 'About', 'Exit', 'Options', 'Sound', 'Auto-fire'],
                ['Move with %KM. Fire with %K5. %K0 raises the shield while its fuel is full. '
                 'The keys %K7 and %K9 are free. The right soft key pauses.',
                 'A vertical shooter in three systems of three planets.'],
                ['Continue', 'Quit', 'Game over', 'Planet cleared'],
                ['%U, %U, %U and %U', 'Score', 'Kills', "'%U'", 'Shields', 'Lives'],
                ['A fast ship with a light gun.', 'A steady ship with strong escorts.', 'A heavy ship with a twin gun.'],
                ['Inner system', 'Red system', 'Outer system'], ['on', 'off'],
                '\\d0Pilot, enemies near %s.\\d%dUnderstood. Going in.', 'Wait', 'Loading'),
    'de': texts(['Merkur', 'Venus', 'Erde', 'Ares', 'Phobos', 'Deimos', 'Io', 'Europa', 'Ganymed'],
                ['Spielen', 'Optionen', 'Hilfe', 'Info', 'Ende', 'Optionen', 'Ton', 'Dauerfeuer'],
                ['Steuern mit %KM. Feuer mit %K5. %K0 hebt den Schild, wenn sein Tank voll ist. '
                 'Die Tasten %K7 und %K9 sind frei. Die rechte Softtaste pausiert.',
                 'Ein Senkrecht-Shooter in drei Systemen zu drei Planeten.'],
                ['Weiter', 'Beenden', 'Spiel vorbei', 'Planet befreit'],
                ['%U, %U, %U und %U', 'Punkte', 'Abschüsse', "'%U'", 'Schilde', 'Leben'],
                ['Ein schnelles Schiff mit leichter Waffe.', 'Ein ruhiges Schiff mit starken Begleitern.',
                 'Ein schweres Schiff mit Doppelkanone.'],
                ['Inneres System', 'Rotes System', 'Äußeres System'], ['an', 'aus'],
                '\\d0Pilot, Feinde bei %s.\\d%dVerstanden. Wir fliegen.', 'Bitte warten', 'Lade'),
}
for lang, texts in TEXTS.items():
    assert len(texts) == 70
    files[lang + '.dat'] = struct.pack('>i', len(texts)) + b''.join(utf(t) for t in texts)

# ---- the pack: these files are read from /1.pak, the rest from the jar root ----
PACKED = ['common.map', 'tooltips.sprite', 'tooltips.png', 'arrows.sprite', 'arrows.png', 'logo.png',
          'spark.sprite', 'spark.png']
header = b''.join(utf(n) + struct.pack('>ii', 0, 0) for n in PACKED)
offset, entries = 0, b''
for n in PACKED:
    entries += utf(n) + struct.pack('>ii', offset, len(files[n]))
    offset += len(files[n])
files['1.pak'] = struct.pack('>hh', 4 + len(header), len(PACKED)) + entries + b''.join(files.pop(n) for n in PACKED)

os.makedirs(OUT, exist_ok=True)
for name, data in files.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
