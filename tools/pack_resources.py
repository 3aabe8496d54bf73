#!/usr/bin/env python3
"""Packs the game's resource files "/0" .. "/7" from the sources under res/.

res/resources.txt names what each id 0..34 holds; the ids go into eight files of 7, 3, 2, 2, 2, 4, 2
and 13 entries in id order (GameCanvas.initTables). Each entry is a varint length (big-endian 7-bit
groups, a set high bit means more follow) of what follows it: a type byte, then
  type 3: a string table, a varint count, then per string a varint byte length and the bytes;
  type 5: a PNG packed the way GameCanvas.flushAssets rebuilds it;
  type 0: raw bytes (getBytesResource).
Usage: pack_resources.py RES_DIR OUT_DIR
"""
import os
import struct
import sys
import zlib

GROUPS = [7, 3, 2, 2, 2, 4, 2, 13]


def varint(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def rgb444(text):
    return int(text, 16)


def placeholder_png(width, height, fill, border, cell_w, cell_h):
    """An indexed 1-bit image: palette 0 = fill, 1 = border around each cell (the whole image
    when no cell size is given). Returns the packed type-5 data (after the type byte)."""
    rows = b''
    for y in range(height):
        row = bytearray((width + 7) // 8)
        for x in range(width):
            cx, cy = x % cell_w, y % cell_h
            if cx == 0 or cy == 0 or cx == cell_w - 1 or cy == cell_h - 1:
                row[x >> 3] |= 0x80 >> (x & 7)
        rows += b'\0' + bytes(row)
    idat = zlib.compress(rows, 9)
    palette = [fill, border]
    ihdr = struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0)
    # The loader widens each 4-bit channel by v * 255 / 15, that is v * 17.
    plte = b''.join(bytes(((c >> 8) * 17, (c >> 4 & 15) * 17, (c & 15) * 17)) for c in palette)
    crc = lambda tag, data: struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    fmt = 0x02  # bit depth 1 << 0, colour mode 2: indexed with a palette, no tRNS (flag 4 clear)
    body = (varint(width) + varint(height) + bytes([fmt]) + crc(b'IHDR', ihdr)
            + bytes([len(palette) & 0xFF]) + b''.join(struct.pack('>H', c) for c in palette)
            + crc(b'PLTE', plte) + idat + crc(b'IDAT', idat))
    # The rebuilt file: signature 8, IHDR 25, PLTE 12 + 3n, IDAT 12 + data, IEND 12.
    total = 8 + 25 + 12 + 3 * len(palette) + 12 + len(idat) + 12
    header = total - len(body)
    return varint(header) + body


def read_strings(path, min_count):
    texts = {}
    with open(path, encoding='utf-8') as f:
        for lineno, line in enumerate(f, 1):
            line = line.rstrip('\r\n')
            if not line.strip() or line.startswith('#'):
                continue
            index, _, text = line.partition('\t')
            text = text.replace('\\n', '\n')
            try:
                texts[int(index)] = text.encode('ascii')
            except UnicodeEncodeError:
                sys.exit('%s:%d: only ASCII text (the phone decodes with its default encoding)' % (path, lineno))
    count = max(min_count, max(texts) + 1 if texts else 0)
    out = varint(count)
    for i in range(count):
        t = texts.get(i, b'')
        out += varint(len(t)) + t
    return out


def read_numbers(path):
    nums = []
    with open(path, encoding='utf-8') as f:
        for line in f:
            nums += [int(v, 0) for v in line.split('#', 1)[0].split()]
    return nums


def read_raw(path):
    return bytes(v & 0xFF for v in read_numbers(path))


# loadLevelTable: columns 0, 1, 2 ints, 4, 5 bytes, 6, 7 ints, 8..18 bytes, 19, 20 ints (41 bytes)
LEVEL_WIDTHS = [4, 4, 4, 1, 1, 4, 4] + [1] * 11 + [4, 4]


def read_levels(path):
    rows = []
    with open(path, encoding='utf-8') as f:
        for line in f:
            vals = [int(v, 0) for v in line.split('#', 1)[0].split()]
            if vals:
                if len(vals) != len(LEVEL_WIDTHS):
                    sys.exit('%s: each row needs %d values' % (path, len(LEVEL_WIDTHS)))
                rows.append(vals)
    out = bytes([len(rows)])
    for vals in rows:
        for v, w in zip(vals, LEVEL_WIDTHS):
            out += struct.pack('>i', v) if w == 4 else bytes([v & 0xFF])
    return out


def entry(res, words):
    kind, args = words[0], words[1:]
    if kind == 'image':
        # image WxH FILL BORDER [CELLWxCELLH]: colours as 3 hex digits (rgb444)
        w, h = (int(v) for v in args[0].split('x'))
        cw, ch = (int(v) for v in (args[3] if len(args) > 3 else args[0]).split('x'))
        return 5, placeholder_png(w, h, rgb444(args[1]), rgb444(args[2]), cw, ch)
    if kind == 'strings':
        return 3, read_strings(os.path.join(res, args[0]), int(args[1]) if len(args) > 1 else 0)
    if kind == 'raw':
        return 0, read_raw(os.path.join(res, args[0]))
    if kind == 'levels':
        return 0, read_levels(os.path.join(res, args[0]))
    if kind == 'empty':
        return 0, b''
    sys.exit('unknown kind %s' % kind)


def main(res, out):
    table = {}
    with open(os.path.join(res, 'resources.txt'), encoding='utf-8') as f:
        for line in f:
            words = line.split('#', 1)[0].split()
            if words:
                table[int(words[0])] = words[1:]
    if sorted(table) != list(range(sum(GROUPS))):
        sys.exit('resources.txt must name every id 0..%d once' % (sum(GROUPS) - 1))
    os.makedirs(out, exist_ok=True)
    first = 0
    for n, size in enumerate(GROUPS):
        data = b''
        for i in range(first, first + size):
            entry_type, body = entry(res, table[i])
            data += varint(1 + len(body)) + bytes([entry_type]) + body
        first += size
        with open(os.path.join(out, str(n)), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
