#!/usr/bin/env python3
"""Writes the placeholder animations /anim/0.anim .. 21.anim and the placeholder actor images (a plain block the size of the body)
/mapActor/mapActor0.png .. 21.png under src/main/resources (see main.Animation for the format)."""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
ACTIONS = 60
G, WALK, JUMP = 96, 512, -1536  # gravity, walking and jumping speed, 8.8 per tick

# hero (type 0): action -> (frames, ticks, loop, forward speed, vertical speed, gravity, attacks)
HERO = {0: (2, 8, 1, 0, 0, G, 0), 1: (4, 6, 0, 0, 0, G, 0), 2: (4, 6, 0, 0, 0, G, 0),
        3: (1, 3, 0, 0, 0, G, 0), 4: (2, 4, 0, 0, JUMP, G, 0), 5: (2, 4, 0, WALK, JUMP, G, 0),
        6: (1, 3, 0, 0, 0, 0, 0), 7: (2, 4, 0, 0, -1280, G, 0), 8: (2, 4, 0, WALK, -1280, G, 0),
        9: (2, 6, 1, 0, 0, G, 0), 10: (2, 6, 1, WALK, 0, G, 0), 11: (1, 4, 0, 0, 0, G, 0),
        12: (4, 4, 1, WALK, 0, G, 0), 13: (1, 4, 1, 0, 0, G, 0), 14: (1, 8, 1, 0, 0, 0, 0),
        15: (2, 6, 1, 0, -512, 0, 0), 16: (2, 6, 1, 0, 512, 0, 0), 17: (2, 4, 0, 0, -1024, G, 0),
        18: (4, 3, 0, 0, 0, G, 1), 19: (2, 4, 0, -768, -768, G, 0), 20: (1, 8, 1, 0, 0, G, 0),
        21: (1, 4, 0, 0, 0, G, 0), 25: (3, 3, 0, WALK, 0, G, 1), 34: (3, 4, 0, 256, 0, G, 1),
        42: (1, 4, 1, 0, 1024, G, 1), 48: (3, 3, 0, 0, -1024, G, 1), 49: (2, 4, 0, 0, 0, G, 1),
        50: (2, 4, 0, 0, 0, G, 0), 57: (3, 4, 0, 0, 0, G, 0), 58: (3, 4, 0, 0, 0, G, 1),
        59: (3, 4, 0, 0, 0, G, 1)}
for a in list(range(26, 34)) + list(range(35, 42)) + [43, 44, 45, 46]:
    HERO[a] = (3, 3, 0, 128, 0, G, 1)  # combo attacks
# knives: 20 flies out and back, 21 flies out
KNIFE = {20: {0: (2, 3, 0, 0, 0, 0, 1), 1: (4, 3, 0, 1536, 0, 0, 1), 2: (4, 3, 0, 1536, 0, 0, 1),
              3: (4, 3, 0, -1536, 0, 0, 1), 4: (2, 3, 0, -1536, 0, 0, 1), 5: (1, 2, 0, 0, 0, 0, 0)},
         21: {0: (6, 4, 0, 1536, 0, 0, 1)}}


def table(t):
    """Action table of type t."""
    if t == 0:
        return HERO
    if t in KNIFE:
        return KNIFE[t]
    # others stand, walk (12 in place, 1, 6 and 7 on, as scripts walk them off) and fall; platforms
    # (13) and companions do not fall
    g = 0 if t in (1, 2, 13) else G
    walk = (2, 8, 1, WALK, 0, g, 0)
    return {1: walk, 6: walk, 7: walk, 12: (2, 8, 1, 0, 0, g, 0), 0: (2, 8, 1, 0, 0, g, 0)}


def anim(t):
    cell = (32, 16) if t in KNIFE else (48, 16) if t == 13 else (48, 64)
    body = (-8, -12, 8, -4) if t in KNIFE else (-24, -16, 24, 0) if t == 13 else (-10, -48, 10, 0)
    hit = body if t in KNIFE else (0, -44, 36, -12)
    acts = table(t)
    out = bytearray(struct.pack(">BBB", cell[0], cell[1], ACTIONS))
    for a in range(ACTIONS):
        n, ticks, loop, vx, vy, ay, attacks = acts.get(a, (2, 8, 0, 0, 0, 0 if t in (1, 2, 13) else G, 0))
        out += struct.pack(">hhhhB", vx, vy, ay, loop, n)
        for f in range(n):
            out += struct.pack(">BB4b4b", 6 if attacks and t not in KNIFE else f, ticks, *body,
                               *(hit if attacks else (0, 0, 0, 0)))
    return bytes(out), cell, body


def png(cell, cells, body, colour, hit=None):
    """A strip of cells, each a transparent cell with the body box filled in one plain colour; with
    hit, one more cell that also shows the attack box in white."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    w, h = cell[0] * (cells + (hit is not None)), cell[1]
    def pixel(x, y):
        c, x = x // cell[0], x % cell[0] - cell[0] // 2
        if c == cells and hit[0] <= x < hit[2] and hit[1] <= y - h < hit[3]:
            return b"\xff\xff\xff\xff"
        return colour if body[0] <= x < body[2] and body[1] <= y - h < body[3] else b"\0\0\0\0"
    raw = b"".join(b"\0" + b"".join(pixel(x, y) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


os.makedirs(os.path.join(RES, "anim"), exist_ok=True)
os.makedirs(os.path.join(RES, "mapActor"), exist_ok=True)
for t in range(22):
    data, cell, body = anim(t)
    # the companions walk one each side of the hero
    drawn = {1: (-24, -40, -13, 0), 2: (13, -40, 24, 0)}.get(t, body)
    with open(os.path.join(RES, "anim", "%d.anim" % t), "wb") as f:
        f.write(data)
    with open(os.path.join(RES, "mapActor", "mapActor%d.png" % t), "wb") as f:
        # the hero red, its companions green and blue, fighters purple, the others yellow
        colour = bytes({0: (255, 96, 64), 1: (64, 255, 96), 2: (64, 96, 255)}.get(t, (
            (140, 40, 170) if t in (3, 5, 7, 8, 9, 10, 11, 12, 14, 17, 19) else (220, 190, 60))) + (255,))
        f.write(png(cell, 6, drawn, colour, None if t in KNIFE else (0, -44, 24, -12)))  # 6 frame cells and the attack cell
