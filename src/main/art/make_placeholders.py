#!/usr/bin/env python3
"""Writes the placeholder art and sound of the first screen into src/main/assets.

One solid shape per frame, no real art. Deterministic, stdlib only.
.idg: IDM SpriteSheet (sprite/SpriteSheet.readData), its frame block zlib-packed under the tag
"DATA"; .act: packed EquipSprite (EquipSprite.readPackedParts), each with its own part sheet
<name>_part.idg, except the player looks, whose part is a cloth<n>.idg (EquipSprite.getPart).
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')

# name: (frames, default w, h, hue or one ARGB, {frame: (w, h, shape, ARGB or None[, boxes])}
# [, default shape]); shape 'r' box, 'o' disc; boxes (x, y, w, h): cells in a muted shade
SHEETS = {
    'pet': (1, 16, 16, .30, {}),
    'equipshodow': (1, 16, 6, .0, {0: (16, 6, 'o', 0x80000000)}),
    'arrow': (1, 16, 12, .15, {}),
    'numsmall': (17, 6, 8, .12, {}),  # 0-9, + - ~ % / : = (UiManager.drawGlyphString)
    'pointer': (1, 10, 10, .55, {0: (10, 10, 'o', 0xC0FFFFFF)}),
    'battleSelet': (4, 16, 8, .14, {}),
    'sysMenu': (30, 24, 24, .58, {}),
    'uimain': (64, 12, 12, .0, {
        0: (12, 12, 'r', 0xFF505050), 1: (12, 12, 'r', 0xFF30C030), 5: (10, 10, 'r', None),
        7: (10, 10, 'o', 0xFFE8C020), 8: (10, 10, 'o', 0xFFC8C8C8), 9: (10, 10, 'o', 0xFFB87333),
        14: (10, 10, 'o', 0xFFE03040), 15: (10, 10, 'o', 0xFF702028), 16: (10, 10, 'o', None),
        18: (16, 16, 'r', None), 19: (16, 16, 'r', None),
        20: (20, 10, 'r', 0xFFD03030), 21: (20, 10, 'r', 0xFF3050D0), 22: (20, 10, 'r', 0xFF30A040),
        23: (14, 7, 'r', None), 27: (8, 8, 'o', None), 28: (24, 28, 'r', 0xFF303848),
        29: (24, 28, 'r', 0xFF383048), 30: (28, 28, 'r', 0xFF404858), 31: (28, 28, 'r', 0xFF485840),
        32: (16, 16, 'r', 0x80FFFFFF), 37: (12, 16, 'r', None), 38: (16, 16, 'r', None),
        41: (12, 10, 'o', 0xFFE8C020), 46: (30, 10, 'r', None), 56: (16, 16, 'r', None)}),
    'uiframe': (6, 16, 16, .08, {1: (80, 20, 'r', 0xFF3A3050), 4: (8, 24, 'r', None),
                                 5: (48, 16, 'o', 0xFF403828)}),
    'camplogo': (6, 12, 12, .75, {4: (12, 12, 'r', 0xFF3060E0), 5: (12, 12, 'r', 0xFFE03030)}),
    'door': (9, 16, 32, .80, {}),
    'doorInstance': (7, 16, 32, .45, {}),
    'defaultIcon': (1, 20, 20, .62, {}),
    'die': (1, 16, 16, .0, {0: (16, 16, 'o', 0xFF909090)}),
    'npctouch': (4, 16, 16, .35, {}),  # MapManager.paintObjects cycles 4 frames
    # ToolbarPanel: 0 the panel (tabs, quick slots, icon tray), 1-4 the selected tab
    'androidToolbar': (5, 50, 25, 0xFFE0B040, {0: (320, 97, 'r', 0xFF283040, [
        (8, 15, 50, 25), (62, 15, 50, 25), (207, 15, 50, 25), (261, 15, 50, 25),
        (122, 4, 35, 35), (164, 4, 35, 35), (8, 50, 304, 42)])}),
    # ChatScreen (320 px): 0-5 channel icons, 6/7 the menu/send labels on button 21, 17 mode box,
    # 18/19 horn on/off, 22 only sizes the panel
    'androidChat': (23, 18, 18, .55, {
        6: (40, 16, 'r', 0xFFA0D0F0), 7: (40, 16, 'r', 0xFFA0F0A0), 17: (34, 24, 'r', 0xFF503020),
        18: (24, 24, 'o', 0xFFF0C020), 19: (24, 24, 'o', 0xFF808080), 21: (70, 28, 'r', 0xFF7A4A28),
        22: (314, 90, 'r', 0xFFF7B573)}),
    # 0 function menu (4 rows of 27 px from y 14), 5 faces (18 cells of 32 px from 16, 9)
    'androidFace': (6, 16, 16, .9, {
        0: (100, 126, 'r', 0xFF3A3050, [(10, 14 + 27 * i, 86, 25) for i in range(4)]),
        5: (160, 178, 'r', 0xFF3A3050, [(16 + i % 4 * 32, 9 + i // 4 * 32, 30, 30) for i in range(18)])}),
    'androidTalk': (1, 160, 60, 0xFF3A3050, {}),
    # Menu reads sizes only: 12 one row, 10 (width) a fixed menu's top
    'menu': (13, 24, 24, .05, {12: (240, 36, 'r', None)}),
    'menuselect': (13, 24, 24, .14, {12: (240, 36, 'r', None)}),
    # 1-9, 0, +, - (BattleAction.charToIndex); the height of 24 is read
    'BattleNumRed': (25, 11, 14, 0xFFE83030, {}, 'o'),
    'BattleNumGreen': (25, 11, 14, 0xFF30D050, {}, 'o'),
    'BattleNumBlue': (25, 11, 14, 0xFF3080F0, {}, 'o'),
    'battleText': (11, 48, 20, .02, {}),  # frame motion - 1
    'BattleTextEffect': (8, 24, 16, .6, {0: (56, 28, 'o', 0xA0FFF0A0)}),  # 0 under a number, 1-7 status
}

# name: (rows, frames, w, h, entry x, y, hue, alpha[, slots, shape, part]); row r shows frames
# r * slots .. r * slots + slots - 1 (mod frames); part: a sheet written elsewhere
ACTS = {
    'emote': (20, 20, 12, 12, 0, -14, .16, 255),
    'defmonster': (16, 4, 16, 20, 0, -20, .0, 255),
    'defobject': (16, 4, 16, 16, 0, -16, .09, 255),
    'npc': (16, 4, 16, 24, 0, -24, .36, 255),
    'levelup': (1, 1, 20, 20, -2, -22, .13, 160),
    'emoteface': (18, 18, 12, 12, 0, -14, .20, 255),
    'waiting': (1, 4, 10, 10, 0, -22, .58, 255, 4, 'o'),
}


def fx(s, hue, hit=True):  # battle effect, 2 rows (facing) of 4 frames: hits above the feet
    return 2, 4, s, s, -s // 2, -s - 4 if hit else -s // 2, hue, 200, 4, 'o'


ACTS.update(attackEffect=fx(24, .08, False), magicEffect=fx(28, .75, False),
            addhpEffect=fx(28, .33, False), addhp=fx(24, .30), beatEffect=fx(24, .0),
            lighthit=fx(24, .14), poisonhit=fx(24, .24))
for kind, hue, n in (('ice', .52, 3), ('fire', .03, 3), ('thunder', .16, 3), ('dark', .80, 2)):
    for v in range(n):
        ACTS['%shit%d' % (kind, v + 1)] = fx(20 + 6 * v, hue)
for k, who in enumerate(('Male', 'Female')):
    for j, job in enumerate(('Soldier', 'Magician', 'Archer')):  # part: cloth<Player.setMoveFrame>
        ACTS['human' + who + job] = (16, 4, 16, 28, 0, -28, 0, 255, 2, 'r', 'cloth%d.idg' % (k * 3 + j))
for i in range(1, 5):  # ImageCache.requestImage's names for animation ids 1-4
    ACTS['ani-%d-ani' % i] = (16, 4, 16, 24, 0, -24, i * .23, 255, 2)


def colour(hue, f, alpha=255):
    r, g, b = colorsys.hsv_to_rgb((hue + f * .13) % 1, .65, .85)
    return alpha << 24 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def pixels(w, h, shape, idx):
    inset = 1 if w <= 8 else 0  # glyphs keep a gap so neighbours stay apart
    out = bytearray(w * h)
    for y in range(h - inset):
        for x in range(w - inset):
            dx, dy = 2 * x + 1 - w, 2 * y + 1 - h
            if shape == 'r' or dx * dx * h * h + dy * dy * w * w <= w * w * h * h:
                out[y * w + x] = idx
    return bytes(out)


def idg(frames):
    """frames: list of (w, h, shape, ARGB[, boxes]); palette entry 0 is transparent."""
    pal, block = [0], b''
    for w, h, s, c, *boxes in frames:
        pal.append(c)
        px = bytearray(pixels(w, h, s, len(pal) - 1))
        if boxes:
            pal.append(c & 0xFF000000 | (c >> 1 & 0x7F7F7F) + 0x404040)
            for bx, by, bw, bh in boxes[0]:
                for y in range(by, by + bh):
                    px[y * w + bx:y * w + bx + bw] = bytes([len(pal) - 1]) * bw
        block += struct.pack('>hhhhi', 0, w, h, 0, w * h) + px
    block = zlib.compress(block, 9)
    return (b'IDM' + bytes(4) + bytes([1]) + struct.pack('>i', len(pal))
            + struct.pack('>%dI' % len(pal), *pal) + b'DATA'
            + struct.pack('>Hi', len(frames), len(block)) + block)


def act(name, rows, n, w, h, x, y, hue, alpha, slots=1, shape='r', part=None):
    out = struct.pack('>bhhb', 0, x - (28 - w) // 2, y - (28 - h) // 2, 0) + bytes([rows])
    for r in range(rows):  # slot: frame 24-31, x 14-23, y 4-13, duration 0-3
        out += bytes([slots]) + b''.join(struct.pack('>I', (r * slots + s) % n << 24 | (x & 1023) << 14
                                                     | (y & 1023) << 4 | 4) for s in range(slots))
    out += bytes([n])
    for f in range(n):  # entry: part 29-31, cell 21-28, transform 18-20, x 9-17, y 0-8
        out += bytes([1]) + struct.pack('>Ii', f << 21 | (x & 511) << 9 | (y & 511), w << 16 | h)
    if part is None:  # the frames of one animation stay near one hue
        part = name + '_part.idg'
        write(part, idg([(w, h, shape, colour(hue, f / slots, alpha)) for f in range(n)]))
    return out + bytes([1]) + struct.pack('>H', len(part)) + part.encode()


# Map package s<base>.pkg (MapManager.readPackage/readDataFile_idg): the tiles resunit.idg and a
# submap_<n> (readDataFile_mid) for map id base << 4 | n; s0.pkg holds maps 1 and 2. Tiles:
# 0 grass, 1 path, 2 water, 3 rock, 4 tree over grass; water, rock and trees are blocked. Maps are
# W x H, a cross of paths through the middle; the portals stand at the ends of the row path
# (stubs/.../World.java).
TILES = [(16, 16, 'r', 0xFF4E8C3A), (16, 16, 'r', 0xFFC8A870),
         (16, 16, 'r', 0xFF3466B0, [(2, 4, 6, 2), (9, 10, 5, 2)]),
         (16, 16, 'r', 0xFF6E6A64, [(1, 1, 7, 6), (8, 9, 7, 6)]), (16, 16, 'o', 0xFF2E5E22)]
W, H = 24, 32
MAPS = {1: ('\u65b0\u624b\u6751', (14, 20, 5, 4)), 2: ('\u90ca\u5916', (4, 5, 6, 4))}  # name, pond x y w h
TREES = ((4, 5), (18, 4), (20, 25), (5, 26), (16, 28), (3, 12), (19, 11))


def utf(s):
    b = s.encode()
    return struct.pack('>H', len(b)) + b


def submap(name, pond):
    px, py, pw, ph = pond
    cells, blocked = b'', []
    for y in range(H):
        for x in range(W):
            t = ([3] if x in (0, W - 1) or y in (0, H - 1) else [2] if px <= x < px + pw and py <= y < py + ph
                 else [4, 0] if (x, y) in TREES else [1] if y == H // 2 or x == W // 2 else [0])
            if t[0] > 1:
                blocked.append(y * W + x)
            cells += bytes([len(t)]) + struct.pack('>%dh' % len(t), *t)
    return (utf(name) + struct.pack('>hhbbbi', W, H, 0, 0, 0, 0) + cells
            + struct.pack('>h%di' % len(blocked), len(blocked), *blocked))


def pkg(base, entries):
    """A package with a leading int (PackageStore.readPackage, readDataFile_idg); entries zlib-encoded."""
    blobs = [zlib.compress(d, 9) for _, d in entries]
    return (struct.pack('>i', 0) + utf('pkg') + struct.pack('>ihh', 1, base, len(entries))
            + b''.join(utf(n) for n, _ in entries) + b''.join(struct.pack('>i?', len(b), True) + b for b in blobs))


def midi(note):
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 80, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(track)) + track


def wav(period):
    data = bytes(128 + (20 if i // period % 2 else -20) for i in range(800))  # 0.1 s square tone
    return (b'RIFF' + struct.pack('<i', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<ihhiihh', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<i', len(data)) + data)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (n, w, h, hue, special, *shape) in SHEETS.items():
        frames = []
        for f in range(n):
            fw, fh, s, c, *boxes = special.get(f, (w, h, shape[0] if shape else 'r', None))
            c = c if c is not None else hue if isinstance(hue, int) else colour(hue, f)
            frames.append((fw, fh, s, c, *boxes))
        write(name + '.idg', idg(frames))
    for i in range(42):  # Actor.paint's look (clothSlot) of the human*.act players
        write('cloth%d.idg' % i, idg([(16, 28, 'r', colour(0, i + f / 4)) for f in range(4)]))
    for name, spec in ACTS.items():
        write(name + '.act', act(name, *spec))
    for name, note in (('main', 60), ('fp', 62), ('fight', 64), ('win', 67), ('lose', 55)):
        write(name + '.mid', midi(note))
    write('s0.pkg', pkg(0, [('resunit.idg', idg(TILES))] + [('submap_%d' % n, submap(*m)) for n, m in MAPS.items()]))
    # raw_res.pkg (PackageStore, ResourceLoader): mapArea (MapData.areaFor: both maps in area 1) and
    # worldmap1.map (MapData.loadTiles/loadPositions/loadStrings): 10 x 8 cells of worldmap.idg
    # (0 sea, 1 land, 2 forest, 3 hill, 4 town); flag 0x4000 marks a map's cell: its id (map id << 16 |
    # tile x << 8 | tile y, where the world map page walks to) and name.
    towns = {(3, 4): (1 << 16 | 12 << 8 | 16, MAPS[1][0]), (6, 3): (2 << 16 | 12 << 8 | 16, MAPS[2][0])}
    cells = b''
    for y in range(8):
        for x in range(10):
            land = 1 <= x <= 8 and 1 <= y <= 6
            c = (2 + (x + y) % 2 if (x + 2 * y) % 5 == 0 else 1) if land else 0
            cells += (struct.pack('>hi', 4 | 0x4000, towns[x, y][0]) + utf(towns[x, y][1]) if (x, y) in towns
                      else struct.pack('>h', c))
    world = utf('\u4e16\u754c') + struct.pack('>hh', 10, 8) + cells
    write('raw_res.pkg', pkg(0, [('mapArea', struct.pack('>iiiii', 2, 1, 1, 2, 1)), ('worldmap1.map', world)]))
    write('worldmap.idg', idg([(20, 20, 'r', c) for c in (0xFF2850A0, 0xFF7AA850, 0xFF3E7A34, 0xFF9A8460)]
                              + [(20, 20, 'r', 0xFFC04830, [(4, 4, 5, 5), (11, 4, 5, 5), (4, 11, 12, 5)])]))
    write('hit.wav', wav(9))
    write('skill.wav', wav(6))


if __name__ == '__main__':
    main()
