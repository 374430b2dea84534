from resgen.lib import *
# SCENES part: the start-up and menu scenes (GameCanvas states 0..10), the font, the save layout
# and the tunes. Read by GameCore initMenu/layoutMenu/paintMenu/initStateView/paintState,
# initText, initSaveLayout, loadNextLayer/loadLayer and playMusic.
import struct, zlib

# ---------------------------------------------------------------------------------------------
# Pictures: 16-colour PNGs (IHDR, PLTE, optional tRNS, IDAT) drawn from rows of palette indexes.
# Index 0 is see-through when `clear` is set (tRNS), so text and arrows draw over the background.

def pic(rows, clear=True):
    h, w = len(rows), len(rows[0])
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''
    for r in rows:
        px = list(r) + ([0] if w % 2 else [])
        raw += b'\0' + bytes((px[i] << 4) | px[i + 1] for i in range(0, len(px), 2))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in PALETTE))
            + (chunk(b'tRNS', b'\0') if clear else b'') + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def canvas(w, h, fill=0, border=None):
    return [[border if border is not None and (x in (0, w - 1) or y in (0, h - 1)) else fill
             for x in range(w)] for y in range(h)]


# A 3x5 pixel font; lowercase letters use the capital shapes.
GLYPHS = {
    'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.', 'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.',
    'E': '### #.. ##. #.. ###', 'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#',
    'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#', 'L': '#.. #.. #.. #.. ###',
    'M': '#.# ### ### #.# #.#', 'N': '##. #.# #.# #.# #.#', 'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..',
    'Q': '.#. #.# #.# ##. .##', 'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.',
    'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.', 'W': '#.# #.# ### ### #.#', 'X': '#.# #.# .#. #.# #.#',
    'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###', '3': '##. ..# .#. ..# ##.',
    '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.', '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.',
    '8': '### #.# ### #.# ###', '9': '### #.# ### ..# ##.',
    '.': '... ... ... ... .#.', ',': '... ... ... .#. #..', ':': '... .#. ... .#. ...', ';': '... .#. ... .#. #..',
    '!': '.#. .#. .#. ... .#.', '?': '##. ..# .#. ... .#.', '-': '... ... ### ... ...', '+': '... .#. ### .#. ...',
    '/': '..# ..# .#. #.. #..', '(': '.#. #.. #.. #.. .#.', ')': '.#. ..# ..# ..# .#.', "'": '.#. .#. ... ... ...',
    '"': '#.# #.# ... ... ...', '*': '... #.# .#. #.# ...', '#': '#.# ### #.# ### #.#', '%': '#.. ..# .#. #.. ..#',
    '=': '... ### ... ### ...', '<': '..# .#. #.. .#. ..#', '>': '#.. .#. ..# .#. #..', '_': '... ... ... ... ###',
    '[': '##. #.. #.. #.. ##.', ']': '.## ..# ..# ..# .##', '&': '.#. #.# .#. #.# .##', '$': '.## ##. .#. .## ##.',
}


def glyph(ch):
    return GLYPHS.get(ch.upper(), '### #.# #.# #.# ###').split()


def write(rows, x, y, s, colour=1):
    """Draws s into rows at (x, y) with the 3x5 font, 4 px a char, 2 px a space (as drawChars)."""
    for ch in s:
        if ch == ' ':
            x += 2
            continue
        for gy, line in enumerate(glyph(ch)):
            for gx, c in enumerate(line):
                if c == '#' and 0 <= y + gy < len(rows) and 0 <= x + gx < len(rows[0]):
                    rows[y + gy][x + gx] = colour
        x += 4


def label_box(w, h, words, fill, border, colour=1):
    rows = canvas(w, h, fill, border)
    write(rows, (w - 4 * len(words) + 1) // 2, (h - 5) // 2, words, colour)
    return pic(rows, clear=False)


def font48():
    """Font 48 (initText, drawChars, drawNumber): 140 cells of 6x8 at x = 6g; g = char - 33 for
    '!'..'z' (0..89); 90..139 accented letters (charToGlyph) drawn as their plain capital."""
    accented = {90: 'A', 91: 'O', 92: 'N', 93: 'U', 94: 'A', 95: '!', 96: 'O', 97: '+', 98: 'I', 99: 'I',
                100: 'I', 101: 'B', 102: 'A', 103: 'C', 104: 'E', 105: 'E', 106: 'E', 107: 'E', 108: 'I',
                109: 'O', 110: 'I', 111: 'O', 112: 'U', 113: 'U', 114: '-', 115: 'O', 116: "'", 117: 'O',
                118: 'I', 119: '2', 120: 'A', 121: 'U'}
    accented.update({g: c for g, c in zip(range(122, 140), 'AONUAACEEEEIOOUUAU')})
    rows = canvas(840, 8)
    for g in range(140):
        ch = chr(33 + g) if g < 90 else accented[g]
        write(rows, 6 * g, 1, ch)
    return pic(rows)


def frame50():
    """Image 50 (drawBottomBar, list cursor, prompt arrows): (0,0,12,18) bar corner, (12,0,12,18)
    bar tile, (24,0,12,12) the cursor arrow pointing right."""
    rows = canvas(36, 18)
    for y in range(18):
        for x in range(12):
            rows[y][x] = 6 if y < 16 else 13            # corner: grey with a light lower edge
            rows[y][12 + x] = 12 if y < 16 else 13      # bar tile: dark blue with a light edge
        rows[y][0] = 13
    for y in range(2, 10):                               # arrow: a right-pointing triangle
        for x in range(26, 26 + min(y - 1, 10 - y) + 1):
            rows[y][x] = 5
    return pic(rows)


def digits85():
    """Image 85 (HUD numbers, rising damage numbers): 6x7 cells, x = 6 * digit, cell 10 (x 60) a
    colon; the same row repeats every 7 px down to 72 in other colours (the source row y)."""
    rows = canvas(66, 72)
    colours = [1, 2, 3, 5, 9, 11, 4, 7, 8, 13, 1]
    for band in range(11):
        for d in range(11):
            write(rows, 6 * d + 1, 7 * band + 1, '0123456789:'[d], colours[band])
    return pic(rows)


def tileset(fill):
    """A one-tile 12x12 tileset for a scene map (tile 1); read by loadNextLayer/drawTile."""
    return png(12, 12, fill)


def map_file(w, h):
    """Map file (loadLayer): width, height, 0 animations (no attribute bits), 1 bit a tile, flags 0
    (sizes in pixels), tile 12x12; then w*h bits MSB first from byte 7, every tile 1."""
    bits = w * h
    return bytes([w, h, 0, 1, 0, 12, 12]) + b'\xff' * ((bits + 7) // 8)


def scene_level(map_id, tileset_id, palette_id):
    """Scene level file (loadNextLayer), big-endian: flags 0, 1 layer; the layer: flags 1 (a palette
    follows), map id, tileset image id, palette id; then 0 records."""
    return be16(0) + bytes([1]) + be16(1) + be16(map_id) + bytes([tileset_id]) + be16(palette_id) + bytes([0])


# ---------------------------------------------------------------------------------------------
# Texts. Scene table byte [8] is an unsigned byte, so text ids must be 1..255: the ids 34..42
# (unused slots of section 'a') hold the scene texts. Line numbers that the code uses:
# prompts (5, 7, 9) draw lines 1 and 2 as the two choices and every line from cfg[6] to the end;
# the caption draws line cfg[2]; tickers: scene 2 lines 11-12, 3 line 1, 4 lines 12-14, 6 line 1,
# 10 line 5.
T_MENU, T_HELP, T_SLOTS, T_DELETE, T_CREDITS, T_EXIT, T_LOADING, T_SOUND, T_OPTIONS = range(34, 43)

MENU_TEXT = [            # scenes 1 (title) and 2 (main menu)
    'Main menu',         # 0 main menu caption
    'Yes', 'No',         # 1-2 (not used here)
    'Chain Game',        # 3 game name (not used)
    'New game / continue',  # 4 entry -> scene 4 (slots)
    'Help',              # 5 entry -> scene 3
    'Options',           # 6 entry -> scene 10
    'Credits',           # 7 entry -> scene 6
    'Exit',              # 8 entry -> scene 7
    '',                  # 9 not used
    'Press FIRE',        # 10 title line (scene 1; '#' shows the version instead)
    'UP/DOWN: choose',   # 11 ticker
    'FIRE: select  *: back',  # 12 ticker
]
HELP_LINES = [
    'Move: arrows or 2 4 6 8.', 'Diagonals: 1 3 7 9.', 'Hold FIRE or 5 to charge the chain.',
    'Let go and the chain flies.', 'The chain hits enemies.', 'It breaks some walls too.',
    'It works switches and doors.', '0 changes the weapon mode.', 'FIRE near someone: talk.',
    'FIRE near a sign: read it.', 'FIRE turns message pages.', 'LEFT/RIGHT pick an answer.',
    '* in play opens the game menu.', 'There you can save or quit.', 'Save zones keep your game.',
    '# turns the music on or off.', '', 'Kill enemies for experience.', 'Enough experience: level up.',
    'A level up refills health.', 'Pick-ups: health, lives, gold.', 'Gold buys upgrades in shops.',
    'Items show in the bar at top.', '', 'Doors lead to other areas.', 'Some doors open when',
    'the area is cleared.', 'With no spare life left,', 'the last save is loaded.', '',
    'Good luck!', 'End of help.',
]
HELP_TEXT = ['Help', 'UP/DOWN: scroll  *: back'] + HELP_LINES   # 0 caption, 1 ticker, 2.. pages
SLOTS_TEXT = [           # scene 4
    'Choose a slot',     # 0 caption
    'Yes', 'No', '', '',  # 1-4 not used
    'Empty',             # 5 empty slot
    'HP ',               # 6 before the slot's health
    ' Lv ',              # 7 before the slot's level
    '%',                 # 8 after the slot's progress (byte 4)
    '', '', '',          # 9-11 not used
    'UP/DOWN: choose', 'FIRE: play', '0: delete a save',  # 12-14 ticker
]
DELETE_TEXT = ['Delete', 'Yes', 'No', 'Delete this save?']          # scene 5 (prompt line 3)
CREDITS_TEXT = [         # scene 6: pages of 3 lines from line 3; '~' gets MIDlet-Version
    'Credits', '*: back', '',
    'Chain Game', 'Version ~~~~~~~~~~', 'A MIDP 2.0 game',
    'Code: the game team', 'Art: placeholders', 'Music: placeholders',
    'Thank you', 'for playing!', '',
]
EXIT_TEXT = ['Exit', 'Yes', 'No', 'Quit the game?']                 # scene 7 (prompt line 3)
LOADING_TEXT = ['Loading...']                                       # scene 8
SOUND_TEXT = ['Sound', 'Yes', 'No', 'Play with music?']             # scene 9 (prompt line 3)
OPTIONS_TEXT = [         # scene 10
    'Options',           # 0 caption
    'On', 'Off',         # 1-2 value of the row (optionFlags bit 0)
    '',                  # 3 not used
    'Setting',           # 4 the one option row
    'LEFT/RIGHT: change  FIRE: save',  # 5 ticker
]

# ---------------------------------------------------------------------------------------------
# Scene table 352 (initMenu): 9 bytes a scene: next on confirm (-1 quits), back (-1 none), caption
# line (-1 none), image id, music (-1 none), background (0 = fill 0x692326, else black), prompt or
# first line, line limit, text id (0 none).
IMG_SPLASH, IMG_TITLE, IMG_TILES_A, IMG_TILES_B, IMG_TILES_C = 44, 45, 46, 49, 51
SCENES = [
    # next back capt image        music bg  first limit text
    [1,    -1,  -1,  IMG_SPLASH,  0,    1,  0,    0,    0],           # 0 splash
    [2,    -1,  -1,  IMG_TITLE,   1,    0,  0,    0,    T_MENU],      # 1 title
    [4,    1,   0,   0,           2,    0,  0,    0,    T_MENU],      # 2 main menu ([0] set by the entry)
    [2,    2,   0,   0,           2,    0,  2,    len(HELP_LINES), T_HELP],  # 3 help
    [8,    2,   0,   0,           2,    0,  0,    0,    T_SLOTS],     # 4 save slots
    [4,    4,   0,   0,           2,    0,  3,    0,    T_DELETE],    # 5 delete a save
    [2,    2,   0,   0,           3,    0,  0,    0,    T_CREDITS],   # 6 credits
    [-1,   2,   0,   0,           2,    0,  3,    0,    T_EXIT],      # 7 exit prompt
    [11,   -1,  -1,  0,           -1,   1,  0,    1,    T_LOADING],   # 8 loading -> 11 in game
    [0,    -1,  0,   0,           -1,   0,  3,    0,    T_SOUND],     # 9 sound prompt (first)
    [2,    2,   0,   0,           2,    0,  0,    0,    T_OPTIONS],   # 10 options
]

# ---------------------------------------------------------------------------------------------
# Save layout 43 (initSaveLayout, readFlag, itemRecordIndex/unitRecordIndex). Bytes: levelCount (levels 133..,
# visited bits at visitedLevelsOffset), action-flag bit count (slot section actionFlagsOffset, index action - 228),
# BE u16 pick-up bit count (slot section at byte 31), BE u16 kill bit count (section objectFlagsOffset);
# table A: levelCount BE u16 = first pick-up bit of level 133+i; table B: first kill bit of level
# 133+i; then one bit a action id from 228: set = the action fires once (triggerAction).
FIRST_LEVEL, LAST_LEVEL = 133, 204
ITEM_BASE = {200: 0, 201: 64}    # item records use bits 0..63 of the record word
KILL_BASE = {200: 0, 201: 32, 204: 40}    # enemy records use bits 0..31
ONE_SHOT = {228}                 # action ids 228..299 that fire only once: the intro of level 200


def save_layout():
    count = LAST_LEVEL - FIRST_LEVEL + 1
    data = bytes([count, 72]) + be16(128) + be16(64)
    data += b''.join(be16(ITEM_BASE.get(FIRST_LEVEL + i, 0)) for i in range(count))
    data += b''.join(be16(KILL_BASE.get(FIRST_LEVEL + i, 0)) for i in range(count))
    flags = bytearray(9)
    for a in ONE_SHOT:
        flags[(a - 228) >> 3] |= 0x80 >> ((a - 228) & 7)
    return data + bytes(flags)


def make():
    put(352, table_bytes([v for row in SCENES for v in row]))  # scene table: loadConfigData -> initMenu
    put(43, save_layout())                                      # save layout: initSaveLayout, readFlag
    put(T_MENU, text(MENU_TEXT))            # title + main menu text: layoutMenu loadText (scenes 1, 2)
    put(T_HELP, text(HELP_TEXT))            # help pages: scene 3
    put(T_SLOTS, text(SLOTS_TEXT))          # save slot labels: scene 4 paintState
    put(T_DELETE, text(DELETE_TEXT))        # delete prompt: scene 5
    put(T_CREDITS, text(CREDITS_TEXT))      # credits: scene 6 initStateView/paintState
    put(T_EXIT, text(EXIT_TEXT))            # exit prompt: scene 7
    put(T_LOADING, text(LOADING_TEXT))      # loading line: scene 8
    put(T_SOUND, text(SOUND_TEXT))          # sound prompt: scene 9
    put(T_OPTIONS, text(OPTIONS_TEXT))      # options row: scene 10 paintState
    put_image(48, font48())                 # font: initText -> drawChars/drawNumber
    put_image(50, frame50())                # bar corner/tile and cursor arrow: layoutMenu, drawBottomBar
    put_image(47, label_box(96, 14, 'CHAIN GAME', 4, 1))   # title logo: initStateView scene 1
    put_image(85, digits85())               # HUD digits: buildSpriteTables imageBanks[7]
    put_image(IMG_SPLASH, label_box(120, 60, 'SPLASH SCREEN', 12, 5))  # splash image: scene 0 cfg[3]
    put_image(IMG_TITLE, label_box(128, 103, 'TITLE PICTURE', 14, 3))   # title image: scene 1 cfg[3]
    put_image(IMG_TILES_A, tileset(12))  # tileset of map 192 (main menu panel)
    put_image(IMG_TILES_B, tileset(15))  # tileset of map 193 (exit panel)
    put_image(IMG_TILES_C, tileset(14))  # tileset of map 194 (save slots panel)
    put(360, map_file(10, 6))               # map of level 192: 10x6 tiles behind the menu list
    put(361, map_file(10, 4))               # map of level 193: 10x4 tiles behind the exit prompt
    put(362, map_file(10, 3))               # map of level 194: one 12 px row a save slot
    put(363, palette())                     # palette of level 192 (loadPalette -> loadImageSet)
    put(364, palette())                     # palette of level 193
    put(365, palette())                     # palette of level 194
    put(192, scene_level(360, IMG_TILES_A, 363))  # level 192: main menu background (initStateView 2)
    put(193, scene_level(361, IMG_TILES_B, 364))  # level 193: exit prompt background (state 7)
    put(194, scene_level(362, IMG_TILES_C, 365))  # level 194: save slots background (state 4)
    for n in range(16):                     # tunes /m0../m15: scenes 0-3, jingles 10, 13, level 11
        MUSIC[n] = midi((60 + n, 64 + n, 67 + n))
