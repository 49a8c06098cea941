#!/usr/bin/env python3
"""Write placeholder resources into src/main/resources (each format is given below where it is written).

Images are blank paletted PNGs (one flat colour). 1x1 unless the code draws them by tile/region.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w=1, h=1, opaque=False):
    """Colour type 3, one palette entry (black), transparent through tRNS unless opaque."""
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0') + (b'' if opaque else chunk(b'tRNS', b'\0'))
            + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h), 9)) + chunk(b'IEND', b''))


def pack(entries):
    """BinaryResource, key 0: u8 key, u16 N, N x s32 offsets (the last is the end marker), payload."""
    offsets = [sum(len(e) for e in entries[:i]) for i in range(len(entries) + 1)]
    return (struct.pack('>BH', 0, len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets)
            + b''.join(entries))


def images(count, sizes={}):
    return pack([png(*sizes.get(i, ())) for i in range(count)])


def text(lines):
    """TextTable: u16 count, then each line as DataOutputStream.writeUTF (u16 length + bytes)."""
    out = struct.pack('>H', len(lines))
    for s in lines:
        b = s.encode('utf-8')  # same as Java modified UTF-8 for BMP text without NUL
        out += struct.pack('>H', len(b)) + b
    return out


# MainMenuScreen.java call sites (tiles of drawTileImage are numbered row by row).
MENUPUB = {
    1: (13, 19),    # 1682: clip (0,0,13,19)
    2: (152, 13),   # 1706: tiles 0..2 of 25x13; 1699: clip (100,0,52,13)
    4: (23, 23),    # 1911: clip (1,1,22,22)
    5: (44, 22),    # 654, BattleScreen 553: tiles 0..1 of 22x22
    25: (801, 18),  # 573, 1752: tiles 0..8 (level) of 89x18
    27: (44, 23),   # 621, 1781, UiHelper 1649: tiled 44x23
    29: (70, 10),   # 655, BattleScreen 552: drawNumber digits 0..9 of 7x10, in a row
    30: (40, 40),   # 1795: tiled 40x40
}
MAINMENU = {
    2: (198, 18),   # 1741, 1746: tiles 0..8 (level) and 9, 10 of 18x18
    39: (150, 15),  # 2013, 2014: tiles 4 and 0..3 of 30x15
    42: (280, 18),  # 603, 1736: tiles 0..3 of 70x18
    58: (240, 236, True),  # 419-434: getRGB up to (239,235)
    71: (147, 100),  # 1489: tiles 0..6 of 21x100
    72: (105, 100),  # 1489: tiles 0..4 of 21x100
}

DIALOG = []  # raw 0, 2, 3: in-battle dialog (kinds 1/4); no line may start with f, u or e by chance
for i in range(9):
    DIALOG += ['^对话%d' % (i + 1), '敌军来袭！', 'e', '众将士，随我迎战！']  # e: a new page
HELP = ['^操作说明', '方向键：移动', '5键：攻击', '左软键：确定', '右软键：返回',
        '^游戏目标', '击败本关所有敌人', '保护好自己的生命',
        '^道具', '在出战前装备道具', '战斗中可以使用道具']
STORY = []
for n in '一二三四五六七八九':
    STORY += ['^第%s章' % n, '本章故事待补充。', '击败敌军，继续前进。']

MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')  # type 0, End of Track only

files = {
    'load': images(8), 'mainmenu': images(76, MAINMENU), 'menupub': images(36, MENUPUB),
    'misc': images(60), 'aa': images(85), 'ab': images(79),
    # ObjectGroup records 0..320 with count 0: u8 count, s16 width, s16 height; layouts 198..253: 6 x 00
    'data': pack([b'\0' * 6 if 198 <= i <= 253 else struct.pack('>Bhh', 0, 40, 64) for i in range(321)]),
    'plt': pack([b'\0'] * 158),  # 158 empty palettes (u8 n = 0)
    'raw': pack([text(t) for t in (DIALOG, HELP, DIALOG, DIALOG, STORY)]),
}
for name in ['gameLogo', 'soundAsk', 'bg', 'logo51', 'logo52', 'last', 'levelstar', 'hotG'] + \
        ['logo%d' % i for i in range(6)]:
    files[name + '.png'] = png()
for name in ['gj'] + ['a%d' % i for i in range(11) if i != 4]:
    files[name + '.mid'] = MIDI

# ---- Battle (story areas and challenge arenas) -------------------------------------------------
# Battle image packs (UiHelper.pack4..pack12, pltPack), the area art groups (data records 198..253)
# and the area logic ("logic": one record per logic id 0..69, ids 0..3 empty). The logic record is
# written by logic_record below and read by BattleScene.loadMap.


def flat(w, h, rgb):
    """Opaque paletted PNG of one colour."""
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(b'\0' * ((w + 1) * h), 9))
            + chunk(b'IEND', b''))


def entries(blob):
    """The entries of a key-0 pack, as pack() wrote them."""
    n = struct.unpack('>H', blob[1:3])[0]
    offsets = struct.unpack('>%di' % n, blob[3:3 + 4 * n])
    return [blob[3 + 4 * n + offsets[i]:3 + 4 * n + offsets[i + 1]] for i in range(n - 1)]


# BattleScreen.render, drawTopBar and Enemy.drawTarget: strips of tiles and the two gauges.
HUD = {1: (32, 10), 8: (10, 9), 17: (64, 16), 18: (102, 18), 34: (240, 26), 35: (210, 23), 54: (490, 13),
       56: (36, 5), 57: (90, 14)}
HUD_BARS = {36: flat(145, 6, (200, 0, 0)),    # HP bar, clipped to the HP left
            55: flat(53, 50, (255, 160, 0))}  # rage gauge, clipped by quarters
BATTLE_PACKS = {'p4': 59, 'p5': 77, 'p6': 41, 'p7': 38, 'p8': 59, 'p9': 1, 'p10': 29, 'p11': 28, 'pl': 1}

# Area geometry (cells of 8 px): world 60 x 34, floor rows 20..31, collision grid rows 18..33.
COLS, ROWS, TOP, BOTTOM = 60, 34, 20, 31
GRID_Y = TOP - 2
FLOOR, WALL, GATE, BLOCK, EXIT = 20, 1, 2, 3, 40  # exit cells: EXIT + direction (0 up .. 3 left)
ARROW = 59  # HUD pack frame of the exit arrows
# (chapter, area) -> (logic id, art id, mirrored), as ActorAnimation.onLoad picks them.
AREAS = {}
for ch, row in enumerate([
        '4,198 5,199 6,200 7,201 8,202 9,203',
        '10,204 4,198 11,205 12,206 13,207 14,208 15,209 16,210',
        '17,211 18,212 19,213 20,214 6,200 21,215 22,216 23,217 24,218',
        '25,219 26,220 27,221 28,222 26,220 27,221 28,222 26,220 27,221 29,223 30,224 31,225',
        '32,226,M 8,202 9,203 33,227 34,216,M 17,211 20,214 35,228',
        '36,229 5,199 37,204,M 38,214,M 39,230 40,231 41,232 16,210 42,233 43,233,M 44,210,M 45,234',
        '46,235 11,205 19,213 47,226 48,236 49,237 30,224 50,238 51,239 52,240 53,241 54,242',
        '12,206 13,207 55,243 14,208 56,244 57,245 58,246 59,247 60,248 61,249 57,245 62,250',
        '63,251 64,252 42,233 16,210 15,209 56,244 65,248,M 62,250 66,245,M 61,249 65,248,M 67,253']):
    for area, spec in enumerate(row.split()):
        f = spec.split(',')
        AREAS[ch, area] = (int(f[0]), int(f[1]), len(f) > 2)
# Generals per (chapter, area), as Enemy.updateDisplayName names them.
GENERALS = {(0, 1): 1, (0, 3): 1, (0, 5): 1, (1, 0): 1, (1, 2): 1, (1, 4): 1, (1, 5): 1, (1, 7): 1,
            (2, 1): 1, (2, 3): 2, (2, 5): 2, (2, 7): 2, (2, 8): 1}
for ch, areas in [(3, '0 2 4 5 6 7 9 11'), (4, '1 2 4 5 6 7'), (5, '1 3 5 6 7 9 11 11 11'),
                  (6, '1 3 4 5 6 7 9 11'), (7, '1 3 4 5 6 7 8 9 10 11 11'),
                  (8, '1 3 4 4 6 8 8 10 10 11 11 11')]:
    for a in areas.split():
        GENERALS[ch, int(a)] = GENERALS.get((ch, int(a)), 0) + 1
ROLE_IDS = {(2, 3): [8, 9], (2, 7): [10, 11], (5, 11): [24, 23, 22], (7, 11): [34, 35], (8, 4): [37, 38],
            (8, 8): [39, 36], (8, 10): [40, 33], (8, 11): [41, 42, 43]}
MIRRORED = {a: m for (l, a, m) in AREAS.values() if m}


def targets(art):
    """(kind, column, row) of the destructible targets of an area art, as the player sees them unmirrored."""
    if art == 198:  # chapter 0 area 0: food box and art box by the start, the gate, a trap past it
        return [(2, 9, 28), (3, 15, 24), (0, 22, 27), (6, 32, 21)]
    out = [(2 + art % 3, 12 + art % 7, 24 + art % 5), (2 + (art + 1) % 3, 30 + art % 9, 22 + art % 7)]
    if art % 3 == 0:
        out.append((0, 46, 27))
    if art % 4 == 1 and art not in MIRRORED:
        out.append((6, 24, 21))
    return out


# Target.setup: x offset, y offset (getVerticalOffset - 4), reach and span per kind; mirrored widths.
SETUP = {0: (35, 85, 1, 1), 2: (0, 30, 2, 5), 3: (1, 29, 1, 3), 4: (0, 54, 1, 3), 6: (0, 99, 3, 8)}
FLIP = {0: 78, 2: 36, 3: 26, 4: 22}


def placed(kind, col, row, mirror):
    """Art (x, y) of a target and its world (column, row) after Target.setup."""
    dx, dy, reach, span = SETUP[kind]
    x, y = col * 8 - dx, row * 8 - dy
    wx = (COLS * 8 - (x + FLIP[kind]) if mirror else x) + dx
    return x, y, wx >> 3, (y + dy) >> 3


def art_record(art):
    # Colour blocks, drawn last node first: the floor (432 x 52) over the backdrop (408 x 324).
    nodes = [(0, 0, 6, 10, x, y) for x in (0, 48) for y in (TOP * 8 + 4, TOP * 8 + 56)]
    nodes += [(0, 0, 6, 0, 0, 0), (0, 0, 6, 0, 72, 0)]
    for kind, col, row in targets(art):
        x, y = placed(kind, col, row, False)[:2]
        nodes.append((0, 0, 3, kind << 1, x, y))
    for d, (x, y) in enumerate([(236, TOP * 8 - 8), (468, 212), (236, BOTTOM * 8 + 12), (4, 212)]):
        if d in art_exits(art):
            nodes.append((ARROW, 11, 5, d, x, y))
    return struct.pack('>Bhh', len(nodes), COLS * 8, ROWS * 8) + b''.join(
        struct.pack('>HbbBhh', i, b, c, m, x, y) for i, b, c, m, x, y in nodes)


def art_exits(art):
    """Exit directions of an art (unmirrored): back to the left, forward to the right or up."""
    return (3, 0) if art == 200 else (3, 1)


def logic_record(logic, art, mirror, areas):
    """Collision grid, lane goals, waypoints, exits and entries, start, and spawn records."""
    grid = [[WALL] * COLS for _ in range(ROWS - GRID_Y)]
    for r in range(TOP, BOTTOM + 1):
        grid[r - GRID_Y] = [FLOOR] * COLS
    flip = (lambda c: COLS - 1 - c) if mirror else (lambda c: c)
    exits = art_exits(art) if logic not in (68, 69) else ()
    world = [(d ^ 2 if mirror and d & 1 else d) for d in exits]
    for d in world:
        if d & 1:
            for r in range(TOP, BOTTOM + 1):
                for c in (range(4) if d == 3 else range(COLS - 4, COLS)):
                    grid[r - GRID_Y][c] = EXIT + d
        else:
            for c in range(26, 34):
                grid[(TOP - 1 if d == 0 else BOTTOM + 1) - GRID_Y][flip(c)] = EXIT + d
    for kind, col, row in targets(art):
        if kind == 0 and logic in (68, 69):
            continue
        _, _, c, r = placed(kind, col, row, mirror)
        dx, dy, reach, span = SETUP[kind]
        if kind == 0:  # a wall across the floor with the gate in it: rows the player can strike it from
            for rr in range(TOP, BOTTOM + 1):
                grid[rr - GRID_Y][c] = GATE if r - 3 <= rr <= r + 2 else WALL
        elif kind != 6:
            for rr in range(r - reach + 1, r + 1):
                for cc in range(c, c + span):
                    grid[rr - GRID_Y][cc] = BLOCK
    out = struct.pack('>BBBB', 0, GRID_Y, COLS, ROWS - GRID_Y) + bytes(sum(grid, []))
    goals = [TOP + 4, 40, BOTTOM - 4, 20]  # lanes 0 (down to a row), 1 (left to a column), 2, 3
    if mirror:
        goals = [goals[0], COLS - 1 - goals[3], goals[2], COLS - 1 - goals[1]]
    out += struct.pack('>4h', *goals)
    ways = [(c, 26 + (c % 3) * 2) for c in (10, 22, 34, 46)]
    out += struct.pack('>B', len(ways)) + b''.join(struct.pack('>hh', flip(c), r) for c, r in ways)
    entry = {0: (30, TOP + 1), 1: (COLS - 8, 26), 2: (30, BOTTOM - 1), 3: (7, 26)}
    for d in range(4):
        step = 0
        if d in world:
            step = -1 if d == (1 if mirror else 3) else 1
        out += struct.pack('>bBB', step, *entry[d])
    out += struct.pack('>BB', *((30, 26) if logic in (68, 69) else (flip(6), 26)))  # start (arenas: the middle)
    records = []
    for (ch, area) in areas:
        records += spawns(ch, area, logic, mirror, flip)
    return out + struct.pack('>B', len(records)) + b''.join(records)


def spawns(ch, area, logic, mirror, flip):
    """Waves of (wave, roleId, drop, roleType, feature, column, row, lane, chapter << 4 | area)."""
    here = ch << 4 | area
    lane = (lambda l: {1: 3, 3: 1}.get(l, l)) if mirror else (lambda l: l)

    def rec(w, rid, drop, t, col, row, l):
        return struct.pack('>bbbbbBBbB', w, rid, drop, t, ch, flip(col), row, lane(l), here)
    if (ch, area) == (0, 0):
        return [rec(0, -1, -1, 2, 46, 24, 1), rec(0, -1, -1, 2, 48, 29, 1)]
    out = [rec(0, -1, -1, 2, 50, 23, 1), rec(0, -1, -1, 3, 52, 28, 1), rec(0, -1, -1, 2, 30, TOP, 0),
           rec(1, -1, -1, 4, 54, 25, 1), rec(1, -1, -1, 2, 6, 27, 3), rec(1, -1, -1, 3, 34, BOTTOM, 2)]
    generals = GENERALS.get((ch, area), 0)
    for j in range(generals):
        rid = ROLE_IDS.get((ch, area), [])[j:j + 1]
        rid = rid[0] if rid else next_role_id()
        # The chapter's closing general is a boss of type 7 at the chapter's grade (Role.getHPValue
        # has HP for each), whose fall in the last area wins the chapter.
        final = area == max(a for (c, a) in AREAS if c == ch) and j == generals - 1
        drop = -1 if rid < 0 or rid % 3 == 2 else 6 + rid * 7 % 11
        out.append(rec(2, rid, drop, 7 if final else 5 + (area + j) % 2, 48 - j * 4, 26 - j * 2, -1))
    if generals:
        out.append(rec(2, -1, -1, 2, 52, 29, 1))
    return out


USED_IDS = {i for ids in ROLE_IDS.values() for i in ids}
FREE_IDS = [i for i in range(48) if i not in USED_IDS]


def next_role_id():
    return FREE_IDS.pop(0) if FREE_IDS else -1


ARTS = {art: art_record(art) for art in range(198, 254)}
files['data'] = pack([ARTS.get(i, e) for i, e in enumerate(entries(files['data']))])
files['p12'] = pack([HUD_BARS.get(i) or png(*HUD.get(i, ())) for i in range(68)])
for name, count in BATTLE_PACKS.items():
    files[name] = images(count)
USES = {}
for key, (logic, art, mirror) in sorted(AREAS.items()):
    USES.setdefault((logic, art, mirror), []).append(key)
LOGIC = {logic: logic_record(logic, art, mirror, keys) for (logic, art, mirror), keys in USES.items()}
LOGIC[68] = logic_record(68, 209, False, [])
LOGIC[69] = logic_record(69, 228, False, [])
files['logic'] = pack([LOGIC.get(i, b'') for i in range(70)])
# ---- end of battle ----------------------------------------------------------------------------

os.makedirs(OUT, exist_ok=True)
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-14s %7d bytes' % (name, len(data)))
