#!/usr/bin/env python3
"""Writes the placeholder art and sound of the first screen into src/main/assets.

One solid shape per frame, no real art. Deterministic, stdlib only.
.idg: uncompressed IDM SpriteSheet (sprite/SpriteSheet.readData); .act: packed EquipSprite
(EquipSprite.readPackedParts), each with its own part sheet <name>_part.idg.
"""
import colorsys
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets')

# name: (frames, default w, h, hue, {frame: (w, h, shape, ARGB or None)}); shape 'r' box, 'o' disc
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
    'npctouch': (1, 16, 16, .35, {}),
}

# name: (rows, frames, w, h, entry x, y, hue, alpha); row r shows frame r % frames
ACTS = {
    'emote': (20, 20, 12, 12, 0, -14, .16, 255),
    'defmonster': (16, 4, 16, 20, 0, -20, .0, 255),
    'defobject': (16, 4, 16, 16, 0, -16, .09, 255),
    'npc': (16, 4, 16, 24, 0, -24, .36, 255),
    'levelup': (1, 1, 20, 20, -2, -22, .13, 160),
    'emoteface': (18, 18, 12, 12, 0, -14, .20, 255),
}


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
    """frames: list of (w, h, shape, ARGB); palette entry 0 is transparent, frame f uses f + 1."""
    pal = [0] + [c for _, _, _, c in frames]
    block = b''.join(struct.pack('>hhhhi', 0, w, h, 0, w * h) + pixels(w, h, s, i + 1)
                     for i, (w, h, s, _) in enumerate(frames))
    return (b'IDM' + bytes(4) + bytes([1]) + struct.pack('>i', len(pal))
            + struct.pack('>%dI' % len(pal), *pal) + bytes(4)
            + struct.pack('>Hi', len(frames), len(block)) + block)


def act(name, rows, n, w, h, x, y, hue, alpha):
    out = struct.pack('>bhhb', 0, x - (28 - w) // 2, y - (28 - h) // 2, 0) + bytes([rows])
    for r in range(rows):  # slot: frame 24-31, x 14-23, y 4-13, duration 0-3
        out += bytes([1]) + struct.pack('>I', r % n << 24 | (x & 1023) << 14 | (y & 1023) << 4 | 4)
    out += bytes([n])
    for f in range(n):  # entry: part 29-31, cell 21-28, transform 18-20, x 9-17, y 0-8
        out += bytes([1]) + struct.pack('>Ii', f << 21 | (x & 511) << 9 | (y & 511), w << 16 | h)
    part = name + '_part.idg'
    out += bytes([1]) + struct.pack('>H', len(part)) + part.encode()
    write(part, idg([(w, h, 'r', colour(hue, f, alpha)) for f in range(n)]))
    return out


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
    for name, (n, w, h, hue, special) in SHEETS.items():
        frames = []
        for f in range(n):
            fw, fh, shape, c = special.get(f, (w, h, 'r', None))
            frames.append((fw, fh, shape, c if c is not None else colour(hue, f)))
        write(name + '.idg', idg(frames))
    for name, spec in ACTS.items():
        write(name + '.act', act(name, *spec))
    for name, note in (('main', 60), ('fp', 62), ('fight', 64), ('win', 67), ('lose', 55)):
        write(name + '.mid', midi(note))
    write('hit.wav', wav(9))
    write('skill.wav', wav(6))


if __name__ == '__main__':
    main()
