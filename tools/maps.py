#!/usr/bin/env python3
"""Writes the map files /map/<id>.bin and the placeholder tile images from tools/maps.txt.

A line of maps.txt is: id cols rows ground | row:c0-c1:rope ... | type,flags,x,y ...
The ground row and every row below it are tile 3. Each platform is tile 4 from column c0 to c1
on its row, with a rope (tile 7) in column `rope` from six rows above it down to the next floor.
An actor is type,flags,x,y or type,flags,x,y,action (action 0 when left out), and becomes a spawn
record of 11 shorts: type, action, flags, hp 100, 0, level, 0, x, y, x, y; the level rises with the
region (the map's hundred): 1, 3, 5 ...
Run from the project root: python3 tools/maps.py
"""
import os
import struct
import zlib

RES = 'src/main/resources'


def write_map(line):
    head, plats, actors = line.split('|')
    m, cols, rows, ground = map(int, head.split())
    grid = [[0] * cols for _ in range(rows)]
    for r in range(ground, rows):
        grid[r] = [3] * cols
    plats = [tuple(map(int, p.replace('-', ':').split(':'))) for p in plats.split()]
    for r, c0, c1, rope in plats:
        for c in range(c0, c1 + 1):
            grid[r][c] = 4
    for r, c0, c1, rope in plats:
        below = next(b for b in range(r + 1, rows) if grid[b][rope] in (3, 4))
        for b in range(max(0, r - 6), below):
            grid[b][rope] = 7
    recs = [tuple(map(int, a.split(','))) + (0,) for a in actors.split()]
    data = struct.pack('>h', len(recs))
    level = m // 100 * 2 - 1
    for t, f, x, y, action in (r[:5] for r in recs):
        data += struct.pack('>11h', t, action, f, 100, 0, level, 0, x, y, x, y)
    data += struct.pack('>hh', cols, rows) + bytes(sum(grid, []))
    with open('%s/map/%d.bin' % (RES, m), 'wb') as out:
        out.write(data)


def png(path, w, h, pixel):
    """A w x h RGBA PNG; pixel(x, y) gives the (r, g, b, a) of a pixel."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda kind, body: struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    with open(RES + path, 'wb') as out:
        out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                  + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Tile colours by id: 3 ground, 4 platform, 5 and 6 other ground, 7 rope (a thin line).
# The far layer is a plain band, the backdrop a plain sky.
TILES = {1: (128, 128, 128), 2: (96, 96, 96), 3: (120, 80, 40), 4: (200, 160, 90), 5: (90, 120, 60), 6: (70, 90, 50)}
SKIES = [(150, 190, 230), (170, 210, 190), (200, 180, 150), (180, 170, 210), (140, 150, 180)]


def tile(x, y):
    id, x = x // 16, x % 16
    if id == 7:
        return (230, 200, 60, 255) if 6 <= x <= 9 else (0, 0, 0, 0)
    return TILES[id] + (255,) if id in TILES else (0, 0, 0, 0)


if __name__ == '__main__':
    os.makedirs(RES + '/map', exist_ok=True)
    for line in open(os.path.join(os.path.dirname(__file__), 'maps.txt')):
        write_map(line)
    for n in range(5):
        png('/level%d_tile.png' % n, 128, 16, tile)
        png('/level%d_0_tile.png' % n, 160, 40, lambda x, y: tuple(c * 4 // 5 for c in SKIES[n]) + (255,))
    for n in range(2):
        png('/level%d_0_tile_Back.png' % n, 320, 240, lambda x, y: SKIES[n] + (255,))
