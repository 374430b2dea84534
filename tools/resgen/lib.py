# Shared helpers of the resource writer (merged later into tools/make_resources.py).
import os, struct, zlib

RES = {}      # id -> bytes (data resources)
IMAGES = {}   # id -> bytes (PNG images; all image ids must lie in IMAGE_RANGE)
MUSIC = {}    # n -> bytes, written as /m<n>
IMAGE_RANGE = (44, 191)   # ids in the single 'i' section; data ids must lie outside it


def put(rid, data):
    assert rid not in RES and rid not in IMAGES, 'id %d used twice' % rid
    assert not (IMAGE_RANGE[0] <= rid <= IMAGE_RANGE[1]), 'data id %d inside the image range' % rid
    RES[rid] = bytes(data)


def put_image(rid, png_bytes):
    assert rid not in RES and rid not in IMAGES, 'id %d used twice' % rid
    assert IMAGE_RANGE[0] <= rid <= IMAGE_RANGE[1], 'image id %d outside the image range' % rid
    IMAGES[rid] = png_bytes


PALETTE = [(0, 0, 0), (255, 255, 255), (200, 40, 40), (40, 160, 40), (40, 80, 200), (220, 200, 40),
           (120, 120, 120), (200, 120, 40), (140, 60, 160), (60, 180, 180), (90, 60, 30), (255, 160, 160),
           (30, 30, 90), (180, 180, 180), (60, 100, 60), (100, 30, 30)]


def png(w, h, colour=1, border=None):
    """A 16-colour placeholder PNG (colour type 3, 4 bits, PLTE right after IHDR): a box filled
    with one palette index, optionally with a 1-pixel border of another."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    rows = b''
    for y in range(h):
        px = []
        for x in range(w):
            edge = border is not None and (x == 0 or y == 0 or x == w - 1 or y == h - 1)
            px.append(border if edge else colour)
        if w % 2:
            px.append(0)
        rows += b'\0' + bytes((px[i] << 4) | px[i + 1] for i in range(0, len(px), 2))
    plte = b''.join(bytes(c) for c in PALETTE)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def palette(colours=PALETTE):
    """loadPalette resource: 4 ignored bytes, then 16 RGB triples."""
    return b'\0\0\0\0' + b''.join(bytes(c) for c in colours)


def text(lines):
    """Raw text resource: byte 0 = 0, then one Latin-1 byte per char; lines end at '\\n'."""
    return b'\0' + '\n'.join(lines).encode('latin-1')


def table_bytes(values):
    """loadByteTable: 4 ignored bytes, u32 LE count, count x u8."""
    return b'\0\0\0\0' + struct.pack('<I', len(values)) + bytes(v & 0xff for v in values)


def table_shorts(values):
    """loadShorts: 4 ignored bytes, u32 LE count, count x s16 LE."""
    return b'\0\0\0\0' + struct.pack('<I', len(values)) + b''.join(struct.pack('<h', v) for v in values)


def table_ints(values):
    """loadInts: 4 ignored bytes, u32 LE count, count x s32 LE."""
    return b'\0\0\0\0' + struct.pack('<I', len(values)) + b''.join(struct.pack('<i', v) for v in values)


def chunk7(data):
    """loadChunk: 7 ignored bytes, then the rest."""
    return b'\0' * 7 + bytes(data)


def be16(v):
    return struct.pack('>H', v & 0xffff)


def midi(notes=(60, 64, 67)):
    """A tiny valid standard MIDI file (format 0) playing a few short notes."""
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 80]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def container(entries):
    """File format of /h and the section files: u32 LE N, N+1 u32 LE absolute offsets, data."""
    n = len(entries)
    head = 4 + 4 * (n + 1)
    offs = []
    pos = head
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<I', n) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(entries)


def write_all(outdir):
    """Writes /h, /i (images), one file per data section and /m<n> tunes."""
    os.makedirs(outdir, exist_ok=True)
    img_first, img_last = IMAGE_RANGE
    sections = [(0, img_first - 1, 'a'), (img_first, img_last, 'i'), (img_last + 1, 65534, 'b')]
    index = []
    for first, last, kind in sections:
        ids = [r for r in (IMAGES if kind == 'i' else RES) if first <= r <= last]
        top = max(ids) if ids else first
        src = IMAGES if kind == 'i' else RES
        # An empty slot has the length 0; getLength steps over a zero end offset, so every slot
        # up to the last used id gets an entry of its own.
        entries = [src.get(r, b'') for r in range(first, top + 1)]
        with open(os.path.join(outdir, kind), 'wb') as f:
            f.write(container(entries))
        index.append(struct.pack('<H', first) + kind.encode())
    index.append(struct.pack('<H', 0xffff) + b'z')
    with open(os.path.join(outdir, 'h'), 'wb') as f:
        f.write(container(index))
    for n, data in MUSIC.items():
        with open(os.path.join(outdir, 'm%d' % n), 'wb') as f:
            f.write(data)
