from resgen.lib import *
# LEVELS part: the two playable levels (200 new game, 201 second area), their maps, tilesets and
# palette, the pick-up tables (345, 353, 354), the event/shop table 346, the names text 230 and
# the event texts 228..299. Read by GameCore loadNextLayer/loadLayer/readSegments, buildCellFlags,
# scanRecords/placeRecord, triggerAction/startLevel/runStepEvents/executeCommand, updateDialog
# (dialogs) and GrapplePlayer placeOnMap/useItem.
import struct, zlib

# ---------------------------------------------------------------------------------------------
# Tileset: a 96x96 sheet of 64 tiles of 12x12 (8 a row; tile t is 1-based, drawTile). The code
# itself draws tile 38 (broken wall, chain), 32 (broken wall of type 19/26) and 63 (marked cell).
FLOOR, WALL, DOOR, SAVE, TALK, SHOP, SPRING, BLOCK, VOID = 1, 2, 3, 4, 5, 6, 7, 8, 9
TILES = {FLOOR: (14, 3), WALL: (10, 0), DOOR: (5, 10), SAVE: (4, 1), TALK: (8, 1), SHOP: (7, 0),
         SPRING: (9, 1), BLOCK: (6, 1), VOID: (0, 0), 32: (13, 6), 38: (15, 14), 63: (2, 1)}  # tile: (fill, border)


def tileset_png():
    """16-colour PNG (IHDR, PLTE of 48 bytes at offset 33, IDAT), so loadImageSet can recolour it."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    w = h = 96
    raw = b''
    for y in range(h):
        px = []
        for x in range(w):
            t = (y // 12) * 8 + x // 12 + 1
            fill, border = TILES.get(t, TILES[FLOOR])
            edge = x % 12 in (0, 11) or y % 12 in (0, 11)
            px.append(border if edge else fill)
        raw += b'\0' + bytes((px[i] << 4) | px[i + 1] for i in range(0, w, 2))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in PALETTE)) + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


# ---------------------------------------------------------------------------------------------
# Map file (loadLayer): width, height, 1 (attribute bits follow each tile), 6 bits a tile, flags 0
# (2 attribute bits, sizes in pixels), tile 12x12; from byte 7 one byte a cell: tile << 2 | attr
# (attr = draw transform only; movement is blocked by the level records, not by the tiles).
# special: {(column, room row): tile}.
# The room (20 x 16 cells, walls around) sits below TOP rows of void: a dying enemy throws its drop
# up to 72 px high, and GameCore.drawTextQueue reads a negative y back as 65536 - y (the drop
# is lost), so nothing that can die stays within 72 px of the map top.
W, ROOM_H, TOP = 20, 16, 6
H = TOP + ROOM_H       # 240 x 264 pixels
OY = TOP * 12          # room y offset in pixels


def map_file(special):
    cells = []
    for r in range(H):
        for c in range(W):
            rr = r - TOP
            t = VOID if rr < 0 else WALL if rr in (0, ROOM_H - 1) or c in (0, W - 1) else FLOOR
            cells.append(special.get((c, rr), t))
    return bytes([W, H, 1, 6, 0, 12, 12]) + bytes(t << 2 for t in cells)


# ---------------------------------------------------------------------------------------------
# Level file (loadNextLayer/readSegments), big-endian: u16 flags (1: u16 start event follows,
# action 228 + value; 2: u8 music index follows), u8 layer count 1; the layer: u16 flags (1: u16
# palette id after the tileset), u16 map id, u8 tileset image id; then u8 record count and 8-byte
# records: u16 word, u16 x/2, u16 y/2, u8 w/2, u8 h/2 (pixel rects, all even).
def rec(word, x1, y1, x2, y2):
    """Rect in room pixels (y from the room's top wall); stored at y + OY."""
    return be16(word) + be16(x1 // 2) + be16((y1 + OY) // 2) + bytes([(x2 - x1) // 2, (y2 - y1) // 2])


AREA = 0x0000          # walkable cells + sprite zone (buildCellFlags pass 0, updateVisibleSprites)
EXIT = 0x4000          # exit to level (id & 0x7FF); with 0x1000 only an arrival point (placeOnMap)
ZONE = 0x6000          # id 2 save zone, id 1 heal spring (checkRuleAreas)
ACTOR = 0x8000         # (type << 5) | record no.; type 29 = hero start
TALK_Z = 0xA000        # event 228 + id, on FIRE (handleGameKey)
ITEM = 0xC000          # (item type << 6) | record no.; with 0x1000 a breakable cell of that type


def actor(t, n):
    return ACTOR | (t << 5) | n


def item(t, n):
    return ITEM | (t << 6) | n


HERO_START = actor(29, 0)
GUARD, BOSS = 3, 18                              # enemy types: area guardian (348 typeFlags bit 2), boss (sprites)
ITEM_LIFE, ITEM_WEAPON, ITEM_HUD = 5, 7, 12      # GrapplePlayer.useItem: 5 lives, 7 saveState[16], 12 HUD slot 0
ITEM_CRATE = 14                                   # a solid object (renderFlags 1, moveBy)
EV_INTRO, EV_ELDER, EV_SIGN, EV_SHOP, EV_MENU = 228, 229, 231, 238, 244
EV_TIMEUP, EV_TIMEUP203, EV_DEATH, EV_UPGRADE = 245, 265, 289, 290


def level(start_event, map_id, tileset, palette_id, records):
    flags = 2 | (1 if start_event is not None else 0)
    out = be16(flags) + bytes([1])
    if start_event is not None:
        out += be16(start_event - 228)
    out += bytes([11])                                    # music index 11 (level tune)
    out += be16(1 if palette_id is not None else 0) + be16(map_id) + bytes([tileset])
    if palette_id is not None:
        out += be16(palette_id)
    return out + bytes([len(records)]) + b''.join(records)


LEVEL_200 = [  # start room; door east to 201
    rec(AREA, 12, 12, 228, 180),                 # walkable inside the walls, one sprite zone
    rec(HERO_START, 48, 84, 60, 96),             # hero start (new game, reload)
    rec(EXIT | 201, 226, 84, 240, 108),          # door east -> level 201
    rec(EXIT | 0x1000 | 201, 198, 90, 210, 102), # arrival point when coming back from 201 (after the hero start)
    rec(actor(1, 0), 144, 60, 156, 72),          # enemy type 1 (fights up close), kill bit 0
    rec(actor(2, 1), 144, 168, 156, 180),        # enemy type 2 (shoots), kill bit 1: over 80 px below the way east
    rec(item(ITEM_LIFE, 0), 180, 36, 192, 48),   # pick-up: extra life
    rec(item(ITEM_WEAPON, 1), 180, 144, 192, 156),  # pick-up: weapon-mode level (chain mode 1)
    rec(item(ITEM_HUD, 2), 108, 144, 120, 156),  # pick-up: HUD item (slot 0)
    rec(item(ITEM_CRATE, 3), 204, 144, 216, 156),  # solid crate right of the weapon pick-up: blocks the hero
    rec(TALK_Z | (EV_ELDER - 228), 96, 12, 132, 48),   # talk to the elder -> event 229
    rec(TALK_Z | (EV_SHOP - 228), 12, 132, 48, 168),   # shop counter -> event 238
    rec(ZONE | 2, 24, 24, 36, 36),               # save zone
]
MAP_200 = {(19, 7): DOOR, (19, 8): DOOR, (2, 2): SAVE, (9, 2): TALK, (2, 12): SHOP}

LEVEL_201 = [  # second room; door west back to 200
    rec(AREA, 12, 12, 228, 180),                 # walkable inside the walls, one sprite zone
    rec(HERO_START, 102, 90, 114, 102),          # hero start (reload of a save made here)
    rec(EXIT | 200, 0, 84, 14, 108),             # door west -> level 200
    rec(EXIT | 0x1000 | 200, 30, 90, 42, 102),   # arrival point when coming from 200
    rec(actor(1, 0), 168, 48, 180, 60),          # enemy type 1, kill bit 0 of this level
    rec(item(1, 0) | 0x1000, 120, 48, 132, 60),  # breakable cell (type 1): the chain breaks it, drops a pick-up
    rec(TALK_Z | (EV_SIGN - 228), 96, 144, 132, 180),  # read the sign -> event 231
    rec(ZONE | 1, 192, 144, 204, 156),           # heal spring: spawns heal pick-ups while standing in it
    rec(ZONE | 2, 24, 24, 36, 36),               # save zone
    rec(EXIT | 0x800 | 204, 226, 84, 240, 108),  # door east -> level 204, locked until the area is cleared
    rec(actor(GUARD, 1), 174, 120, 186, 132),    # the area's guardian (kill bit 33): its death clears the area
]
MAP_201 = {(0, 7): DOOR, (0, 8): DOOR, (2, 2): SAVE, (9, 13): TALK, (10, 4): BLOCK, (16, 12): SPRING,
           (19, 7): DOOR, (19, 8): DOOR}

# Level 204: the cut-scene level (updateGameMode: gameMode 9, HUD hidden, hero frozen). The boss
# (enemy type 18) plays its closing animation; when it finishes, Enemy.update sets gameMode 4
# (credits, then the main menu). Reached through the locked door of 201.
LEVEL_204 = [
    rec(AREA, 12, 12, 228, 180),                 # walkable inside the walls, one sprite zone
    rec(HERO_START, 48, 84, 60, 96),             # hero start (no door here matches 201)
    rec(actor(BOSS, 0), 150, 84, 162, 96),       # the boss (kill bit 40)
]

# ---------------------------------------------------------------------------------------------
# Texts (raw Latin-1). Dialog pages hold 3 lines; '@x' at the start of a page names the speaker
# (line x - 'a' of text 230). '@z' headers (updateDialog/drawLines): "@z" + colA colB intro panes,
# then one letter unused and one letter per pane (its line count); line 1/2 = left/right answer,
# lines 3.. = colA success lines, colB refusal lines, intro lines, one line per pane. Only the
# first '~' run of a text is filled (fillPlaceholder, runStepEvents: the row's price).
NAMES = ['Hero', 'Elder', 'Merchant', 'Sign', 'Guard', 'Voice', 'Voice', 'Voice', 'Voice', 'Voice',
         'Voice', 'Item', 'Notice']   # speakers 0..12 (11 and 12 play jingles 10 and 13)
EVENTS = {
    EV_INTRO: ['@aWhere am I? A door leads east.', 'Hold FIRE to charge the chain.'],
    EV_ELDER: ['@bEnemies roam this room.', 'Stand on the blue tile to save.', 'The merchant sells chain power.',
               'A guarded door opens once its guard falls.'],   # 4 lines: two pages
    EV_SIGN: ['@dThe door west leads back.', 'The spring heals you.'],
    EV_SHOP: ['@zbbbbab', 'Buy', 'Leave', 'Your chain is stronger now.', 'No deal: too little gold, or maxed.',
              '@cChain power for ~~~~~ gold.', 'Will you buy it?'],
    EV_MENU: ['@zbbbcabb', 'Yes', 'No', 'Done.', 'Done.', 'Game menu.', 'Quit to the title?', 'Save the game?'],
    EV_TIMEUP: ['Time is up.'],
    EV_TIMEUP203: ['Time is up.'],
    EV_DEATH: ['You have fallen.', 'Back to the last save.'],
    EV_UPGRADE: ['@lYou found a chain upgrade.'],
}

# 346: 16-byte rows for events 238..259 (triggerAction, runStepEvents, executeCommand): [0] type
# (0 menu: animTick 0 quit, 1 save+quit, 3 save; 1 buy; 4 threshold; 2 = inert), [1] paid from
# (20 = gold), [2] raised stat (saveState index), [3] -1 = add 1, [4] max of the stat, [5] price,
# [6] animTick needed, [7] price multiplier index (-1 none), [8+2k]/[9+2k] animTick added by
# answer left/right of pane k+1.
INERT = [2, 0, 0, -1, 0, 0, 99, -1] + [0] * 8
ROWS = {
    EV_SHOP: [1, 20, 16, -1, 3, 30, 1, -1, 1, 0, 0, 0, 0, 0, 0, 0],   # 30 gold -> chain mode 1 level +1 (max 3)
    EV_MENU: [0, 0, 0, -1, 0, 0, 99, -1, 0, 2, 1, 0, 0, 0, 0, 0],     # quit? yes 0 / no 2; save? yes +1 / no 0
}

# 345: [0..15] drop kinds picked at random (-1 none, 0 heal, 1 life, 2 gold: Enemy setAction 6,
# GrapplePlayer.useItem), [16..18] their animations in sprite row 1, [19] gold per coin, [20]
# special event id (0 = none; startLevel).
DROPS = [2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, -1, -1, -1, -1, -1]

# 353: 5 bytes an item type (placeRecord, Enemy.loadState/chooseNextAction, activateObject): [0]
# sprite row (8 = objects row of table 351), [1] animation (-1 none), [2] renderFlags (4 = picked
# up on touch), [3] HUD bit for activateObject, [4] switched frame (-1 none).
PICKUP = [8, 0, 4, 0, 255]
UNUSED = [8, 255, 0, 0, 255]
SOLID = [8, 0, 1, 0, 255]   # renderFlags 1: GrapplePlayer.moveBy refuses a move into its box


def make():
    put_image(87, tileset_png())               # tileset of level 200 (loadNextLayer -> loadImages)
    put_image(88, tileset_png())               # tileset of level 201 (recoloured by palette 400)
    put(400, palette([c if i not in (10, 14) else {10: (60, 60, 100), 14: (150, 130, 90)}[i]
                      for i, c in enumerate(PALETTE)]))   # palette of level 201 (loadPalette -> loadImageSet)
    put(401, map_file(MAP_200))                # map of level 200 (loadLayer)
    put(402, map_file(MAP_201))                # map of level 201 (loadLayer)
    put(403, map_file({}))                     # map of level 204 (loadLayer)
    put(200, level(EV_INTRO, 401, 87, None, LEVEL_200))   # level 200: new game start (saveState[27])
    put(201, level(None, 402, 88, 400, LEVEL_201))        # level 201: second area (door of 200)
    put(204, level(None, 403, 87, None, LEVEL_204))       # level 204: cut-scene, the boss (locked door of 201)
    put(230, text(NAMES))                      # speaker names: loadTables -> paintMessageBar
    for ev, lines in sorted(EVENTS.items()):
        put(ev, text(lines))                   # event/dialog text: startLevel -> openDialog -> updateDialog loadText
    put(346, table_bytes(sum((ROWS.get(238 + k, INERT) for k in range(22)), [])))  # event rows: loadTables -> actionTable
    put(345, table_bytes(DROPS + [16, 20, 24, 10, 0] + [0] * 11))  # drops etc.: loadTables -> eventData
    items = [UNUSED] * 32
    for t in (5, 6, 7, 8, 11, 12, 13):
        items[t] = PICKUP
    items[ITEM_CRATE] = SOLID
    put(353, table_bytes(sum(items, [])))      # item types: loadTables -> itemData
    type_flags = [0] * 32
    type_flags[ITEM_CRATE] = 0x10000000         # blocks without knocking the hero back (moveBy)
    put(354, table_ints(sum(([-1, f] for f in type_flags), [])))  # item types [palette -1, typeFlags]: loadTables -> itemInfo
