#!/usr/bin/env python3
"""Write placeholder resources into src/main/resources (formats: /work/shared/design/resources.md).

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
    DIALOG += ['^对话%d' % (i + 1), '敌军来袭！', '众将士，随我迎战！']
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

os.makedirs(OUT, exist_ok=True)
for name, data in sorted(files.items()):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-14s %7d bytes' % (name, len(data)))
