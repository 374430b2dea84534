# SPRITES part: every sprite the game draws (sprite rows, regions, animations, placeholder images)
# and the enemy type tables. Formats: Sprite.java (animations), GameCore.buildSpriteTables /
# placeRecord (rows), Enemy.java and GrapplePlayer.java (which animations and boxes are used).
from resgen.lib import *

# ---------------------------------------------------------------- animation data (Sprite.java)
# An animation: header [flags (0x80 loop, 0x20 box A, 0x10 box B), frame count, box offset in
# 4-byte units past the frame table], frame table (one byte a frame, 4-byte units past the table),
# frame records [flags, x, y, region] + [dur, evt, dx, dy] if flag 4 + [x, y, w, h] box if flag 8,
# then box A and box B. Animation n starts at byte 4n of the file.


def fr(region, x, y, dur=None, evt=0, box=None, mirror=0):
    """One frame: region index, draw offset; dur adds a timing block (evt = tick that fires an
    event, read by Sprite.isLastTick); box = frame box (quad[4..7])."""
    return (region, x, y, dur, evt, box, mirror)


def anim(frames, loop=False, box_a=None, box_b=None):
    recs, table = b'', []
    for region, x, y, dur, evt, box, mirror in frames:
        table.append(len(recs) // 4)
        flags = mirror | (4 if dur is not None else 0) | (8 if box else 0)
        recs += bytes([flags, x & 255, y & 255, region])
        if dur is not None:
            recs += bytes([dur, evt, 0, 0])
        if box:
            recs += bytes(v & 255 for v in box)
    head = bytes([(0x80 if loop else 0) | (0x20 if box_a else 0) | (0x10 if box_b else 0),
                  len(frames), len(recs) // 4])
    tail = b''.join(bytes(v & 255 for v in b) for b in (box_a, box_b) if b)
    return head + bytes(table) + recs + tail


def anim_file(fixed, free):
    """Lays animations out so animation id n starts at byte 4n. fixed: {id: data} (ids the code
    names); free: [(name, data)] get the first free ids. Returns (bytes, {name or id: id})."""
    used, out, ids = set(), bytearray(), {}

    def fits(i, n):
        return i <= 254 and not any(b in used for b in range(4 * i, 4 * i + n))

    def place(i, data):
        assert fits(i, len(data)), 'animation %d overlaps' % i
        used.update(range(4 * i, 4 * i + len(data)))
        if len(out) < 4 * i + len(data):
            out.extend(bytes(4 * i + len(data) - len(out)))
        out[4 * i:4 * i + len(data)] = data
        ids[i] = i
    for i, data in sorted(fixed.items()):
        place(i, data)
    for name, data in free:
        i = 0
        while not fits(i, len(data)):
            i += 1
        place(i, data)
        ids[name] = i
    return bytes(out), ids


def regions(boxes):
    """loadChunk region table: 4 bytes a region (x, y, w, h), each halved (so all even)."""
    out = b''
    for b in boxes:
        assert all(v % 2 == 0 and 0 <= v <= 510 for v in b), b
        out += bytes(v // 2 for v in b)
    return chunk7(out)


# ---------------------------------------------------------------- the rows
HERO_BOX = (-5, -8, 10, 8)        # hero body box A: walls, touches, hits taken (quad[0..3])


def hero_row():
    """Row 0, the hero (GrapplePlayer): one 12x18 region."""
    stand = fr(0, -6, -17)
    return anim_file({}, [
        ('idle', anim([stand], loop=True, box_a=HERO_BOX)),
        ('walk', anim([stand, fr(0, -6, -18)], loop=True, box_a=HERO_BOX)),
        ('stop', anim([fr(0, -6, -17, dur=2)], box_a=HERO_BOX)),
        # charge: frame 1 fires the chain on its first tick (evt 1, Sprite.isLastTick)
        ('charge', anim([fr(0, -6, -17, dur=2), fr(0, -5, -17, dur=2, evt=1)], box_a=HERO_BOX)),
        ('dying', anim([fr(0, -6, -17, dur=3), fr(0, -6, -15, dur=3)], box_a=HERO_BOX)),
    ])


def hud_row():
    """Row 1 (GameCore.iconSprite, effects of actions 6, 9, 12): HUD anim 0 frames 0-4, level-up 7."""
    data, ids = anim_file({
        0: anim([fr(0, 0, 0), fr(1, 0, 0), fr(2, 0, 1), fr(2, 0, 1), fr(2, 0, 1)]),   # HUD
        7: anim([fr(3, -8, -24, dur=3), fr(3, -8, -28, dur=3)]),                           # level up
        16: anim([fr(4, -5, -10, box=(-5, -10, 10, 10))], loop=True),   # pick-up heal (345[16]); box: touch
        20: anim([fr(4, -5, -10, box=(-5, -10, 10, 10))], loop=True),   # pick-up life (345[17])
        24: anim([fr(4, -5, -10, box=(-5, -10, 10, 10))], loop=True),   # pick-up gold (345[18])
        28: anim([fr(5, -6, -12)], loop=True),                          # action 12 effect (351 at 168)
    }, [])
    return data, ids


def chain_row(extra):
    """Rows 2 and 4 (hero chains; row 2 also holds effects 11, 15, 19, 23)."""
    icons = anim([fr(1, 0, 0), fr(1, 0, 0), fr(1, 0, 0), fr(1, 0, 0)])      # anim 0: weapon modes 0-3 (HUD)
    tip = (-50, -18, 58, 20)    # frame box: the whole chain hits (GrapplePlayer.update, mode 1)
    chain = anim([fr(0, -50, -12, dur=1, evt=1, box=tip), fr(0, -44, -12, dur=1, evt=1, box=tip),
                  fr(0, -50, -12, dur=1, evt=1, box=tip)])
    fixed = {0: icons, CHAIN: chain}
    fixed.update(extra)
    return anim_file(fixed, [])


CHAIN = 32      # the chain animation id, the same in rows 2 and 4


EFFECTS = {
    11: anim([fr(2, -4, -4), fr(2, -4, -6)]),                 # hit spark (action 4)
    15: anim([fr(3, -6, -12), fr(3, -6, -10)]),               # death puff (action 7)
    19: anim([fr(4, -8, -8, box=(-8, -8, 16, 16))]),          # action 13 blast (hits actors)
    23: anim([fr(2, -4, -4), fr(2, -4, -4)]),                 # item drop arc (drawSprite)
}


def enemy_row(attack):
    """Rows 6 and 7: enemy types 1 and 2; one 14x16 region. Box A is the body the chain hits."""
    body = (-6, -14, 12, 14)
    f = fr(0, -7, -15)
    return anim_file({}, [
        ('idle', anim([f], loop=True, box_a=body)),
        ('walk', anim([f, fr(0, -7, -16)], loop=True, box_a=body)),
        ('hurt', anim([fr(0, -6, -15)], loop=True, box_a=body)),
        ('attack', anim(attack, box_a=body)),
    ])


# melee: frame 1 carries the attack box that hurts the hero (renderFlags 2 + frame flag 8)
MELEE = [fr(0, -7, -15, dur=2), fr(0, -6, -15, dur=3, box=(-14, -18, 28, 20)), fr(0, -7, -15, dur=2)]
# shot: frame 1 fires the projectile on its first tick (evt 1, Enemy.update case 5)
SHOOT = [fr(0, -7, -15, dur=3), fr(0, -7, -16, dur=3, evt=1)]

# ---------------------------------------------------------------- rows of table 351

def make():
    hero, hid = hero_row()
    hud, uid = hud_row()
    chain_a, _ = chain_row(EFFECTS)
    chain_b, _ = chain_row({150: anim([fr(0, -50, -12)], loop=True)})   # 150: chain pose (GameCore restore)
    fx, _ = anim_file({0: anim([fr(0, -4, -4), fr(0, -4, -6)])}, [])         # row 3 anim 0: debris (actions 8, 15)
    shots, sid = anim_file({236: anim([fr(1, -2, -2)])},                      # 236: trail (action 14)
                           [('shot', anim([fr(0, -3, -3, box=(-3, -3, 6, 6))], loop=True))])
    melee, mid = enemy_row(MELEE)
    shooter, tid = enemy_row(SHOOT)
    # the boss's one animation (idle slot 170): it does not loop, so it finishes after 36 ticks
    # (Sprite sets drawFlags bit 1), which ends the cut-scene (Enemy.update, gameMode 9 -> 4)
    boss, _ = anim_file({0: anim([fr(0, -7, -15, dur=12), fr(0, -7, -17, dur=12), fr(0, -7, -15, dur=12)])}, [])
    obj, _ = anim_file({0: anim([fr(0, -6, -12, box=(-6, -12, 12, 12))], loop=True, box_a=(-6, -12, 12, 12)),
                        4: anim([fr(0, -6, -12)], loop=True)}, [])

    rows = [  # (image id, w, h, colour, regions, region id, animation id, animation data)
        (140, 12, 18, 4, [(0, 0, 12, 18)], 450, 451, hero),                        # 0 hero
        (141, 144, 18, 12, [(0, 0, 44, 14), (44, 0, 54, 18), (98, 0, 8, 8), (106, 0, 16, 16),
                            (122, 0, 10, 10), (132, 0, 12, 12)], 452, 453, hud),    # 1 HUD, pick-ups
        (142, 102, 16, 9, [(0, 0, 56, 6), (56, 0, 10, 10), (66, 0, 8, 8), (74, 0, 12, 12),
                           (86, 0, 16, 16)], 454, 455, chain_a),                   # 2 chain, effects
        (143, 8, 8, 6, [(0, 0, 8, 8)], 456, 457, fx),                              # 3 debris
        (144, 102, 16, 3, [(0, 0, 56, 6), (56, 0, 10, 10)], 458, 459, chain_b),    # 4 chain (other modes)
        (145, 10, 6, 5, [(0, 0, 6, 6), (6, 0, 4, 4)], 460, 461, shots),            # 5 projectiles
        (146, 14, 16, 2, [(0, 0, 14, 16)], 462, 463, melee),                       # 6 enemy type 1
        (147, 14, 16, 8, [(0, 0, 14, 16)], 464, 465, shooter),                     # 7 enemy type 2
        (148, 12, 12, 7, [(0, 0, 12, 12)], 466, 467, obj),                         # 8 objects (for items)
        (149, 14, 16, 10, [(0, 0, 14, 16)], 468, 469, boss),                       # 9 the boss (type 18)
    ]
    table = []
    for img, w, h, col, regs, rid, aid, adata in rows:
        put_image(img, png(w, h, col, 1))   # sprite sheet, loadImages(row[0]) in buildSpriteTables/placeRecord
        put(rid, regions(regs))             # region table, loadChunk(row[1]) (Sprite.regions)
        put(aid, adata)                     # animations, loadRaw(row[2]) (Sprite.frameData)
        table += [img, rid, aid, 0]
    while len(table) < 42 * 4:              # rows 10-41 unused: same as row 8
        table += table[8 * 4:9 * 4]
    table += [28] * 8                       # [168 + k]: animation (row 1) of the action-12 effect, GrapplePlayer.activateObject
    put(351, table_shorts(table))           # sprite rows, GameCore.loadTables -> spriteResources

    put_image(86, png(12, 6, 0))            # hero shadow / marker, imageBanks[6] (GrapplePlayer.paint, Enemy.paint)

    # 355: 4-byte slots (one byte per direction up, right, down, left), GameCore.directionAnims
    t = [hid['idle']] * 1024
    def slot(n, v):
        t[4 * n:4 * n + 4] = v if isinstance(v, list) else [v] * 4
    slot(0, [0, 0, 0, 2])                   # flip per direction (hero, projectiles, enemies' byte 12)
    slot(3, hid['idle'])                    # hero idle
    slot(4, hid['walk'])                    # hero walk (moveBy)
    for n in range(5, 18):
        slot(n, hid['charge'])              # hero charge, slot 5 + chargeLevel
    slot(18, hid['stop'])                   # hero stops walking
    for n in range(19, 64):
        slot(n, CHAIN)             # chain animation (rows 2/4), slot 19 + mode + 5 * level
    for n in range(129, 134):
        slot(n, sid['shot'])                # projectile (row 5), slot 129 + bullet kind (Enemy.setAction 10/11)
    slot(144, hid['stop'])                  # hero special entry (status 0x10000)
    for base, ids, attack in ((150, mid, 3), (160, tid, 4)):
        slot(base, ids['idle'])             # enemy slots: +0 idle, +1 walk, +2 hurt, +3 melee, +4 shoot
        slot(base + 1, ids['walk'])
        slot(base + 2, ids['hurt'])
        slot(base + 3, ids['attack'] if attack == 3 else 255)
        slot(base + 4, ids['attack'] if attack == 4 else 255)
    slot(170, 0)                            # boss (type 18): idle, animation 0 of row 9
    slot(171, 0)
    slot(172, 0)
    slot(173, 255)
    slot(174, 255)
    for n in range(195, 198):
        slot(n, hid['charge'])              # hero charge against a blocker
    slot(236, hid['dying'])                 # hero dying
    put(355, table_bytes(t))                # animation/flip table, GameCore.directionAnims

    # 347: enemy types, 16 bytes: [0] sprite row, [1] 355 slot, [2] detect px, [3] attack px,
    # [4] speed px, [5] element mask, [6] strength (health = 2x), [7] cooldown x16 frames,
    # [8-10] bullet kind/speed px/damage (-1: none), [11] renderFlags (2 hurts on touch, 8 hit by
    # chain), [12] flip slot, [13] follow-up type (-1), [14-15] muzzle x, y.
    # Element mask 2: weak to the chain's mode 1 (GrapplePlayer.collideWithObjects passes the mode
    # as element and 1 as magic), so GameCore.calcDamage scales its damage with saveState[16].
    melee_t = [6, 150, 60, 18, 1, 2, 3, 2, 255, 0, 0, 0x0A, 0, 255, 0, 0]
    shooter_t = [7, 160, 80, 70, 1, 2, 2, 3, 0, 3, 1, 0x0A, 0, 255, 6, 3]   # muzzle y 3: the shot flies at the hero's body height
    types = [melee_t] * 64
    types[2] = shooter_t
    types[3] = [6, 150, 0, 0, 0, 2, 1, 2, 255, 0, 0, 0x08, 0, 255, 0, 0]    # area guardian: still, never attacks, 2 HP, hit by the chain
    types[18] = [9, 170, 0, 0, 0, 0, 1, 2, 255, 0, 0, 0, 0, 255, 0, 0]      # boss of the cut-scene (row 9): stands still
    put(347, table_bytes(sum(types, [])))   # enemy types (Enemy.loadState etc.); unused types copy type 1

    # 348: 4 ints a type: [0] palette id (-1 none), [1] defence (divisor, >= 1), [2] attack,
    # [3] typeFlags (4 walks the grid, 8 knocked back, 64 shoots, 512 melee, 0x80000 aims at hero).
    melee_i = [-1, 1, 13, 4 | 8 | 512]
    shooter_i = [-1, 1, 13, 4 | 8 | 64 | 0x80000]
    ints = [melee_i] * 64
    ints[2] = shooter_i
    ints[3] = [-1, 1, 13, 2]               # guardian: typeFlags 2, its death clears the area (Enemy case 21 -> applyStatus)
    ints[18] = [-1, 1, 13, 0]              # boss
    put(348, table_ints(sum(ints, [])))     # enemy types, GameCore.unitInfo

    # progress triples (kind, id, delta), applyEffectBonus: a kill of the guardian (kind 1, type 3)
    # sets the area-cleared flag 0x200000, which opens the locked door of 201
    put(349, table_shorts([1, 3, 0] + [-1, -1, 0] * 30))
    put(350, table_shorts([-1] * 38 * 3))      # remap rows of 38 (kind, id, values): none, findEntryValue

    # 356: [0-15] direction preference rows (Enemy.chooseDirection), [16-39] shot vectors
    # (x, y) x3 for aims up 16, right 22, down 28, left 34 (Enemy.fireProjectile).
    prefs = [0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2]
    vecs = [0, -1, -1, -1, 1, -1,  1, 0, 1, -1, 1, 1,  0, 1, -1, 1, 1, 1,  -1, 0, -1, -1, -1, 1]
    put(356, table_bytes(prefs + vecs))
