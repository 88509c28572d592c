#!/usr/bin/env python3
"""Writes the game's resources under src/main/resources: blank art (PNGs of one plain colour),
silent sound, and the data tables in the forms that ImageLoader, GameData and TileMap read.
Text in tables is glyph numbers; the glyph sheets are blank, so any number will do."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def s(v): return struct.pack('>h', v)
def ub(v): return struct.pack('>B', v & 0xff)
def shorts(row): return s(len(row)) + b''.join(s(v) for v in row)
def table(rows): return s(len(rows)) + b''.join(shorts(r) for r in rows)
def cube(tables): return s(len(tables)) + b''.join(table(t) for t in tables)
def byterow(row): return s(len(row)) + bytes(v & 0xff for v in row)
def bytetable(rows): return s(len(rows)) + b''.join(byterow(r) for r in rows)
def bytecube(tables): return s(len(tables)) + b''.join(bytetable(t) for t in tables)
def utf(text):
    b = text.encode('utf-8')
    return s(len(b)) + b
def strings(rows): return s(len(rows)) + b''.join(utf(r) for r in rows)


def bank(frames, w, h, rgb):
    """An ImageBank: frames {sx, sy, w, h, dx, dy}, then the sheet."""
    return table(frames) + png(w, h, rgb)


def glyphs(n, start=1):
    return [(start + i) % 64 for i in range(n)]


def wav(seconds=0.5, rate=8000):
    n = int(seconds * rate)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


# Title art
put('/logo/l0', png(200, 100, (40, 40, 90)))
put('/logo/l00', png(200, 100, (40, 40, 90)))
put('/logo/l1', png(240, 320, (30, 60, 110)))
put('/logo/lhjbg', png(240, 200, (60, 20, 20)))
for i in range(7):
    put('/logo/lhj%d' % i, png(40, 60, (200, 120 + i * 15, 40)))
put('/logo/last', png(200, 120, (50, 50, 50)))
put('/logo/more', png(200, 120, (70, 50, 90)))
put('/logo/soundAsk', bank([[0, 0, 240, 40, -120, -40], [0, 0, 22, 20, 0, -20]], 240, 40, (90, 90, 120)))

put('/j/ui', bank([[0, 0, 10, 10, -5, -5]] * 4, 10, 10, (220, 180, 60)))
put('/j/title', bank([[0, 0, 24, 24, -12, -12]] * 6, 24, 24, (230, 200, 120)))
ut = [[0, 0, 16, 16, -8, -8] for _ in range(28)]
ut[0] = [0, 0, 200, 240, -100, -120]
ut[1] = [0, 0, 50, 36, 0, 0]
ut[8] = [0, 0, 60, 30, 0, -30]
ut[27] = [0, 0, 60, 30, -60, -30]
ut[9] = [0, 0, 55, 5, 56, 8]
ut[10] = [0, 0, 55, 5, 54, 19]
put('/j/ut', bank(ut, 200, 240, (170, 40, 40)))
put('/j/p', bank([[0, 0, 20, 20, -10, -10]] * 24, 20, 20, (120, 200, 220)))
for i, rgb in enumerate([(255, 255, 255), (255, 230, 120), (120, 255, 120), (255, 160, 90), (200, 200, 255), (255, 120, 120), (240, 240, 200)]):
    put('/j/n%d' % i, png(96, 96, rgb))

# Sound: silence
for track in (1, 2, 6):
    put('/s/%d.wav' % track, wav())

# Start stage
put('/id/arg.s', ub(1))

# Title tables: world map, world names, menu texts
put('/data/wm.d', table([[0, 3]]) + table([[1, 1, 2, 1, 0], [1, 2, 2, 1, 0], [3, 2, 1, 2, -2], [4, 4, 2, 1, 0]]))
put('/data/wn.d', table([glyphs(3, 20), glyphs(3, 23), glyphs(3, 26)]))
wi = [[glyphs(2, 30 + k) for k in range(n)] for n in (13, 13, 17, 8, 1, 7, 6, 14, 5)]
put('/data/wi.d', cube(wi))
put('/data/piw.d', table([glyphs(4, 40 + k) for k in range(8)]))
put('/data/miw.d', table([glyphs(4, 1 + k) for k in range(13)]))

# Play tables. Stats: 0 attack, 1 defence, 7 most hp; enemies add 17 exp and 18 gold.
def stats(attack, defence, hp, extra=()):
    row = [0] * 17
    row[0], row[1], row[7] = attack, defence, hp
    return row + list(extra)

put('/data/hero.d', strings(['\u82f1\u96c4']) + table([stats(10, 2, 100)]) + table([stats(3, 1, 20)]))
put('/data/enemy.d', strings(['\u602a\u4e00', '\u602a\u4e8c'])
    + table([stats(6, 0, 30, (60, 15)), stats(14, 3, 60, (80, 30))])
    + bytetable([[9, 1, 1, 100], [1, 0, 1, 30]]))
put('/data/bibf.d', table([[0]]))
# Skills: names, descriptions (over 20 glyphs scroll), {?, level, ...,  6 cooldown}
put('/data/myhd.d', table([glyphs(3, 10 + k) for k in range(6)])
    + table([glyphs(12 if k else 26, 5) for k in range(6)])
    + table([[k, 1, 0, 0, 0, 0, 60 + 10 * k] for k in range(6)]))
put('/data/shop.d', bytecube([[[1, 0], [2, 0], [9, 1], [1, 1], [3, 0]], [[1, 1], [9, 1]]]))
# tableA: tasks; skillTable: skills {-1 refreshes the HUD, level, -, -, -, icon, -, cost a level}
put('/data/t.d', table([[0], [1], [2], [3]]) + table([[-1 if k == 0 else 0, 1, 0, 0, 0, 14 + k, 0, 100 + 50 * k] for k in range(6)]))
put('/id/n.s', strings(['\u82f1\u96c4', '\u6751\u957f', '\u8981\u53bb\u6751\u5916\u770b\u770b\u5417\uff1f']))
# Stage events (see SessionManager): stage 1 has two shopkeepers, one for gold and one for jade;
# stage 2 tells a story when it loads, asks a question over face 1 in place of the map, and on yes
# shows face 2 as the flash picture and then a picture.
put('/data/sp1.d', s(0) + s(0) + cube([
    [[1, -1, 3 * 16 + 8, 32 * 16 + 8], [2, 0, 0]],
    [[1, -1, 6 * 16 + 8, 32 * 16 + 8], [2, 1, 1]],
]))
put('/data/sp2.d', s(0) + s(0) + cube([
    [[0, 1, 0, 0], [0, 1, 1], [3, 1], [1, 2, 6], [4, 2], [0, -1, 2]],
]))
put('/id/tt1.s', table([glyphs(6, 3), glyphs(4, 13), glyphs(5, 21), glyphs(3, 33), glyphs(4, 39)]))
put('/j/tt1', png(240, 110, (90, 60, 120)))
put('/j/tt2', png(240, 110, (60, 110, 90)))

# Items: {icon, level, price, rarity, 0 when usable, stat count, stat, value...}
items = [[],
         [[1, 1, 10, 0, 1, 1, 0, 5], [2, 3, 30, 1, 1, 1, 0, 12]],
         [[3, 1, 10, 0, 1, 1, 1, 3]],
         [[4, 1, 8, 0, 1, 1, 7, 10]], [[5, 1, 8, 0, 1, 1, 1, 2]], [[6, 1, 8, 0, 1, 1, 7, 10]],
         [[7, 1, 8, 0, 1, 1, 0, 2]], [[8, 1, 8, 0, 1, 1, 1, 2]], [[9, 1, 8, 0, 1, 1, 7, 15]],
         [[12, 1, 5, 2, 1, 0], [13, 1, 3, 0, 0, 1, 7, 50]]]
put('/data/it.d', cube(items) + cube([[glyphs(2, 50 + t + i) for i in range(len(items[t]))] for t in range(10)])
    + table([[k, 2, 0, 2 + k, 1, 1 + k] for k in range(10)]))

# Maps: "/map/w<stage>.m" lists the objects; "/map/m<id>.m" holds the cells. Attribute 1 blocks.
def tilemap(cols, rows, walls):
    tiles, attrs = b'', b''
    for y in range(rows):
        for x in range(cols):
            wall = x in (0, cols - 1) or y in (0, rows - 1) or (x, y) in walls
            tiles += bytes([0, 0 if wall else 63])
            attrs += bytes([1 if wall else 0])
    return ub(cols) + ub(rows) + tiles + attrs

def obj(kind, x, y, flags):
    return s(kind) + s(x) + s(y) + ub(len(flags)) + bytes(f & 0xff for f in flags)

def world(name, index, map_id, objects):
    return utf(name) + ub(index) + ub(map_id) + ub(1) + ub(1) + ub(len(objects)) + b''.join(objects)

put('/map/m1.m', tilemap(32, 40, {(x, 14) for x in range(1, 10)} | {(20, y) for y in range(20, 30)}))
put('/map/m2.m', tilemap(16, 20, set()))
put('/map/mpm1', png(16, 16, (70, 140, 60)))
put('/map/mpc1', png(16, 16, (90, 80, 70)))
T = lambda t: t * 16 + 8
chain = lambda bit: [0, bit, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1]
put('/map/w1.m', world('\u9752\u77f3\u6751', 1, 1, [
    obj(0, T(5), T(5), [0, 0x20, 0]),
    obj(10, T(11), T(5), [0, 0x10, 0]),
    obj(10, T(12), T(20), [0, 0x10, 0]),
    obj(11, T(16), T(25), [0, 0x10, 1]),
    obj(20, T(5), T(10), [0, 8, 10]),
    obj(30, T(8), T(8), [0, 4, 0]),
    obj(40, T(25), T(8), chain(0x40)),
    obj(40, T(25), T(9), chain(0x80)),
    obj(1, T(29), T(5), [0, 2, 2, 3, 3, 3]),
    obj(30, T(3), T(31), [0, 4, 0]),
    obj(30, T(6), T(31), [0, 4, 0]),
]))
put('/map/w2.m', world('\u5c71\u6d1e', 2, 2, [
    obj(0, T(3), T(3), [0, 0x20, 0]),
    obj(1, T(13), T(17), [0, 2, 1, 27, 5, 2]),
]))

# Objects: ".a" files in loadObject's layout, sheets "/a/ap<type/10>"
def anim_file(w, h, box):
    body = [[0, 0, w, h], [0, 0, w, h]]
    poses = [[0, -(w // 2), -h, 0], [1, -(w // 2), -h, 0]]
    out = s(0) + s(0) + ub(len(body)) + b''.join(bytes(v & 0xff for v in f) for f in body)
    out += ub(1) + ub(len(poses)) + b''.join(bytes(v & 0xff for v in p) for p in poses)
    out += ub(1) + ub(4) + bytes([4, 4, 0, 1])
    return out + table([box])

put('/a/ah10.a', anim_file(16, 24, [-8, -6, 8, 0]))
put('/a/ah11.a', anim_file(16, 24, [-8, -6, 8, 0]))
put('/a/ah20.a', anim_file(16, 16, [-8, -16, 8, 0]))
put('/a/ah30.a', anim_file(32, 16, [-16, -16, 16, 0]))
put('/a/ah40.a', anim_file(16, 16, [-8, -16, 8, 0]))
put('/a/ap1', png(16, 24, (200, 50, 50)))
put('/a/ap2', png(16, 16, (240, 150, 30)))
put('/a/ap3', png(32, 16, (120, 120, 120)))
put('/a/ap4', png(16, 16, (140, 90, 40)))
put('/a/hero', bank([[0, 0, 16, 24, -8, -24]] * 6, 16, 24, (50, 90, 230)))
put('/a/effect', bank([[0, 0, 16, 16, -8, -8]] * 2, 16, 16, (255, 255, 120)))
# Faces fill the screen: the portrait stands in place of the map, the flash picture over it.
put('/a/face', bank([[0, 0, 240, 320, -120, -160]] * 4, 240, 320, (200, 170, 140)))
