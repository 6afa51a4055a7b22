#!/usr/bin/env python3
"""Writes the level maps src/main/resources/m0 .. m8 that Camera reads.

Run from the project root: python3 tools/make_maps.py

Levels 0-7 are a grid of 2-tile roads (a ring road plus inner streets) with junctions, crossings
and traffic lights, 2-tile sidewalks and buildings behind them; level 8 is a one-way race circuit
5 tiles wide. The AI tracks, lights, posts and event cells are placed from the same road layout;
the race zones follow each other round the block beside the player's start, so that the demo's
quarter of the race time is enough for a lap with stops. The file format is described in
Camera.java: a 16-byte header, 2048 tile ids, then big-endian 16-bit records for the tracks,
zones, hazards and event cells.
"""
import os
import random
import struct

W, H = 32, 64
# Tile ids (see Camera.java). 0..2 walls, 3..8 part walls, 9..10 sidewalks, 11 road,
# 14/15 crossings, 22 junction inside.
BUILDING, BUILDING2 = 0, 1
CORNER = {"tl": 5, "tr": 6, "bl": 7, "br": 8}   # building corner blocks (shape = id)
WALK, STOP_WALK, ROAD, CROSS_NS, CROSS_EW, JUNCTION = 9, 10, 11, 14, 15, 22
TURN_LEAD, TURN_LEAD_RACE = 14, 17   # px before the next lane line where a turn starts
UP, LEFT, DOWN, RIGHT = 0, 1, 2, 3

# Levels 0..7: left ring column, right ring column, top ring row, bottom ring row (each road
# is that tile and the next), inner vertical and horizontal streets, whether track 1 goes
# clockwise round the ring, and an extra road stub {x0, y0, x1, y1} with no junction of its
# own; the zone count is the length of the level's route (ROUTES). Track 0 goes counter-clockwise
# round the inner streets (first and last of each list), so the two tracks never share a road and
# their turns cross no AI lane.
# Traffic keeps to the right, and no AI lane runs through the player's start.
CITY = [
    (1, 28, 2, 60, [9, 19], [20, 40], True, None),
    (1, 29, 2, 60, [8, 17, 24], [8, 44], True, None),
    (1, 29, 2, 60, [5, 17], [12, 33, 48], True, None),
    (3, 29, 2, 60, [12, 20], [16, 35, 54], True, (1, 35, 2, 36)),
    (1, 29, 4, 59, [8, 15], [24, 42], False, None),
    (1, 29, 2, 60, [14, 22], [14, 36, 50], True, None),
    (1, 28, 2, 60, [8, 15], [26, 44], True, None),
    (1, 29, 2, 60, [8, 22], [24, 45], True, None),
]
START = [(29, 8), (18, 38), (6, 18), (2, 36), (22, 5), (1, 24), (29, 6), (16, 25), (12, 52)]
# The start headings (GameResources.startPositions: 308829 up, 0 right).
HEADING = [UP, UP, UP, RIGHT, RIGHT, UP, UP, RIGHT, UP]
# Levels 0..7: the race route (GameResources.routeZones), one entry per zone.
ROUTES = [[2, 1, 0], [4, 0, 1, 2, 3, 5], [2, 1, 6, 5, 0, 3, 7, 4], [0, 5, 7, 4, 6, 2, 1, 3],
          [2, 0, 1, 3, 7, 5, 6, 4], [3, 2, 0, 1, 5, 9, 10, 8, 7, 6, 4], [3, 0, 2, 8, 9, 7, 5, 6, 1, 4],
          [6, 1, 2, 4, 9, 5, 0, 3, 7, 8]]
# Levels 1..7: the block the zones go round: its left and right columns and top and bottom rows
# (roads as in CITY) and whether the lap goes clockwise; the player starts on its first side.
BLOCK = [None, (17, 24, 8, 44, True), (5, 17, 12, 33, True), (3, 12, 35, 54, True),
         (15, 29, 4, 24, True), (1, 14, 14, 36, True), (15, 28, 2, 26, False), (8, 22, 24, 45, True)]


def new_grid():
    return [[BUILDING] * W for _ in range(H)]


def finish_grid(g, road, reach):
    """Sidewalks on every tile within reach tiles of a road, then building looks and block
    corners. The AI cars weave up to about 20 px off their lane in town (40 px in the race), so
    the walls must stand well back from the roads."""
    for y in range(H):
        for x in range(W):
            if road[y][x]:
                continue
            near = any(road[j][i] for j in range(max(0, y - reach), min(H, y + reach + 1))
                       for i in range(max(0, x - reach), min(W, x + reach + 1)))
            if near:
                g[y][x] = WALK
    wall = [[g[y][x] == BUILDING for x in range(W)] for y in range(H)]

    def w(x, y):
        return 0 <= x < W and 0 <= y < H and wall[y][x]
    for y in range(H):
        for x in range(W):
            if not wall[y][x]:
                continue
            if (x // 4 + y // 4) % 2:
                g[y][x] = BUILDING2
            u, d, l, r = w(x, y - 1), w(x, y + 1), w(x - 1, y), w(x + 1, y)
            if not u and not l and d and r:
                g[y][x] = CORNER["tl"]
            elif not u and not r and d and l:
                g[y][x] = CORNER["tr"]
            elif not d and not l and u and r:
                g[y][x] = CORNER["bl"]
            elif not d and not r and u and l:
                g[y][x] = CORNER["br"]


def lane_rows(edges, lead, keep, counts=None):
    """Track rows for a closed loop of straight edges (dir, lane px, from px, to px).

    Each edge gets straight rows from just after the previous turn to a slow row before its
    turn, then a type 3 row where the turn starts (lead px before the next lane line)."""
    rows = []
    for k, (d, lane, a0, a1) in enumerate(edges):
        nd = edges[(k + 1) % len(edges)][0]
        s = 1 if d in (RIGHT, DOWN) else -1
        turn_at = a1 - s * lead
        first, last = a0 + s * 24, turn_at - s * 40
        if (last - first) * s < 0:   # too short: the rows all lie just before the turn
            first = last = turn_at - s * 2
        n = counts[k] if counts else max(2, abs(last - first) // 48 + 1)
        pts = [first + (last - first) * i // (n - 1) for i in range(n)]
        pts = [p for i, p in enumerate(pts) if i in (0, n - 1) or keep(d, lane, p)]
        for i, p in enumerate(pts):
            kind = 1 if i == 0 else 2 if i == len(pts) - 1 else 0
            rows.append(pos(d, lane, p) + [kind, d])
        rows.append(pos(d, lane, turn_at) + [3, 0 if (nd - d) % 4 == 1 else 1])
    return rows


def pos(d, lane, along):
    return [lane, along] if d in (UP, DOWN) else [along, lane]


def loop(left, right, top, bottom, clockwise):
    """Edges of a loop round the rectangle of four 2-tile roads, keeping to the right."""
    if clockwise:
        ty, rx, by, lx = (top + 1) * 16 + 8, right * 16 + 8, bottom * 16 + 8, (left + 1) * 16 + 8
        return [(RIGHT, ty, lx, rx), (DOWN, rx, ty, by), (LEFT, by, rx, lx), (UP, lx, by, ty)]
    ty, lx, by, rx = top * 16 + 8, left * 16 + 8, (bottom + 1) * 16 + 8, (right + 1) * 16 + 8
    return [(LEFT, ty, rx, lx), (DOWN, lx, ty, by), (RIGHT, by, lx, rx), (UP, rx, by, ty)]


def city(level):
    lc, rc, rt, rb, vs, hs, clockwise, stub = CITY[level]
    zones = len(ROUTES[level])
    g, road = new_grid(), [[False] * W for _ in range(H)]
    vroads = [(lc, rt, rb + 1), (rc, rt, rb + 1)] + [(v, rt, rb + 1) for v in vs]
    hroads = [(rt, lc, rc + 1), (rb, lc, rc + 1)] + [(h, lc, rc + 1) for h in hs]
    for c, y0, y1 in vroads:
        for y in range(y0, y1 + 1):
            road[y][c] = road[y][c + 1] = True
    for r, x0, x1 in hroads:
        for x in range(x0, x1 + 1):
            road[r][x] = road[r + 1][x] = True
    if stub:
        for y in range(stub[1], stub[3] + 1):
            for x in range(stub[0], stub[2] + 1):
                road[y][x] = True
    for y in range(H):
        for x in range(W):
            if road[y][x]:
                g[y][x] = ROAD
    finish_grid(g, road, 2)
    # Junctions (3 or 4 arms) get tile 22 inside, a crossing on each arm and a light.
    lights = []
    for c, vy0, vy1 in vroads:
        for r, hx0, hx1 in hroads:
            arms = [(0, -1, vy0 < r), (0, 2, vy1 > r + 1), (-1, 0, hx0 < c), (2, 0, hx1 > c + 1)]
            if sum(a[2] for a in arms) < 3:
                continue
            for y in (r, r + 1):
                for x in (c, c + 1):
                    g[y][x] = JUNCTION
            for dx, dy, there in arms:
                if not there:
                    continue
                for i in (0, 1):
                    x, y = (c + i, r + dy) if dx == 0 else (c + dx, r + i)
                    g[y][x] = CROSS_NS if dx == 0 else CROSS_EW
            # The light stands on the outer sidewalk tile at one corner of the junction.
            for tx, ty in ((c + 3, r + 3), (c - 2, r - 2), (c + 3, r - 2), (c - 2, r + 3)):
                if 0 <= tx < W and 0 <= ty < H and g[ty][tx] == WALK:
                    lights.append((tx * 16 + 8, ty * 16 + 8, 0))
                    break
    sx, sy = START[level]

    def keep(d, lane, along):
        x, y = pos(d, lane, along)
        if abs(x - (sx * 16 + 8)) < 48 and abs(y - (sy * 16 + 8)) < 48:
            return False
        return g[y >> 4][x >> 4] == ROAD
    inner = loop(vs[0], vs[-1], hs[0], hs[-1], False)
    ring = loop(lc, rc, rt, rb, clockwise)
    tracks = [lane_rows(inner, TURN_LEAD, keep), lane_rows(ring, TURN_LEAD, keep)]
    chosen = route(g, road, level, zones) if level else spread(g, road, level, vroads, hroads, zones)
    zrects, posts = [], []
    for lx_, ly_, sx_, sy_, ox, oy, o in chosen:
        for i in range(3):
            if o == "v":
                g[sy_ + i][sx_] = STOP_WALK
            else:
                g[sy_][sx_ + i] = STOP_WALK
        # The zone is 24 px across (the strip or lane plus 4 px each side) and 48 px along; a
        # post stands on the outer sidewalk tile beside the middle of the strip.
        if o == "v":
            zrects.append([sx_ * 16 - 4, sy_ * 16, lx_ * 16 - 4, ly_ * 16, 24, 48])
            posts.append(((sx_ + ox) * 16 + 8, (sy_ + 1) * 16 + 8, 1))
        else:
            zrects.append([sx_ * 16, sy_ * 16 - 4, lx_ * 16, ly_ * 16 - 4, 48, 24])
            posts.append(((sx_ + 1) * 16 + 8, (sy_ + oy) * 16 + 8, 1))
    # Event cells 1..7 on plain lane tiles away from zones, junctions and the start.
    taken = {(z[2] >> 4, z[3] >> 4) for z in zrects}
    spots = [(x, y) for y in range(rt, rb + 2, 7) for x in range(lc, rc + 2)
             if g[y][x] == ROAD and (x, y) not in taken and abs(x - sx) + abs(y - sy) > 4]
    events = [(x, y, 1 + i % 7) for i, (x, y) in enumerate(spots[:: max(1, len(spots) // 7)][:7])]
    return g, tracks, zrects, lights + posts, events


def free(g, road, c):
    """A zone candidate (lane tile x, y, strip tile x, y, outward step x, y, "v" or "h") fits where
    its 3 strip tiles and the tiles beyond them are sidewalk beside plain road, a tile more each
    way, and the post tile borders no other road."""
    lx_, ly_, sx_, sy_, ox, oy, o = c
    for i in range(-1, 4):
        ax, ay = (lx_, ly_ + i) if o == "v" else (lx_ + i, ly_)
        bx_, by_ = (sx_, sy_ + i) if o == "v" else (sx_ + i, sy_)
        for x, y, want in ((ax, ay, ROAD), (bx_, by_, WALK), (bx_ + ox, by_ + oy, WALK)):
            if not (0 <= x < W and 0 <= y < H) or g[y][x] != want:
                return False
    x, y = sx_ + 2 * ox, sy_ + 2 * oy
    return not (0 <= x < W and 0 <= y < H and road[y][x])


def spread(g, road, level, vroads, hroads, zones):
    """The tutorial's zones: strips on either side of any road, spread over the map."""
    cands = []
    for c, y0, y1 in vroads:
        for side, lanex, out in ((c + 2, c + 1, 1), (c - 1, c, -1)):
            for y in range(y0 + 3, y1 - 4):
                cands.append((lanex, y, side, y, out, 0, "v"))
    for r, x0, x1 in hroads:
        for side, laney, out in ((r + 2, r + 1, 1), (r - 1, r, -1)):
            for x in range(x0 + 3, x1 - 4):
                cands.append((x, laney, x, side, 0, out, "h"))
    cands = [c for c in cands if free(g, road, c)]
    random.Random(level).shuffle(cands)
    chosen, gap = [], 14
    while len(chosen) < zones:
        for c in cands:
            if len(chosen) < zones and all(abs(c[2] - o[2]) + abs(c[3] - o[3]) >= gap for o in chosen):
                chosen.append(c)
        gap -= 2
    return chosen


def route(g, road, level, zones):
    """Race zones, one after another in route order round the block the player starts beside
    (BLOCK), so that a lap is one trip round it. Each strip lies on the car's right as it drives
    round keeping to the right: the door side Entity.checkCollisions lets passengers board from.
    Returns the candidates by zone id (the form spread gives)."""
    c1, c2, r1, r2, clockwise = BLOCK[level]
    sx, sy = START[level]
    edges = loop(c1, c2, r1, r2, clockwise)
    # The side the player starts on, heading along it, in either of its road's lanes.
    k = next(i for i, (d, lane, a0, a1) in enumerate(edges)
             if d == HEADING[level] and abs((lane >> 4) - (sx if d == UP else sy)) <= 1)
    found = []
    for n in range(5):
        d, lane, a0, a1 = edges[(k + n) % 4]
        step = 1 if d in (RIGHT, DOWN) else -1
        ox, oy = {UP: (1, 0), LEFT: (0, -1), DOWN: (-1, 0), RIGHT: (0, 1)}[d]
        t, end = a0 >> 4, a1 >> 4
        if n == 0:   # from three tiles ahead of the start, round to two tiles behind it
            t = (sy if d == UP else sx) + 3 * step
        elif n == 4:
            end = (sy if d == UP else sx) - 2 * step
        while (end - t) * step >= 2 and len(found) < zones:
            lo = min(t, t + 2 * step)   # the strip's first tile along
            c = ((lane >> 4, lo, (lane >> 4) + ox, lo, ox, 0, "v") if d in (UP, DOWN)
                 else (lo, lane >> 4, lo, (lane >> 4) + oy, 0, oy, "h"))
            if free(g, road, c):
                found.append(c)
                t += 4 * step
            else:
                t += step
    assert len(found) == zones, "level %d: %d of %d zones round its block" % (level, len(found), zones)
    chosen = [None] * zones
    for i, c in enumerate(found):
        chosen[ROUTES[level][(i + 1) % zones]] = c
    return chosen


def race():
    """Level 8: a one-way circuit 5 tiles wide (the connector 4), three AI lanes 16 px apart.

    The player starts in the left lane of the start straight, beside the three AI lanes. The
    lap visits the checkpoints GameResources tests: top right, bottom left, then row 52 going
    up the start straight."""
    g, road = new_grid(), [[False] * W for _ in range(H)]
    for x0, y0, x1, y1 in ((12, 1, 16, 56), (12, 1, 29, 5), (25, 1, 29, 62), (2, 58, 29, 62),
                           (2, 53, 6, 62), (2, 53, 16, 56)):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                road[y][x] = True
                g[y][x] = ROAD
    finish_grid(g, road, 3)
    tracks = []
    for o in (56, 40, 24):   # track 0 is the right-hand lane; track + 1 is 16 px to its left
        edges = [(UP, 192 + o, 864, 16 + o), (RIGHT, 16 + o, 192 + o, 480 - o),
                 (DOWN, 480 - o, 16 + o, 1008 - o), (LEFT, 1008 - o, 480 - o, 32 + o),
                 (UP, 32 + o, 1008 - o, 848 + o), (RIGHT, 848 + o, 32 + o, 192 + o)]
        rows = lane_rows(edges, TURN_LEAD_RACE, lambda d, l, a: True, [4, 5, 14, 5, 2, 2])
        # Row 0 is the start line. After the last turn the lap ends at the row crossing y 844
        # (index length - 2, which GameResources takes as an opponent's finish); the last row
        # leads back to row 1 (lapStart).
        rows += [[192 + o, 828 + o, 1, UP], [192 + o, 844, 0, UP], [192 + o, 780, 0, UP]]
        tracks.append(rows)
    events = [(12, 30, 7), (20, 3, 5), (26, 30, 6), (15, 60, 7), (3, 57, 5)]
    return g, tracks, [], [], events, 1


def write(level, g, tracks, zones, hazards, events, lap_start=0):
    head = bytearray(16)
    head[0] = len(tracks)
    for i, t in enumerate(tracks):
        head[1 + i], head[4 + i], head[7 + i] = len(t), lap_start, len(t) - 1
    head[10], head[11], head[12] = len(zones), len(hazards), len(events)
    out = bytearray(head)
    out += bytes(g[y][x] for y in range(H) for x in range(W))
    for t in tracks:
        for row in t:
            out += struct.pack(">4h", *row)
    for z in zones:
        out += struct.pack(">6h", *z)
    for h in hazards:
        out += struct.pack(">3h", *h)
    for e in events:
        out += struct.pack(">3h", *e)
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "m%d" % level), "wb") as f:
        f.write(out)


if __name__ == "__main__":
    for lv in range(8):
        write(lv, *city(lv))
    write(8, *race())
