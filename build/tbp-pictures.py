# Draws the total-body pictures (drawable-nodpi/*_facing_*.png) from the body-part outlines in
# strings.xml (path_<gender>_<part>, path_<gender>_<pose>_<part> for the side views), as
# TbpActivity and CameraActivity lay them over each other: 600 x 1186 (top and bottom 600 x 593);
# and the legacy full-body map's pictures (fbi_*). The first commit's pictures were not in it.
# Run from the project's root: python3 build/tbp-pictures.py src/main/res
import re, struct, zlib, sys
res = sys.argv[1]
s = open(res + '/values/strings.xml').read()
paths = dict(re.findall(r'name="(path_[0-9_]+)">([^<]*)<', s))
def polys(d):
    out = []
    for sub in re.findall(r'M[^Z]*Z', d):
        pts = [tuple(map(float, p.split(','))) for p in re.findall(r'-?[\d.]+,-?[\d.]+', sub)]
        out.append(pts)
    return out
def png(name, w, h, parts):
    rows = []
    edges = []
    for poly in parts:
        for i in range(len(poly)):
            edges.append((poly[i], poly[(i + 1) % len(poly)]))
    for y in range(h):
        yc = y + 0.5
        xs = sorted(x1 + (yc - y1) * (x2 - x1) / (y2 - y1) for (x1, y1), (x2, y2) in edges if (y1 <= yc) != (y2 <= yc))
        row = bytearray(w * 4)
        for a, b in zip(xs[0::2], xs[1::2]):
            for x in range(max(0, int(a + 0.5)), min(w, int(b + 0.5))):
                row[x * 4:x * 4 + 4] = b'\xd9\xc2\xb0\xff'
        rows.append(b'\x00' + bytes(row))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
    open(res + '/drawable-nodpi/' + name + '.png', 'wb').write(data)
for g, sex in ((0, 'female'), (1, 'male')):
    front = [p for n in range(1, 10) for p in polys(paths['path_%d_%d' % (g, n)])]
    back = [p for n in range(10, 19) for p in polys(paths['path_%d_%d' % (g, n)])]
    png(sex + '_facing_anterior', 600, 1186, front)
    png(sex + '_facing_posterior', 600, 1186, back)
    png(sex + '_facing_top', 600, 593, polys(paths['path_%d_31' % g]))
    png(sex + '_facing_bottom', 600, 593, polys(paths['path_%d_32' % g]))
    for pose, pname in ((0, 'stool'), (1, 'walking' if g == 1 else None)):
        for side, parts in (('right', range(19, 25)), ('left', range(25, 31))):
            name = '%s_facing_%s_%s' % (sex, side, pname or 'walking')
            if g == 0 and side == 'left' and pose == 1:
                name = 'female_facing_left_waking'
            png(name, 600, 1186, [p for n in parts for p in polys(paths['path_%d_%d_%d' % (g, pose, n)])])

# The legacy full-body map (FullBodyImagingMapActivity, SerialImagingFragment): front and back
# figures side by side, and the two side views, drawn inside the region borders the map's touch
# handling uses (its constants, in these pictures' pixels).
def rect(x1, y1, x2, y2):
    return [(x1, y1), (x2, y1), (x2, y2), (x1, y2)]
def ellipse(x1, y1, x2, y2):
    import math
    cx, cy, rx, ry = (x1 + x2) / 2, (y1 + y2) / 2, (x2 - x1) / 2, (y2 - y1) / 2
    return [(cx + rx * math.cos(a * math.pi / 16), cy + ry * math.sin(a * math.pi / 16)) for a in range(32)]
front_back = []
for dx in (0, 317):
    front_back += [ellipse(130 + dx, 70 + dx * 0, 193 + dx, 158), rect(150 + dx, 150, 173 + dx, 166),
                   rect(106 + dx, 164, 217 + dx, 368), rect(50 + dx, 166, 100 + dx, 366), rect(223 + dx, 166, 273 + dx, 366),
                   rect(110 + dx, 372, 159 + dx, 672), rect(165 + dx, 372, 214 + dx, 672)]
sides = []
for x1, x2, leg, calf in ((188, 299, (18, 188), (164, 299)), (341, 453, (453, 623), (341, 476))):
    sides += [ellipse(x1 + 15, 86, x2 - 15, 176), rect(x1 + 30, 180, x2 - 30, 241), rect(x1 + 5, 245, x2 - 5, 349),
              rect(x1 + 5, 353, x2 - 5, 593), rect(leg[0] + 5, 353, leg[1] - 5, 593), rect(calf[0] + 5, 597, calf[1] - 5, 730)]
for sex in ('female', 'male'):
    png('fbi_%s_front_back' % sex, 641, 700, front_back)
    png('fbi_%s_sides' % sex, 641, 760, sides)
