#!/usr/bin/env python3
"""Makes the game's resource packs, src/main/resources/0 ... 13 and EN, from the plain data in
tools/packs. Python 3 standard library only. Run from anywhere:

    python3 tools/make_packs.py

Every pack but /0 is a container, as GameCanvas.openData/seekChunk read it: a u16 LE count N,
then N u32 LE absolute offsets, then the entries; entry i runs from offset i to offset i + 1 (so
N is the number of entries plus one, the last offset marks the end, and the first offset is the
end of the table). Each entry starts with one byte that the canvas reads into cursorCount and
does not use (written as 0), then its payload, which readBytes(i) returns. All of a pack is in
the one file: the name.1, name.2 ... continuations are only for packs longer than part 0.

A payload read by loadObject(i) is one value in readValue's typed format: a header byte (bits
4-7 the width kind, bit 3 a u16 count instead of a u8 one, bits 0-2 the type), the count, then
the elements: type 0 byte[], type 1 short[] (kind 0 s8, else s16 LE), type 2 int[] (kind 0 s8,
kind 1 s16 LE, else s32 LE).
"""

import math
import os
import re
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE = os.path.join(ROOT, "tools", "packs")
OUTPUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------- containers and typed values

def container(entries):
    """A pack of the given payloads (bytes), each after its unused leading byte."""
    count = len(entries) + 1
    offsets = []
    position = 2 + 4 * count
    for payload in entries:
        offsets.append(position)
        position += 1 + len(payload)
    offsets.append(position)
    out = bytearray(struct.pack("<H", count))
    for offset in offsets:
        out += struct.pack("<I", offset)
    for payload in entries:
        out.append(0)
        out += payload
    return bytes(out)


# The largest part a pack file may be. GameCanvas.seekChunk moves to an entry with one
# InputStream.skip and does not look at what it skipped; a class-path resource read from a folder
# is a BufferedInputStream, whose skip stops at the end of the 8192 bytes it holds. A part of at
# most 8192 bytes is held whole once its first byte is read (part 0 reads its table first; a
# later part is skipped into before anything is read, which the file stream skips in full).
PART_SIZE = 8192


def parts(data, entry_offsets):
    """Splits a pack into part 0 and the continuations name.1, name.2 ..., all of one size
    (seekChunk takes every part to be part 0's length, and an entry that starts exactly at a part
    boundary to start the later part). The size is lowered until no entry starts at a boundary,
    as the packs have always been made."""
    if len(data) <= PART_SIZE:
        return [data]
    size = PART_SIZE
    while any(o >= size and o % size == 0 for o in entry_offsets):
        size -= 1
    return [data[i:i + size] for i in range(0, len(data), size)]


def entry_offsets(data):
    count = struct.unpack_from("<H", data, 0)[0]
    return [struct.unpack_from("<I", data, 2 + 4 * i)[0] for i in range(count - 1)]


def fits(values, bits):
    low, high = -(1 << (bits - 1)), (1 << (bits - 1)) - 1
    return all(low <= v <= high for v in values)


def typed(type_, kind, values, width):
    """One readValue value: header, count, then each element in the given byte width."""
    count = len(values)
    if count > 65535:
        raise ValueError("a value holds at most 65535 elements")
    header = (kind << 4) | type_
    if count > 255:
        out = bytearray([header | 8]) + struct.pack("<H", count)
    else:
        out = bytearray([header, count])
    mask = (1 << (8 * width)) - 1
    for v in values:
        out += (v & mask).to_bytes(width, "little")
    return bytes(out)


def byte_value(values):
    return typed(0, 0, values, 1)


def short_value(values):
    """A short[]; values 32768 to 65535 are taken as their 16 bits (0xFFFF is -1)."""
    values = [v - 65536 if 32768 <= v <= 65535 else v for v in values]
    if not fits(values, 16):
        raise ValueError("short[] element out of range")
    return typed(1, 0, values, 1) if fits(values, 8) else typed(1, 1, values, 2)


def int_value(values):
    if fits(values, 8):
        return typed(2, 0, values, 1)
    if fits(values, 16):
        return typed(2, 1, values, 2)
    return typed(2, 2, values, 4)


def record(values):
    """One script record, as loadScript and the /7 entry-0 reader take it: u8 N, N s16 LE."""
    if not 1 <= len(values) <= 255 or not fits(values, 16):
        raise ValueError("bad record %r" % (values,))
    return bytes([len(values)]) + b"".join(struct.pack("<h", v) for v in values)


# ---------------------------------------------------------------- reading the source files

def source_lines(name):
    """The lines of tools/packs/<name>, without comment lines (#...) and blank lines."""
    path = os.path.join(SOURCE, name)
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if line.strip() and not line.lstrip().startswith("#"):
                yield number, line


def sections(name):
    """The "[...]" sections of a source file: a list of (header words, [(line number, line)])."""
    result = []
    for number, line in source_lines(name):
        if line.startswith("["):
            result.append((line.strip()[1:-1].split(), []))
        elif not result:
            raise ValueError("%s:%d: a line before the first section" % (name, number))
        else:
            result[-1][1].append((number, line))
    return result


def numbers(line):
    return [int(word, 0) for word in line.split()]


def entry_list(by_index, name):
    """Payloads by entry index, made into a list; indexes nothing gives stay empty entries."""
    if not by_index:
        return []
    entries = [b""] * (max(by_index) + 1)
    for index, payload in by_index.items():
        entries[index] = payload
    return entries


# The fields of a unit record by name, as Unit.create and ZoneEntity read it, and the value each
# takes when a line does not give it: [0] opcode (the unit's kind), [1] id, [2] x and [3] y in
# pixels, [4] sheet (-1 none; markSheetsInUse loads the sheets the level's records name here),
# [5] label palette, [6] frame (-1 to play the animation), [7] animation, [8] flags (64 shown,
# 256 an enemy), [9] depth, [11] text id of a label, [12] menu slot (kind 43) or zone number
# (opcode 128, 0 the zone the level starts in), [14] > 0 on a label that holds a menu item,
# [15] first and [16] last text line a unit says when talked to, [17] ticks the camera shows the
# unit when the hero reaches it, [19] the script a zone starts. A zone (opcode 128) reads [2] to
# [5] as its left, top, right and bottom; a HUD row (layout 16) as x, y, width, height, and [6]
# as its animation of sheet 68.
FIELDS = {"op": 0, "id": 1, "x": 2, "left": 2, "y": 3, "top": 3, "sheet": 4, "w": 4, "right": 4,
          "palette": 5, "h": 5, "bottom": 5, "frame": 6, "anim": 7, "flags": 8, "depth": 9,
          "text": 11, "slot": 12, "zone": 12, "item": 14, "first": 15, "last": 16,
          "countdown": 17, "script": 19}
DEFAULTS = [0, -1, 0, 0, -1, 0, -1, -1, 0, 0, -1, -1, -1, -1, 0, -1, -1, 0, -1, -1]


def record_line(line, name, number):
    """A record from a source line: plain numbers are the record's values in order; "name=value"
    words give the fields of a unit record (FIELDS), the rest keeping DEFAULTS."""
    if "=" not in line:
        return record(numbers(line))
    values = list(DEFAULTS)
    for word in line.split():
        key, _, value = word.partition("=")
        if key not in FIELDS:
            raise ValueError("%s:%d: no field %r" % (name, number, key))
        values[FIELDS[key]] = int(value, 0)
    return record(values)


def record_pack(name):
    """A pack of script entries: "[entry N ...]" sections (entry N of each N named), each line
    one record (record_line)."""
    by_index = {}
    for header, lines in sections(name):
        data = b"".join(record_line(line, name, number) for number, line in lines)
        for n in header[1:]:
            by_index[int(n)] = data
    return container(entry_list(by_index, name))


# ---------------------------------------------------------------- the packs

def pack_0():
    """/0, read once as a raw stream at boot step 30: u8 row count, then per row u8 length and
    the bytes; getText(i) decodes row i as UTF-8."""
    rows = [line.encode("utf-8") for _, line in source_lines("0.txt")]
    out = bytearray([len(rows)])
    for row in rows:
        out.append(len(row))
        out += row
    return bytes(out)


def pack_1():
    """/1, boot step 2: object 0 the square roots, object 1 the quarter wave.

    sqrt() reads sqrtTable[0..255] and takes entry >> 4 as the root of the index, so entry i is
    16 * sqrt(i). sine() folds the angle into one turn of angle360 = 256 and reads
    sineTable[0..angle90], angle90 = 64, scaled by 256 (its callers use roundFixed). Its folds
    (an even function; signs +, -, -, + by quadrant; the mirror points at 128 and 256) are those
    of a cosine, and so are its callers (rotatePointInto gets the standard rotation, angleOf
    searches an increasing ratio), so entry i is 256 * cos(i / 256 of a turn): 256 at 0, 0 at
    64."""
    roots = [int(round(16 * math.sqrt(i))) for i in range(256)]
    wave = [int(round(256 * math.cos(2 * math.pi * i / 256))) for i in range(65)]
    return container([int_value(roots), int_value(wave)])


def pack_2():
    """/2, splash step 6 and level step 83: object 0 a short[] handed to
    Font.setPaletteData (sheets 0 and 1: ARGB 4444 colours, palette after palette) and to
    sheet 66's applyTable."""
    values = []
    for _, line in source_lines("2.txt"):
        values += numbers(line)
    return container([short_value(values)])


def silent_wav(samples):
    """A PCM WAV file (audio/x-wav): mono, 8000 Hz, 8-bit unsigned, all samples at the 128
    midpoint, which is silence."""
    data = bytes([128]) * samples
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    body = b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt \
        + b"data" + struct.pack("<I", len(data)) + data
    return b"RIFF" + struct.pack("<I", len(body)) + body


def pack_3():
    """/3, the 32 sounds, entry id = sound id (Audio.store("/3", id, ...) at boot steps 30 to
    61). Each is a silent WAV; the per-id table (priority, present) is the canvas's own
    tileData, not part of this pack."""
    return container([silent_wav(80) for _ in range(32)])


def pack_12():
    """/12, level step 84: the 18 entries that sprites[sheet].replacePalette(slot, entry) gives a
    palette of sheets 4, 9, 29 and 31 (paletteSwaps: sheet 4 slots 0-7 take entries 0-7, sheet 9
    slots 0-5 entries 8-13, sheet 29 slots 0-1 entries 14-15, sheet 31 slots 0-1 entries
    16-17). Each is the palette's colours, u32 ARGB big-endian, as in a sheet; a line of 12.txt
    is "entry colour ..."."""
    by_index = {}
    for number, line in source_lines("12.txt"):
        values = numbers(line)
        by_index[values[0]] = b"".join(struct.pack(">I", v & 0xffffffff) for v in values[1:])
    if sorted(by_index) != list(range(18)):
        raise ValueError("12.txt: entries 0 to 17, once each")
    return container(entry_list(by_index, "12.txt"))


def pack_5():
    """/5, level step 2: object 0 the int[] World.tileData, object 1 the short[] entityTable,
    three values per stage 0..10 (reference seconds, speed divisor, volume divisor; the
    divisors are used as value / 4, so they must be 4 or more)."""
    parts = dict((header[0], lines) for header, lines in sections("5.txt"))
    tile_data = [v for _, line in parts["tileData"] for v in numbers(line)]
    table = []
    for number, line in parts["entityTable"]:
        row = numbers(line)
        if len(row) != 3 or row[1] < 4 or row[2] < 4:
            raise ValueError("5.txt:%d: three values, the last two 4 or more" % number)
        table += row
    if len(table) != 33:
        raise ValueError("5.txt: entityTable needs 11 stages")
    return container([int_value(tile_data), short_value(table)])


def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data \
        + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


def pack_13():
    """/13, boot step 63: entry 0 goes to Image.createImage(bytes, 0, length), so it is a PNG
    (a single black pixel, 8-bit greyscale)."""
    png = b"\x89PNG\r\n\x1a\n" \
        + png_chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 0, 0, 0, 0)) \
        + png_chunk(b"IDAT", zlib.compress(b"\x00\x00")) \
        + png_chunk(b"IEND", b"")
    return container([png])


def pack_en():
    """/EN, boot step 3 (set 0) and level step 1 (the stage's set). Entry N is one set: u8 page
    (the slot the canvas files it under), s32 LE count, count s32 LE end offsets (the start of
    text 0 is 0), then the UTF-8 bytes of the texts one after another."""
    by_index = {}
    for header, lines in sections("EN.txt"):
        if len(header) != 4 or header[0] != "set" or header[2] != "page":
            raise ValueError("EN.txt: a section is [set N page P]")
        index, page = int(header[1]), int(header[3])
        if not 0 <= page < 32:
            raise ValueError("EN.txt: a page is 0 to 31 (MAX_STRINGS)")
        texts = {}
        for number, line in lines:
            match = re.match(r"(\d+) (.*)$", line)
            if not match or int(match.group(1)) > 1023 or int(match.group(1)) in texts:
                raise ValueError("EN.txt:%d: \"n text\" with n 0..1023, once each" % number)
            texts[int(match.group(1))] = match.group(2).replace("\\n", "\n").encode("utf-8")
        count = max(texts) + 1 if texts else 0
        out = bytearray([page]) + struct.pack("<i", count)
        body = bytearray()
        for n in range(count):
            body += texts.get(n, b"")
            out += struct.pack("<i", len(body))
        by_index[index] = bytes(out + body)
    return container(entry_list(by_index, "EN.txt"))


# ---------------------------------------------------------------- sheets (Font.load's format)

def sheet(width, height, count, anims, steps, palettes, colour, chars=None, font=None):
    """One sheet in Font.load's big-endian format, blank placeholder art: a width x height grid
    of colour index 0; modules 0 .. count-1 are each the whole grid; frame f places module f at
    the frame's origin; animation a shows frame min(a, count - 1), steps times for one tick each;
    every palette holds the one colour (ARGB). A font maps each of its characters to frame 0,
    with the line height, spacing and space advance given in font."""
    out = bytearray(struct.pack(">HHH", width, height, count))
    for _ in range(count):
        out += struct.pack(">HHHH", 0, 0, width, height)
    out += struct.pack(">H", count)
    for f in range(count):
        out += struct.pack(">HHhhB", 1, f, 0, 0, 0)
    out += struct.pack(">H", anims)
    for a in range(anims):
        out += struct.pack(">H", steps)
        out += struct.pack(">HB", min(a, count - 1), 1) * steps
    out += struct.pack(">HH", palettes, 1)
    for _ in range(palettes):
        out += struct.pack(">I", colour)
    out += bytes(width * height)
    chars = sorted(set(chars or ""))
    out += struct.pack(">H", len(chars))
    for c in chars:
        out += struct.pack(">HH", ord(c), 0)
    if chars:
        out += struct.pack(">BbB", *font)
    return bytes(out)


def sheet_table(name, count):
    """The sheets of a table file: a "default" line and one line per sheet that differs, each
    "id width height count anims steps palettes colour [font lineHeight spacing spaceWidth]"."""
    rows = {}
    for number, line in source_lines(name):
        words = line.split()
        key = "default" if words[0] == "default" else int(words[0])
        values = [int(w, 0) for w in words[1:8]]
        font = [int(w) for w in words[9:12]] if len(words) > 8 and words[8] == "font" else None
        if len(values) != 7 or (len(words) > 8 and font is None) or (font and len(font) != 3):
            raise ValueError("%s:%d: id width height count anims steps palettes colour"
                             " [font lineHeight spacing spaceWidth]" % (name, number))
        rows[key] = (values, font)
    entries = []
    for i in range(count):
        values, font = rows.get(i, rows["default"])
        entries.append(sheet(*values, chars=font and font_chars(), font=font))
    return entries


def font_chars():
    """The characters the program's strings use: every text of EN.txt, plus the digits and
    signs the canvas writes itself (times, counters, the debug readouts)."""
    chars = set("0123456789:./- %=K")
    for _, lines in sections("EN.txt"):
        for _, line in lines:
            chars |= set(line.split(" ", 1)[1].replace("\\n", ""))
    for _, line in source_lines("fontchars.txt"):
        chars |= set(line)
    return "".join(sorted(chars))


def pack_4():
    """/4, the 69 sheets, entry id = sheet id (GameCanvas.loadSprite)."""
    return container(sheet_table("4.txt", 69))


# ---------------------------------------------------------------- the stages' tables

# GameCanvas's per-stage tables, stages 0 to 10, used here only to check the data: the /9 groups
# of stageLayers [slot, tileset sheet in /11, /9 base, -] and the /10 entry cellGridEntries[stage]
# (-1 none; stages 4 and 9 have no layers, grid or tilesets).
LEVEL_LAYOUTS = [[0, 0, 0, 0, 1, 1, 3, 10, 2, 2, 6, 20], [0, 0, 9, 0, 1, 1, 12, 10, 2, 2, 15, 20],
                 [0, 0, 45, 0, 1, 1, 51, 10, 2, 2, 48, 20], [0, 0, 63, 0, 1, 1, 69, 10, 2, 2, 66, 20],
                 [], [0, 3, 18, 0, 1, 4, 21, 10, 2, 5, 24, 20],
                 [0, 3, 30, 0, 1, 4, 33, 10, 2, 5, 27, 20], [0, 3, 57, 0, 1, 4, 60, 10, 2, 5, 54, 20],
                 [0, 3, 72, 0, 1, 4, 78, 10, 2, 5, 75, 20], [],
                 [0, 6, 39, 0, 1, 7, 42, 10, 2, 8, 36, 20]]
ACTION_DELAYS = [0, 1, 5, 7, -1, 2, 3, 6, 8, -1, 4]

GRID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz"


def grid(lines, name, empty):
    """A grid drawn in text: one line per row, one character per cell, "." for empty (the given
    byte) and 0-9, a-z for 0 to 35. Returns (columns, rows, row-major bytes)."""
    rows = [line.strip() for _, line in lines]
    if not rows or any(len(row) != len(rows[0]) for row in rows):
        raise ValueError("%s: a grid's rows are all one length" % name)
    cells = bytearray()
    for row in rows:
        for c in row:
            cells.append(empty if c == "." else GRID_CHARS.index(c))
    return len(rows[0]), len(rows), bytes(cells)


def pack_9():
    """/9, level step 8: each layer of a stage is three entries, base (the cells: per cell the
    tileset frame, 255 empty), base + 1 (the flags: per cell, 1 flip X, 2 flip Y; all 0 here)
    and base + 2 (the header: u16 LE columns, rows, tile width, tile height), as
    Sprite.loadLayer reads them. A "[layer B B ...]" section is the layer of every base B it
    names; its "tile W H" line is the tile size and the rest its cells."""
    by_index = {}
    sizes = {}
    for header, lines in sections("9.txt"):
        tile = [int(v) for v in lines[0][1].split()[1:]]
        columns, rows, cells = grid(lines[1:], "9.txt", 255)
        for base in (int(b) for b in header[1:]):
            by_index[base] = cells
            by_index[base + 1] = bytes(len(cells))
            by_index[base + 2] = struct.pack("<HHHH", columns, rows, tile[0], tile[1])
            sizes[base] = (columns * tile[0], rows * tile[1])
    for stage, layout in enumerate(LEVEL_LAYOUTS):
        for i in range(0, len(layout), 4):
            if layout[i + 2] not in sizes:
                raise ValueError("9.txt: no layer for base %d (stage %d)" % (layout[i + 2], stage))
    pack_9.sizes = sizes
    return container(entry_list(by_index, "9.txt"))


def pack_10():
    """/10, level step 9: entry cellGridEntries[stage] is the stage's grid of 40-pixel cells over
    its base layer (layerInfo[0] width / 40 columns, height / 40 rows), one signed byte per cell
    row by row; tileAt gives the byte + 1, so -1 (".") is an empty cell. A "[grid N ...]"
    section is entry N of each N it names."""
    by_index = {}
    shapes = {}
    for header, lines in sections("10.txt"):
        columns, rows, cells = grid(lines, "10.txt", 255)
        for n in (int(v) for v in header[1:]):
            by_index[n] = cells
            shapes[n] = (columns, rows)
    for stage, n in enumerate(ACTION_DELAYS):
        if n < 0:
            continue
        width, height = pack_9.sizes[LEVEL_LAYOUTS[stage][2]]
        if shapes.get(n) != (width // 40, height // 40):
            raise ValueError("10.txt: stage %d needs grid %d of %d x %d cells"
                             % (stage, n, width // 40, height // 40))
    return container(entry_list(by_index, "10.txt"))


def pack_11():
    """/11, level steps 3 to 7: the stages' sheets in Font's format, as 4.txt: 0 to 8 the
    tilesets of the layers (stageLayers), 9 to 11 the sheet of a stage's units
    (stageSheets[stage][1])."""
    return container(sheet_table("11.txt", 12))


# /8: the operand bytes after each code of a command, as level step 11 steps over them.
# Codes 100 and up take operandSizes[code - 100] bytes (GameCanvas, operandSizes).
LOOKUP_TABLE = [10, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1, 5, 4, 4, 2, 2, 2, 2, 2, 4, 4,
                4, 2]
OPERAND_BYTES = {22: 3, 42: 3, 11: 4, 12: 4, 21: 4, 31: 4, 41: 4, 23: 4, 24: 4, 43: 4, 44: 4,
                 32: 2, 34: 4, 35: 6, 36: 8, 37: 2, 38: 4, 39: 6}


def operand_bytes(code):
    if code >= 100:
        return LOOKUP_TABLE[code - 100]
    return OPERAND_BYTES.get(code, 0)


def data_bytes(words, name, number):
    """Byte tokens: a plain number is one byte, a number ending in "w" a 16-bit LE word."""
    out = bytearray()
    for word in words:
        if word.endswith("w"):
            out += struct.pack("<h", int(word[:-1], 0))
        else:
            value = int(word, 0)
            if not -128 <= value <= 255:
                raise ValueError("%s:%d: %s is not a byte (use %sw for a word)"
                                 % (name, number, word, word))
            out.append(value & 255)
    return bytes(out)


def pack_8():
    """/8, level step 11: entry taskScriptEntries[stage] is the stage's scripts.

    u8 script count; per script a s16 LE id (taskScriptIds), a s8 entry count and 2 bytes; per
    entry an opcode byte, a flags byte, 2 more bytes when the opcode is 2 or 3, a s16 LE
    command count; per command 2 bytes (Animation: the s16 LE wait in milliseconds), a u8 code
    count, then each code followed by its operand bytes (operand_bytes). The source names them
    "script", "entry" and "cmd" lines."""
    by_index = {}
    for header, lines in sections("8.txt"):
        scripts = []
        for number, line in lines:
            words = line.split()
            if words[0] == "script":
                rest = data_bytes(words[2:], "8.txt", number) if len(words) > 2 else b"\0\0"
                scripts.append([struct.pack("<h", int(words[1], 0)), rest, []])
            elif words[0] == "entry":
                head = data_bytes(words[1:], "8.txt", number)
                if len(head) != (4 if head[0] in (2, 3) else 2):
                    raise ValueError("8.txt:%d: opcode, 1 byte, and 2 more for opcodes 2, 3"
                                     % number)
                scripts[-1][2].append([head, []])
            elif words[0] == "cmd":
                parts = line.split("|")
                command = data_bytes(parts[0].split()[1:], "8.txt", number)
                if len(command) != 2:
                    raise ValueError("8.txt:%d: a command starts with 2 bytes" % number)
                codes = bytearray()
                for part in parts[1:]:
                    code_words = part.split()
                    code = int(code_words[0], 0)
                    operands = data_bytes(code_words[1:], "8.txt", number)
                    if len(operands) != operand_bytes(code):
                        raise ValueError("8.txt:%d: code %d takes %d operand bytes"
                                         % (number, code, operand_bytes(code)))
                    codes += bytes([code]) + operands
                scripts[-1][2][-1][1].append(command + bytes([len(parts) - 1]) + codes)
            else:
                raise ValueError("8.txt:%d: script, entry or cmd" % number)
        out = bytearray([len(scripts)])
        for script_id, rest, entries in scripts:
            out += script_id + struct.pack("<b", len(entries)) + rest
            for head, commands in entries:
                out += head + struct.pack("<h", len(commands)) + b"".join(commands)
        by_index[int(header[1])] = bytes(out)
    return container(entry_list(by_index, "8.txt"))


# ---------------------------------------------------------------- main

PACKS = [
    ("0", pack_0),
    ("1", pack_1),
    ("2", pack_2),
    ("3", pack_3),
    ("4", pack_4),
    ("5", pack_5),
    ("6", lambda: record_pack("6.txt")),
    ("7", lambda: record_pack("7.txt")),
    ("8", pack_8),
    ("9", pack_9),
    ("10", pack_10),
    ("11", pack_11),
    ("12", pack_12),
    ("13", pack_13),
    ("EN", pack_en),
]


def main():
    os.makedirs(OUTPUT, exist_ok=True)
    for name in os.listdir(OUTPUT):
        if re.match(r"(\d+|EN)(\.\d+)?$", name):
            os.remove(os.path.join(OUTPUT, name))
    for name, make in PACKS:
        data = make()
        pieces = [data] if name == "0" else parts(data, entry_offsets(data))
        for number, piece in enumerate(pieces):
            file_name = name if number == 0 else "%s.%d" % (name, number)
            with open(os.path.join(OUTPUT, file_name), "wb") as f:
                f.write(piece)
        print("%-3s %6d bytes in %d file%s" % (name, len(data), len(pieces),
                                             "" if len(pieces) == 1 else "s"))


if __name__ == "__main__":
    sys.exit(main())
