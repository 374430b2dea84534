/*
 * Runs the player sprite: walking with tile and actor collision, a charge attack that throws two
 * chain sprites, touching enemies and pickups, and health, lives and experience kept in
 * GameCore.saveState. Each frame update() reads GameCore.heldKeys and takes one of two paths: it
 * walks through moveBy and then checkRuleAreas, or it runs updateState to charge and launch the
 * chains. It then hit-tests the chains through collideWithObjects and calls checkTouch. The
 * inherited status word is a bit field that update, updateState, collideWithObjects, takeDamage
 * and paint all read and change. Positions are fixed point with 8 fractional bits, which
 * placeOnMap sets up, and applyImages must run before the chains are drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GrapplePlayer extends Sprite {
  /**
   * Counted down by each successful moveBy. At zero the state becomes 2 and the step grows from 3
   * px to 4 px. It is reset to 6 when the idle animation changes or the player respawns.
   */
  public int stepsLeft;

  /**
   * Index into the charge frame table. updateState steps it towards stamina / 5 and clamps it to
   * 12, or to 2 when something blocks the attack.
   */
  public int chargeLevel;

  /**
   * Equal to level + 1 after updateStats. Every health write in this class clamps to it.
   */
  public int maxHealth;

  /**
   * Both are rebuilt by updateStats from the level and two bonus bytes. attackPower feeds
   * calcDamage, and defense is passed to attackDamage when an enemy touches the player.
   */
  public int attackPower;
  public int defense;


  /**
   * Raised by 15 when status bit 8192 is seen and stamina is under 100, so it can reach 114.
   * update takes 3 from it per frame, and updateState takes 1 more while it is at least 15.
   * Because of the 3 per frame, a value of 1 or 2 drops below zero.
   */
  public int stamina;

  /**
   * Knockback velocity in fixed point. takeDamage sets it to 1536 (6 px per frame) and moveBy adds
   * it while status bit 0x80 is set.
   */
  public int velocityX;

  public int velocityY;

  /**
   * Frames left with status bit 4 set after a landed hit. While bit 4 is set, moveBy does not
   * change the walk animation.
   */
  public int cooldown;

  /**
   * Last horizontal direction: 1 for right, 3 for left. Only the left and right keys change it,
   * and up and down moves reuse it as their direction.
   */
  public int facing;

  /**
   * Anchor of the attack at the last tick of the charge animation. The chain hitboxes in update
   * are built from this point, not from the current position.
   */
  public int lastX;
  public int lastY;

  /**
   * Screen position, in fixed point, captured together with lastX and lastY. drawSegment and paint
   * draw the chains from it.
   */
  public int lastScreenX;
  public int lastScreenY;

  /**
   * Holds one bit per direction, 1 << dir. Bit 8 (left) chooses the side of the camera lead, and a
   * newly set left or right bit restarts cameraSpeed.
   */
  public int directionFlags = 0;

  /**
   * Horizontal camera lead in fixed point, kept within -6144 to 6144 (24 px). It is negative when
   * facing left.
   */
  public int cameraOffset = 0;

  /**
   * Easing speed for cameraOffset. It drops by 256 per updateCamera call and never falls below
   * 256.
   */
  public int cameraSpeed = 0;

  /**
   * The two chain sprites share one image bank. updateState alternates between them, or throws
   * both at full charge, and status bits 0x200 (A) and 0x8000 (B) mark them as active.
   */
  public Sprite chainA = new Sprite();
  public Sprite chainB = new Sprite();

  /**
   * Starts with heading 1, which is right.
   */
  public GrapplePlayer() {
    heading = 1;
  }

  /**
   * saved holds world X and Y at indices 0 and 1, and with null the current position is kept.
   * Assigning status = 1 clears every other status bit and leaves only bit 1 set, which paint
   * checks before drawing the shadow.
   */
  public final void loadState(int[] saved) {
    if (saved != null) {
      worldX = saved[0];
      worldY = saved[1];
    }
    status = 1;
    facing = 1;
  }

  /**
   * Refills for a new life: six slow steps, the visible bit, state 0 and no stamina. updateStats
   * must run before the health write so that the write uses the maxHealth of the current level.
   */
  public final void respawn() {
    stepsLeft = 6;
    status |= 1;
    state = 0;
    stamina = 0;
    updateStats();
    // Offset 2 of saveState holds current health as a 16-bit value.
    GameCore.writeShort(GameCore.saveState, 2, (short) maxHealth);
  }

  /**
   * Uses bank 4 when reduced is true or saveState[15] is nonzero, and bank 2 otherwise. Both chain
   * sprites get the same bank, regions and animation data.
   */
  public final void applyImages(boolean reduced) {
    int imageIndex = 4;
    int bankIndex = 4;

    if (!reduced && GameCore.saveState[15] == 0) {
      imageIndex = 2;
      bankIndex = 2;
    }

    chainA.bank = chainB.bank = GameCore.imageBanks[imageIndex];
    chainA.regions = chainB.regions = (byte[]) GameCore.spriteFrames[imageIndex];
    chainA.frameData = chainB.frameData = (byte[]) GameCore.spriteAnimations[bankIndex];
    chainA.reset(-65536);
    chainB.reset(-65536);

    // Clears the chain active (0x200 for A, 0x8000 for B) and forced-draw (0x800) bits so neither
    // chain is drawn with stale frames.
    status &= ~0x8A00;
  }

  /**
   * Does nothing once the level byte (saveState[1], unsigned) is 98 or more. Experience is stored
   * as an int at saveState offset 5.
   */
  public final void addExperience(int amount) {
    if ((GameCore.saveState[1] & 0xFF) >= 98) {
      return;
    }
    GameCore.stateFlags |= 2;

    int total = GameCore.readInt(GameCore.saveState, 5) + amount;
    GameCore.writeInt(GameCore.saveState, 5, total);
    // Each call advances at most one level, even if total passes several thresholds. The threshold
    // is level * (level + 1) * 100, so reaching level 3 makes the next one 3 * 4 * 100 = 1200.
    if (total >= GameCore.maxExp) {
      if ((GameCore.saveState[1] & 0xFF) < 255) {
        GameCore.saveState[1] = (byte) ((GameCore.saveState[1] & 0xFF) + 1);
      }
      // Copies the total to offset 9 and refills health to the new maximum. It then clears the
      // charge bits 0x20, 0x100, 0x200 and 0x400 and spawns unit kind 9 2 px (512) below the
      // player.
      GameCore.writeInt(GameCore.saveState, 9, total);
      GameCore.maxExp = (GameCore.saveState[1] & 0xFF) * ((GameCore.saveState[1] & 0xFF) + 1) * 100;
      updateStats();
      GameCore.writeShort(GameCore.saveState, 2, (short) maxHealth);
      state = 0;
      status &= ~0x720;
      GameCore.allocUnit(worldX, worldY + 512, 9, -1, 1028, 0, -1);
    }
  }

  /**
   * Derives the stats from the level byte. Example for level 5: maxHealth 6, attackPower 1 + 64/10
   * = 7 plus 4 per saveState[13], defense 1 + 49/10 = 5 plus 6 per saveState[14]. maxExp is
   * recomputed here as well.
   */
  public final void updateStats() {
    int level = GameCore.saveState[1] & 0xFF;
    maxHealth = level + 1;
    GameCore.maxExp = (GameCore.saveState[1] & 0xFF) * ((GameCore.saveState[1] & 0xFF) + 1) * 100;
    GameCore.stateFlags |= 2;
    attackPower = (1 + (level * 12 + 4) / 10) + 4 * (GameCore.saveState[13] & 0xFF);
    defense = (1 + (level * 9 + 4) / 10) + 6 * (GameCore.saveState[14] & 0xFF);
  }

  /**
   * Scans GameCore.mapEntries to pick the spawn point, then sets up camera, step sizes and screen
   * position. Each entry is five shorts: a header, then x1, y1, x2, y2 of a rectangle in pixels.
   */
  public final void placeOnMap() {
    int key;
    // saveState[0x1C] is the id of the entry to look for. -1 means none, and a key of -1 can never
    // equal the 11-bit id compared below.
    if (GameCore.saveState[0x1C] != -1) {
      key = (GameCore.saveState[0x1C]) & 0xFF;
    } else {
      key = -1;
    }
    int mode = 0;
    boolean found = false;
    int off = 0;
    int idx = 0;
    int foundIdx = -1;
    // The high half of pendingLevel is the side the player came in from: 1 top, 2 right, 3 bottom,
    // 4 left, 0 none.
    int side = GameCore.pendingLevel >> 16;
    stateTimer = 0;
    status &= ~0x4000;
    status |= 1;
    while (idx < GameCore.mapEntryCount) {
      // Header type 0x8000 with field 29 in bits 5 to 10 selects mode 3. The scan keeps going, so
      // a later match can replace it.
      if ((GameCore.mapEntries[off] & 0xE000) == 32768) {
        if (((GameCore.mapEntries[off] & 0x07E0) >> 5) == 29) {
          heading = 1;
          mode = 3;
          foundIdx = off + 1;
          found = true;
        }
      } else if ((GameCore.mapEntries[off] & 0xE000) == 16384) {
        // When a side is known, the first 0x4000 entry whose centre lies within 18 px of that map
        // edge is taken, and the scan stops.
        if (side != 0) {
          int tx = (GameCore.mapEntries[off + 1] + GameCore.mapEntries[off + 3]) >> 1;
          int ty;
          if ((ty = (GameCore.mapEntries[off + 2] + GameCore.mapEntries[off + 4]) >> 1) <= 18) {
            if (side == 1) {
              found = true;
            }
          } else if (ty >= GameCore.layerInfo[5] - 18) {
            if (side == 3) {
              found = true;
            }
          } else if (tx <= 18) {
            if (side == 4) {
              found = true;
            }
          } else if (tx >= GameCore.layerInfo[4] - 18) {
            if (side == 2) {
              found = true;
            }
          }
          if (found) {
            foundIdx = off + 1;
            break;
          }
        } else {
          int typeBits;
          // With no side, the entry whose low 11 bits equal the key is used. A later match
          // replaces an earlier one only if it has bit 0x1000, which selects mode 1, and bit 0x800
          // then sets status bit 65536.
          if (((typeBits = GameCore.mapEntries[off] & 0x1FFF) & 0x07FF) == key) {
            if ((foundIdx == -1) || (typeBits & 0x1000) != 0) {
              if ((typeBits & 0x1000) != 0) {
                mode = 1;
                if ((typeBits & 0x0800) != 0) {
                  status |= 65536;
                }
              }
              foundIdx = off + 1;
            }
            found = true;
          }
        }
      }
      off += 5;
      idx++;
    }
    if (found && foundIdx != -1) {
      short x1 = GameCore.mapEntries[foundIdx++];
      short y1 = GameCore.mapEntries[foundIdx++];
      short x2 = GameCore.mapEntries[foundIdx++];
      short y2 = GameCore.mapEntries[foundIdx];
      worldX = (x2 + x1) >> 1;
      worldY = (y2 + y1) >> 1;
      // Mode 0 compares squared distances from the rectangle centre to the midpoints of the right,
      // left, top and bottom map edges. The player is put 6 px outside the side of the rectangle
      // that faces away from the closest edge. For example, when the right edge is closest, X
      // becomes x1 - 6.
      if (mode == 0) {
        // Step out of the trigger towards the nearest map edge
        int bestDist = (GameCore.layerInfo[4] - worldX) * (GameCore.layerInfo[4] - worldX) + ((GameCore.layerInfo[5] >> 1) - worldY) * ((GameCore.layerInfo[5] >> 1) - worldY);
        int bestX = x1 - 6;
        int bestY = worldY;
        int distLeft;
        if ((distLeft = (0 - worldX) * (0 - worldX) + ((GameCore.layerInfo[5] >> 1) - worldY) * ((GameCore.layerInfo[5] >> 1) - worldY)) < bestDist) {
          bestDist = distLeft; bestX = x2 + 6; bestY = worldY;
        }
        int distTop;
        if ((distTop = ((GameCore.layerInfo[4] >> 1) - worldX) * ((GameCore.layerInfo[4] >> 1) - worldX) + (0 - worldY) * (0 - worldY)) < bestDist) {
          bestDist = distTop; bestY = y2 + 6; bestX = worldX;
        }
        int distBottom;
        if ((distBottom = ((GameCore.layerInfo[4] >> 1) - worldX) * ((GameCore.layerInfo[4] >> 1) - worldX) + (GameCore.layerInfo[5] - worldY) * (GameCore.layerInfo[5] - worldY)) < bestDist) {
          bestY = y1 - 6; bestX = worldX;
        }
        worldX = bestX;
        worldY = bestY;
      } else {
        // Modes 1 and 3 keep the position at the centre of the rectangle and play an entry
        // animation. Slot 144 is used when status bit 65536 is set, and slot 3 otherwise.
        setFlags((byte) (1 << heading), GameCore.directionAnims[0 + heading]);
        int slot;
        if ((status & 65536) != 0) {
          slot = 144;
        } else {
          slot = 3;
        }
        play(GameCore.directionAnims[slot * 4 + heading]);
      }
    } else {
      // With no matching entry, the player starts at the map centre facing right with the idle
      // animation.
      heading = 1;
      facing = 1;
      playWithFlags(GameCore.directionAnims[12 + heading], (byte) 2, GameCore.directionAnims[0 + heading]);
      worldX = GameCore.layerInfo[4] >> 1;
      worldY = GameCore.layerInfo[5] >> 1;
    }
    directionFlags |= 1 << heading;
    // Bit 8 is set for left (direction 3), so the camera then leads 24 px to the left. Otherwise
    // it leads 24 px to the right.
    if ((directionFlags & 8) != 0) {
      cameraOffset = -6144;
    } else {
      cameraOffset = 6144;
    }
    // Converts pixels to fixed point. The camera is placed 18 px (4608) above the player.
    worldX <<= 8;
    worldY <<= 8;
    GameCore.setLayerPosition(0, (worldX + cameraOffset) >> 8, (worldY - 4608) >> 8, false, true);
    // Walking starts at 3 px per frame (768). moveBy raises it to 4 px after stepsLeft moves.
    stepY = 768;
    stepX = 768;
    posX = (GameCanvas.mapOffsetX << 8) + GameCore.toLocalXFixed(0, worldX);
    posY = (GameCanvas.mapOffsetY << 8) + GameCore.toLocalYFixed(0, worldY);
    applyImages(false);
    state = 0;
  }

  /**
   * Runs one frame of the charge attack while the attack key is held or bit 32 (charging) is set.
   * It probes the attack box, updates stamina and chargeLevel, plays the charge frames, launches
   * chains on the last tick and ends the charge on release.
   */
  private void updateState() {
    byte mode = GameCore.saveState[0x0F];
    int hitX1 = worldX + (quad[8]);
    int hitY1 = worldY + (quad[9]);
    int hitX2 = worldX + (quad[10]);
    int hitY2 = worldY + (quad[11]);
    int chargeMode;
    int maxCharge;
    // Probes the attack box (quad[8..11]) in mode 3. A blocker switches to frame table base 195
    // with a cap of 2 and sets bit 0x40000, which stops chains from launching below.
    if (collideWithObjects(hitX1, hitY1, hitX2, hitY2, null, 3)) {
      chargeMode = 195;
      status |= 262144;
      maxCharge = 2;
    } else {
      status &= ~262144;
      maxCharge = 12;
      chargeMode = 5;
    }
    // Bit 8192 adds one burst of 15 stamina and is cleared, so it counts only once.
    if ((status & 8192) != 0) {
      if (stamina < 100) {
        stamina += 15;
      }
      status &= ~8192;
    }
    if (stamina >= 15) {
      stamina--;
    }
    if (Sprite.isAnimationDone(this) && (status & 0x1000) != 0) {
      // On each completed animation loop, chargeLevel steps one towards stamina/5 and never goes
      // below zero.
      if (chargeLevel < stamina / 5) {
        chargeLevel++;
      } else if (chargeLevel > stamina / 5) {
        chargeLevel--;
      }
      if (chargeLevel < 0) {
        chargeLevel = 0;
      }
    }

    // Overcharging against a blocker discards the whole charge. Otherwise chargeLevel is clamped to
    // the cap.
    if (chargeLevel > maxCharge) {
      if (chargeMode == 195) {
        chargeLevel = 0;
        stamina = 0;
      } else {
        chargeLevel = maxCharge;
      }
    }

    if (chargeLevel >= maxCharge) {
      status |= 1024;
    } else {
      status &= ~1024;
    }
    boolean released = false;
    // Frame table entry is (chargeMode + chargeLevel) * 4 + direction. Example: mode 5, charge 3,
    // direction 1 gives 33.
    int tableOff = chargeMode * 4 + chargeLevel * 4;
    int frameValue = GameCore.directionAnims[tableOff + heading] & 0xFF;
    // Bit 0x1000 means a charge is under way. Any of the arrow keys (mask 60), or running out of
    // stamina when the animation ends, releases it. Release resets state to 0 and clears bits
    // 0x20, 0x100, 0x400, 0x1000 and 0x40000.
    if ((status & 0x1000) != 0) {
      if (Sprite.isAnimationDone(this)) {
        status &= -257;
        if (stamina <= 0) {
          released = true;
        }
      }
      if ((GameCore.heldKeys & 60) != 0) {
        status &= -257;
        released = true;
      }

      if (released) {
        stamina = 0;
        chargeLevel = 0;
        state = 0;
        status &= ~0x41520;
        return;
      } else {
        if (Sprite.isAnimationDone(this)) {
          play(frameValue);
        }
      }
    }
    // The first frame of a charge sets bits 0x20 and 0x1000, clears 0x100, 0x400 and 0x20000, and
    // switches to state 3.
    if ((status & 32) == 0) {
      status |= 4128;
      status &= ~0x20500;
      state = 3;
      play(frameValue);
    }
    int frameIdx;
    int levelIdx;
    // The chain animation depends on saveState[0x0F], compared with saveState[0].
    // saveState[16..18] hold the level for modes 1 to 3, and a stored level of 0 is treated as 1.
    if (mode != GameCore.saveState[0x00]) {
      if ((levelIdx = GameCore.saveState[16 + mode - 1] - 1) < 0) {
        levelIdx = 0;
      }
      // Example: mode 2 with stored level 2 (levelIdx 1) gives 76 + 4*(2+5) + direction = 104 +
      // direction.
      frameIdx = 76 + 4 * (mode + levelIdx * 5) + heading;
    } else {
      frameIdx = 76 + heading;
    }
    // Chains launch only on the last tick of the charge animation and never while blocked. The
    // launch point is saved so that the chain does not follow the player afterwards.
    if (Sprite.isLastTick(this) && (status & 0x40000) == 0) {
      lastX = worldX;
      lastY = worldY;
      lastScreenX = (GameCanvas.mapOffsetX << 8) + GameCore.toLocalXFixed(0, worldX);
      lastScreenY = (GameCanvas.mapOffsetY << 8) + GameCore.toLocalYFixed(0, worldY);
      // Below full charge the chains alternate. Bit 0x20000 records that A went last, so B is
      // thrown next if B is not already active.
      if ((status & 1024) == 0) {
        if ((status & 0x20000) == 0 && (status & 0x200) == 0) {
          chainA.flip = GameCore.directionAnims[0 + heading];
          chainA.setAnimation(GameCore.directionAnims[frameIdx] & 0xFF);
          status |= 512;
          status |= 131072;
        } else if ((status & 32768) == 0) {
          status &= ~131072;
          chainB.flip = GameCore.directionAnims[0 + heading];
          chainB.setAnimation(GameCore.directionAnims[frameIdx] & 0xFF);
          status |= 32768;
        }
      } else {
        chainA.flip = GameCore.directionAnims[0 + heading];
        chainA.setAnimation(GameCore.directionAnims[frameIdx] & 0xFF);
        chainB.flip = GameCore.directionAnims[0 + heading];
        chainB.setAnimation(GameCore.directionAnims[frameIdx] & 0xFF);
        status |= 0x8200;
        status |= 131072;
      }
      if (GameCore.saveState[0x0F] == 2) {
        if (heading != 1) {
          chainB.setFlags((byte) (1 << heading), (byte) 3);
        } else {
          chainB.setFlags((byte) (1 << heading), (byte) 1);
        }
      }
    }
    // Tests the body box (quad[4..7]) in mode 0, so that standing in a breakable cell or next to
    // an enemy also counts.
    collideWithObjects(worldX + (quad[4]), worldY + (quad[5]), worldX + (quad[6]), worldY + (quad[7]), null, 0);
  }

  /**
   * Hit-tests a box against actor slots 2 to 17 and then against map cells. mode 3 is a probe,
   * mode 0 the body, and mode 1 a chain. target is the actor causing the hit, and null means the
   * player. It returns whether anything counted as hit.
   */
  public final boolean collideWithObjects(int left, int top, int right, int bottom, Enemy target, int mode) {
    byte playerMode = GameCore.saveState[0x0F];
    boolean hit = false;
    // A box of zero width is treated as empty and never hits.
    if (left == right) {
      return false;
    }
    for (int slot = 0; slot < 16; slot++) {
      Enemy other = (Enemy) GameCore.actors[2 + slot];
      // Skips the target itself, actors in state 16, actors without status bit 0x10, and actors
      // that are neither solid (renderFlags 0x08) nor animated with a frame box (0x20 plus
      // hasFrameBox).
      if (target != other && other.state != 16 && (other.status & 0x10) != 0
          && ((other.renderFlags & 0x08) != 0 || ((other.renderFlags & 0x20) != 0
          && (Sprite.hasFrameBox(other))))) {
        // inset picks which box of the other actor's quad is used: 0..3 by default, 4..7 for
        // renderFlags 0x20, and 8..11 for kind 11 in modes 0 and 3.
        int inset = 0;
        if (other.actorKind == 11 && (mode == 3 || mode == 0)) {
          inset = 8;
        } else if ((other.renderFlags & 0x20) != 0) {
          inset = 4;
        }
        if (other.worldX + other.quad[2 + inset] != (other.worldX + other.quad[0 + inset])
            && other.worldX + other.quad[2 + inset] >= left
            && other.worldY + other.quad[3 + inset] >= top
            && other.worldX + other.quad[0 + inset] <= right
            && other.worldY + other.quad[1 + inset] <= bottom) {
          hit = true;
          // In probe mode no damage is dealt. A kind 11 actor counts as a blocker only when
          // saveState[0] has bit 16, and then it also sets chargeLevel to 2. Otherwise kind 11
          // ends the whole scan with false, including the cell pass.
          if (mode == 3) {
            if (other.actorKind == 11 && (GameCore.saveState[0x00] & 16) != 0
                || (other.typeFlags & 0x200000) != 0) {
              chargeLevel = 2;
              return true;
            }
            if (other.actorKind == 11) {
              return false;
            }
            return true;
          }
          int baseDamage;
          int amount;
          // When another actor is the source, base damage comes from the source's unit record, or
          // twice the victim's own record for source kinds 13 and 15. Unit records are four values
          // per typeId, with index 1 read as the victim's defence value.
          if (target != null) {
            if (target.actorKind != 13 && target.actorKind != 15) {
              baseDamage = GameCore.unitInfo[target.typeId * 4 + 2];
            } else {
              baseDamage = GameCore.unitInfo[other.typeId * 4 + 2] * 2;
            }
            amount = GameCore.calcDamage(GameCore.saveState[1] & 0xFF, baseDamage, GameCore.unitInfo[other.typeId * 4 + 1],
                                  GameCore.unitTypeTable[other.typeId * 16 + 5] & 0xFF,
                                  target != null, stamina, 0, mode);
            if (target.actorKind == 8 && (other.typeFlags & 0x200000) != 0) {
              other.setAction(8, other.worldX, other.worldY, -1, -1, 0);
            } else if (target.actorKind == 13 && other.actorKind == 11) {
              other.setAction(13, other.worldX, other.worldY, -1, -1, 0);
            } else if ((other.typeFlags & 0x800000) != 0 && target.actorKind == 15) {
              other.takeHit(worldX, worldY, amount, chargeLevel >= 0, 0, 1, GameCore.unitInfo[other.typeId * 4 + 1]);
            } else if ((other.typeFlags & 0x800000) == 0 && other.actorKind == 1) {
              other.takeHit(worldX, worldY, amount, chargeLevel >= 0, 7, 1, GameCore.unitInfo[other.typeId * 4 + 1]);
            }
          } else {
            // With the player as source, kind 3 objects are activated instead of damaged, and kind
            // 1 enemies take damage based on attackPower. typeFlags 0x800000 makes an enemy take
            // zero damage.
            if (other.actorKind == 3) {
              activateObject(other);
            } else if (other.actorKind == 1) {
              amount = GameCore.calcDamage(GameCore.saveState[1] & 0xFF, attackPower, GameCore.unitInfo[other.typeId * 4 + 1],
                                    GameCore.unitTypeTable[other.typeId * 16 + 5] & 0xFF,
                                    target != null, stamina, playerMode, mode);
              if ((other.typeFlags & 0x800000) != 0) {
                amount = 0;
              }
              if (target == null) {
                // A chain hit (mode 1) stuns for 5 frames and other modes stun for 2.
                if (mode == 1) {
                  other.stunTimer = 5;
                } else {
                  other.stunTimer = 2;
                }

                // In playerMode 3 a chain hit trades health. A negative amount adds to the enemy's
                // hit points and costs the player 1 health, and the scan stops if that empties the
                // player's health. Otherwise the enemy takes amount and the player gains it,
                // clamped to 0..maxHealth.
                if (playerMode == 3 && mode == 1) {
                  if (amount < 0) {
                    other.hitPoints += -amount;
                    other.state = 18;
                    if (other.hitPoints < 0) {
                      other.hitPoints = 0;
                    } else if (other.hitPoints > other.maxHealth) {
                      other.hitPoints = other.maxHealth;
                    }
                    GameCore.enqueueText(-amount, (other.worldX + other.deltaX) >> 8,
                                  (other.worldY + other.deltaY) >> 8,
                                  GameCore.damageKind, other.drawW, other.drawH >> 1, 0);
                    if (takeDamage(1, false, 0)) {
                      playerMode = 0;
                      break;
                    }
                  } else {
                    other.takeHit(worldX, worldY, amount, chargeLevel >= 0, GameCore.damageKind, stamina, GameCore.unitInfo[other.typeId * 4 + 1]);
                    GameCore.enqueueText(amount, worldX >> 8, worldY >> 8, 21, drawW, drawH >> 1, 0);
                    if (((amount = GameCore.readShort(GameCore.saveState, 2) + amount) < 0)) {
                      amount = 0;
                    } else if (amount > maxHealth) {
                      amount = maxHealth;
                    }
                    GameCore.writeShort(GameCore.saveState, 2, (short) amount);
                    GameCore.stateFlags |= 2;
                  }
                } else {
                  // A negative amount raises the enemy's hit points by its size, clamped to
                  // 0..maxHealth, instead of going through takeHit.
                  if (amount < 0) {
                    GameCore.enqueueText(-amount, (other.worldX + other.deltaX) >> 8,
                                  (other.worldY + other.deltaY) >> 8,
                                  GameCore.damageKind, other.drawW, other.drawH >> 1, 0);
                    other.hitPoints -= amount;
                    if (other.hitPoints < 0) {
                      other.hitPoints = 0;
                    } else if (other.hitPoints > other.maxHealth) {
                      other.hitPoints = other.maxHealth;
                    }
                  } else {
                    other.takeHit(worldX, worldY, amount, chargeLevel >= 0, GameCore.damageKind, stamina, GameCore.unitInfo[other.typeId * 4 + 1]);
                  }
                }
              } else {
                other.takeHit(worldX, worldY, amount, chargeLevel >= 0, GameCore.damageKind, 12, GameCore.unitInfo[other.typeId * 4 + 1]);
              }
            } else if (other.actorKind == 11) {
              // Kind 11 reacts only to a moving body contact with saveState[0] bit 16, or to a
              // chain hit in playerMode 1. In any other case hit is cleared so that no spark is
              // spawned.
              if (mode == 0 && (other.velocityX > 0 || other.velocityY > 0) && (GameCore.saveState[0x00] & 16) != 0) {
                other.setAction(13, other.worldX, other.worldY, -1, -1, 0);
              } else if (mode == 1 && playerMode == 1) {
                other.setAction(15, other.worldX, other.worldY, -1, -1, 0);
              } else {
                hit = false;
              }
            }
            if (hit) {
              // For modes up to 2 the spark is placed on the near edge of the enemy's box: the
              // left edge when facing right and the right edge when facing left, at the player's
              // height.
              if (mode <= 2) {
                if (heading == 1) {
                  GameCore.allocUnit(other.worldX + other.quad[0 + inset], worldY, 4, -1, 1028, 0, 0);
                } else {
                  GameCore.allocUnit(other.worldX + other.quad[2 + inset], worldY, 4, -1, 1028, 0, 0);
                }
              } else {
                GameCore.allocUnit(other.worldX, other.worldY, 4, -1, 1028, 0, 0);
              }
            }
          }
        }
      }
    }
    int cellCount;
    // GameCore.counts gets one value per cell, with the cell index in the upper bits and the cell
    // type in the low byte. Example with 10 columns and 16 px tiles: value (25 << 8) | 1 is row 2,
    // column 5, centre (88, 40) px.
    if ((cellCount = GameCore.collectCellsInRect(0, GameCore.counts, left, top, right, bottom)) > 0) {
      for (int index = 0; ((index < cellCount)); index++) {
        int cellValue;
        int cellType = (cellValue = GameCore.counts[index]) & 0xFF;
        int cellIdx;
        int row = (cellIdx = cellValue >> 8) / GameCore.layerInfo[1];
        int col;
        int px = ((col = cellIdx - row * GameCore.layerInfo[1]) * GameCore.layerInfo[6]) + (GameCore.layerInfo[6] >> 1) << 8;
        int py = (row * GameCore.layerInfo[7]) + (GameCore.layerInfo[7] >> 1) << 8;
        if (cellType != 23) {
          if (target != null) {
            // With a source actor, type 1 always breaks. Types 19 and 20 break only in modes 4 and
            // 5, and count into saveState[0x1E]. Type 23 never breaks.
            if (cellType == 1 || (((((cellType == 19) || (cellType == 20))) && ((mode == 4) || mode == 5)))) {
              // Writing (type + 1) << 2 leaves the low two bits at 0, which moveBy treats as not
              // blocking, so the broken cell becomes passable.
              GameCore.cellFlags[cellIdx] = (byte) ((cellType + 1) << 2 | 0);
              int tileId;
              switch (cellType) {
                case 19:
                  tileId = (32);
                  GameCore.saveState[0x1E]++;
                  break;
                case 20:
                  tileId = (38);
                  GameCore.saveState[0x1E]++;
                  break;
                default:
                  tileId = (38);
                  break;
              }
              GameCore.setTile(GameCore.layers[0], col, row, tileId, 0, false);
              GameCore.allocUnit(px, py, 8, -1, -1, 0, 0);
              hit = true;
            }
          } else if (((cellType == 26) && (playerMode == 2)) || (((((cellType != 26) && (cellType != 19))) && ((cellType != 20))))) {
            GameCore.cellFlags[cellIdx] = (byte) ((cellType + 1) << 2 | 0);
            int tileId;
            switch (cellType) {
              case 26:
                tileId = (32);
                break;
              default:
                tileId = (38);
                break;
            }
            GameCore.setTile(GameCore.layers[0], col, row, tileId, 0, false);
            GameCore.allocUnit(px, py, 4, -1, 1028, 0, 0);
            if ((((cellType != 26) && (cellType != 19)))) {
              GameCore.allocUnit(px, py, 6, -1, -1, 0, -1);
            }
            hit = true;
          }
        }
      }
    }
    // Bit 256 marks a landed body hit. update reads it on the next frame to start the cooldown.
    if (hit && (status & 2) == 0 && mode == 0) {
      status |= 256;
    }
    return hit;
  }

  /**
   * Applies amount to the stored health unless amount is negative, which callers use to get
   * knockback without damage. It returns true only when health has reached zero, after using up a
   * life or starting the state 4 sequence.
   */
  private boolean takeDamage(int amount, boolean knockback, int effect) {
    int health;
    if (amount >= 0) {
      if ((health = GameCore.readShort(GameCore.saveState, 2) - amount) < 0) {
        health = 0;
      } else if (health > maxHealth) {
        health = maxHealth;
      }
      GameCore.writeShort(GameCore.saveState, 2, (short) health);
      GameCore.stateFlags |= 2;
      GameCore.enqueueText(amount, worldX >> 8, worldY >> 8, effect, drawW, drawH >> 1, 0);
      GameCore.allocUnit(worldX, worldY, 4, -1, 1027, flip, -1);
    }
    if (GameCore.readShort(GameCore.saveState, 2) <= 0) {
      // saveState[0x18] holds spare lives. With none left, the player enters state 4. Otherwise
      // one life is used and health refills, followed by state 6 for 12 frames.
      if (GameCore.saveState[0x18] == 0) {
        GameCore.stateFlags |= 16;
        GameCore.commitPendingSave();
        stateTimer = 12;
        state = 4;
        status &= ~0x8200;
      } else {
        GameCore.saveState[0x18]--;
        GameCore.writeShort(GameCore.saveState, 2, (short) maxHealth);
        GameCore.stateFlags |= 2;
        status |= 64;
        status &= ~1;
        stateTimer = 12;
        state = 6;
        int spawned;
        if ((spawned = GameCore.allocUnit(worldX, worldY, 6, 1, 1028, 0, -1)) != -1) {
          ((Enemy) GameCore.actors[spawned]).launch();
        }
      }
      return true;
    }
    // Knockback pushes the player 6 px per frame against the heading. Direction 3 pushes right and
    // 1 pushes left. Bit 64, which makes the player blink and ignore contact damage, is set only
    // when damage was actually applied.
    if (knockback) {
      status |= 128;
      if (amount >= 0) {
        status |= 64;
      }
      velocityY = 0;
      velocityX = 0;
      if (heading == 0) {
        velocityY = 1536;
      } else if (heading == 2) {
        velocityY = -1536;
      } else if (heading == 3) {
        velocityX = 1536;
      } else if (heading == 1) {
        velocityX = -1536;
      }
      stateTimer = 4;
    }
    return false;
  }

  /**
   * typeFlags 0x4000000 removes the object at once. typeFlags 0x8000 objects read a bit index and
   * an animation from their five-byte itemData record.
   */
  public static void activateObject(Enemy target) {
    if ((target.typeFlags & 0x4000000) != 0) {
      target.die(true, false);
      return;
    }
    if ((target.typeFlags & 0x8000) != 0) {
      int bitIdx = GameCore.itemData[target.typeId * 5 + 3] & 0xFF;
      byte flaggedAnim = GameCore.itemData[target.typeId * 5 + 4];
      // If the item bit is not set yet and no unit of type 12 exists, a type 12 unit is spawned
      // with a delay taken from spriteResources. The count check keeps it to one at a time.
      if (!GameCore.getBit(GameCore.saveState, bitIdx, 0, 2, GameCore.itemBitsOffset)) {
        if (GameCore.countUnitsOfType(12) == 0) {
          short delay = GameCore.spriteResources[168 + bitIdx];
          GameCore.allocUnit(target.worldX, target.worldY + 0, 12, delay, 1028, 0, -1);
          return;
        }
      } else {
        if (flaggedAnim != -1 && target.getAnimation() != (flaggedAnim & 0xFF)) {
          target.play(flaggedAnim);
        }
      }
    }
  }

  /**
   * Applies a pickup and then launches the pickup actor. Kind 6 uses subType, and other kinds use
   * typeId. It always returns 0.
   */
  private int useItem(Enemy target) {
    int slot = 0;
    if (target.actorKind == 6) {
      switch (target.subType & 0xFF) {
        case 0: {
          int restored;
          // Heals half of maxHealth with integer division, capped at the maximum. With maxHealth 7
          // that is 7 * 50 / 100 = 3.
          if ((restored = GameCore.readShort(GameCore.saveState, 2) + maxHealth * 50 / 100) > maxHealth) {
            restored = maxHealth;
          }
          GameCore.writeShort(GameCore.saveState, 2, (short) restored);
          GameCore.stateFlags |= 2;
          break;
        }
        case 1:
          if ((GameCore.saveState[0x18] & 0xFF) < 255) {
            GameCore.saveState[0x18]++;
          }
          break;
        case 2:
          // In this case subType - 2 is 0, so the amount always comes from eventData[19].
          GameCore.addMoney(GameCore.eventData[19 + ((target.subType & 0xFF) - 2)] & 0xFF);
          break;
        default:
          break;
      }
    } else {
      switch (target.typeId) {
        case 6:
        case 7:
        case 8:
          GameCore.resetTimer(target.typeId);
          // falls through
        case 5:
        case 11:
        case 12:
        case 13: {
          GameCore.playMusic(10, false);
          // saveState[4] is a byte, so it wraps past 127.
          GameCore.saveState[4] += target.typeId == 5 ? 1 : 3;
          if (target.saveFlagBit != -1) {
            GameCore.setBit(GameCore.saveState, target.saveFlagBit, 0, 1, 31);
          }
          int statIdx = 0;
          // statIdx 24 is the spare-life byte also used by takeDamage. 16, 17 and 18 are the
          // per-mode levels that updateState reads for modes 1, 2 and 3. Types 11, 12 and 13 set
          // item bits 1, 0 and 2 instead.
          switch (target.typeId) {
            case 5:
              statIdx = 24;
              break;
            case 6:
              statIdx = 18;
              break;
            case 7:
              statIdx = 16;
              break;
            case 8:
              statIdx = 17;
              break;
            case 11:
              slot = 1;
              break;
            case 12:
              slot = 0;
              break;
            case 13:
              slot = 2;
              break;
            default:
              break;
          }
          if (statIdx == 0) {
            GameCore.setBit(GameCore.saveState, slot, 0, 2, GameCore.itemBitsOffset);
          } else {
            // Raises the byte only while it stays within 255.
            if ((GameCore.saveState[statIdx] & 0xFF) + 1 <= 255) {
              GameCore.saveState[statIdx] = (byte) ((GameCore.saveState[statIdx] & 0xFF) + 1);
            }
          }
          GameCore.stateFlags |= 2;
          GameCore.lockSprite(target);
          break;
        }
        default:
          break;
      }
      GameCore.applyEffectBonus(2, target.typeId);
      GameCore.updateSpriteFlags();
    }
    target.launch();
    return 0;
  }

  /**
   * Tests the player body box (quad[0..3]) against each live actor's hitbox (quad[4..7]). It
   * returns true when the state changed or the player was hit.
   */
  private boolean checkTouch() {
    boolean changed = false;
    int left = worldX + (quad[0]);
    int top = worldY + (quad[1]);
    int right = worldX + (quad[2]);
    int bottom = worldY + (quad[3]);
    byte prevState = state;
    for (int idx = 0; idx < 16; idx++) {
      Enemy other;
      if (((other = (Enemy) GameCore.actors[2 + idx]).status & 0x10) != 0
          && (Sprite.hasFrameBox(other))
          && other.worldX + (other.quad[6]) >= left
          && other.worldY + (other.quad[7]) >= top
          && other.worldX + (other.quad[4]) <= right
          && other.worldY + (other.quad[5]) <= bottom) {
        // Contact damage needs renderFlags 2 and no bit 64. Game mode 10 gives knockback only. The
        // first damaging contact ends the scan, so later pickups wait for the next frame.
        if ((status & 64) == 0 && (other.renderFlags & 2) != 0) {
          if (GameCanvas.gameMode != 10) {
            takeDamage(other.attackDamage(defense), true, GameCore.damageKind);
          } else {
            takeDamage(-1, true, -1);
          }

          changed = true;
          break;
        }
        if ((other.renderFlags & 4) != 0) {
          useItem(other);
        }
      }
    }
    if (state == prevState && !changed) {
      return false;
    }
    return true;
  }

  /**
   * Checks the object layer over the given box. It can switch state, queue a trigger action, or
   * set area flags, and it returns true only when objects were found and none of the early exits
   * applied.
   */
  private boolean checkRuleAreas(int x1, int y1, int x2, int y2) {
    if (GameCore.findObjectsInRect(x1, y1, x2, y2) != 0) {
      if (GameCore.firstObjectIndex != -1 && GameCore.tryEnterState(GameCore.firstObjectIndex)) {
        return false;
      }
      // A trigger with bit 0x1000 queues action 228 + its low 12 bits. The action is dropped if it
      // has no table entry (-2) or its flag bit in saveState is already set.
      if (GameCore.touchedTrigger != -1 && (GameCore.stateFlags & 0x80) == 0
          && ((GameCore.touchedTrigger & 0xFFFF) & 0x1000) != 0) {
        GameCore.actionDelay = 0;
        GameCore.pendingAction = ((GameCore.touchedTrigger & 0xFFFF) & 0xFFF) + 228;
        if (GameCore.findEntryValue(0, GameCore.pendingAction) == -2
            || GameCore.getBit(GameCore.saveState, GameCore.pendingAction - 228, 0, 1, GameCore.actionFlagsOffset)) {
          GameCore.pendingAction = -1;
          return false;
        }
      }
      if (GameCore.touchedAreaId != -1) {
        // Area 2 sets bits 0x8000 and 0x20000 only if 0x8000 was clear. Area 1 keeps 0x8000 set
        // and spawns unit kind 6 every 8 frames. Leaving every area clears 0x8000 and 0x10000.
        if (GameCore.touchedAreaId == 2) {
          if ((GameCore.stateFlags & 32768) == 0) {
            GameCore.stateFlags |= 0x28000;
          }
          return false;
        }
        if (GameCore.touchedAreaId == 1) {
          GameCore.stateFlags |= 32768;
          if ((GameCanvas.frameCount % 8) == 0) {
            GameCore.allocUnit(worldX, worldY, 6, 0, 1028, 0, -1);
          }
          return false;
        }
      }
      return true;
    }
    GameCore.stateFlags &= ~0x18000;
    return false;
  }

  /**
   * Per-frame driver. It always returns 0, and status bit 2 freezes the player completely.
   */
  public final int update() {
    if ((status & 2) != 0) {
      return 0;
    }
    // A landed hit flips bit 4 and starts a 2-frame cooldown when chargeLevel is above 0. Bit 4 is
    // cleared again once the cooldown counts down to 0.
    if ((status & 256) != 0) {
      status ^= 4;
      status &= ~256;
      if (chargeLevel < 1) {
        cooldown = 0;
      } else if (chargeLevel > 1 && chargeLevel <= 10) {
        cooldown = 2;
      } else {
        cooldown = 2;
      }
    } else {
      cooldown--;
      if (cooldown <= 0) {
        status &= -5;
        cooldown = 0;
      }
    }
    // During knockback (128) or invulnerability (64) stateTimer counts down. Invulnerability
    // toggles bit 1 every frame to blink. At 0 both bits clear and the player is shown again.
    if ((status & 128) != 0
        || (status & 64) != 0) {
      if ((status & 64) != 0) {
        status ^= 1;
      } else {
        status |= 1;
      }
      stateTimer--;
      if (stateTimer <= 0) {
        stateTimer = 0;
        status &= -193;
        status |= 1;
      }
    }
    if (stamina > 0) {
      stamina -= 3;
    }
    switch (state) {
      // Game over: the defeat animation plays, a unit is spawned 12 px to the right every fourth
      // frame, and level 289 starts when stateTimer runs out.
      case 4: {
        status &= ~0x8220;
        heading = 1;
        int frame = GameCore.directionAnims[236 * 4 + heading] & 0xFF;
        if (getAnimation() != frame || speed != 1 << heading) {
          playWithFlags(frame, (byte) (1 << heading), GameCore.directionAnims[0 + heading]);
        }
        if (GameCanvas.frameCount % 4 == 0) {
          GameCore.allocUnit(worldX + 3 * 1024, worldY, 7, -1, 1028, 0, -1);
        }
        stateTimer--;
        if (stateTimer <= 0) {
          status |= 1;
          GameCore.startLevel(289);
        }
        break;
      }
      case 5: {
        heading = 1;
        int currentFrame = GameCore.directionAnims[3 * 4 + heading] & 0xFF;
        if (getAnimation() != currentFrame || speed != 1 << heading) {
          playWithFlags(currentFrame, (byte) (1 << heading), GameCore.directionAnims[0 + heading]);
        }
        break;
      }
      // Pause after losing a life. takeDamage sets stateTimer to 12, and after it runs out the
      // player goes back to state 0.
      case 6:
        stateTimer--;
        if (stateTimer <= 0) {
          stateTimer = 12;
          state = 0;
        }
        break;
      default: {
        // Walking happens when the attack key (bit 1) is up and no charge is running, or while bit
        // 65536 keeps the entry animation going. Otherwise the charge path below runs.
        if ((GameCore.heldKeys & 1) == 0 && (status & 32) == 0 || (status & 65536) != 0) {
          int targetDir = -1;
          int dy = 0;
          int dx = 0;
          if ((status & 65536) == 0) {
            // Up (4) or down (8) sets the vertical step, and left (16) or right (32) sets the
            // horizontal step. Horizontal wins the direction when both are held.
            if ((GameCore.heldKeys & 4) != 0) {
              directionFlags |= 1;
              directionFlags &= ~(1 << 2);
              // Up and down keep the current facing. Only left and right change it.
              targetDir = facing;
              dy = -stepY;
              status |= 16384;
            } else {
              if ((GameCore.heldKeys & 8) != 0) {
                directionFlags |= 1 << 2;
                directionFlags &= ~1;
                targetDir = facing;
                dy = stepY;
                status |= 16384;
              }
            }
            if ((GameCore.heldKeys & 16) != 0) {
              // Reversing horizontally kicks the camera ease to 8 px per frame.
              if ((directionFlags & 1 << 3) == 0) {
                cameraSpeed = 2048;
              }
              directionFlags |= 1 << 3;
              directionFlags &= ~2;
              targetDir = 3;
              dx = -stepX;
              facing = 3;
              status |= 16384;
            } else {
              if ((GameCore.heldKeys & 32) != 0) {
                if ((directionFlags & 1 << 1) == 0) {
                  cameraSpeed = 2048;
                }
                directionFlags |= 1 << 1;
                directionFlags &= ~(1 << 3);
                targetDir = 1;
                dx = stepX;
                facing = 1;
                status |= 16384;
              }
            }
          }
          // With no direction, the idle animation plays. A new animation resets the step to 3 px
          // and stepsLeft to 6, and an active knockback still moves the player through moveBy(0,
          // 0).
          if (targetDir == -1) {
            state = 0;
            int currentAnim;
            if ((status & 65536) != 0) {
              currentAnim = GameCore.directionAnims[576 + heading] & 0xFF;
              if (Sprite.isAnimationDone(this)) {
                status &= -65537;
              }
            } else if ((status & 16384) != 0) {
              currentAnim = GameCore.directionAnims[72 + heading] & 0xFF;
              if (Sprite.isAnimationDone(this)) {
                status &= -16385;
              }
            } else {
              currentAnim = GameCore.directionAnims[0x03 * 4 + heading] & 0xFF;
            }
            if (getAnimation() != currentAnim) {
              stepY = 768;
              stepX = 768;
              stepsLeft = 6;
              play(currentAnim);
            }
            if ((status & 0x80) != 0) {
              moveBy(0, 0, heading, false);
            }
          } else {
            state = 1;
            // When the current animation does not match the new direction (a turn), this frame's
            // step is halved.
            if (speed != 1 << targetDir) {
              dx >>= 1;
              dy >>= 1;
            }
            moveBy(dx, dy, targetDir, true);
          }
          int left = worldX + (quad[0]);
          int top = worldY + (quad[1]);
          int right = worldX + (quad[2]);
          int bottom = worldY + (quad[3]);
          checkRuleAreas(left, top, right, bottom);
        } else {
          // While charging, updateState runs only if no object lies under the player or
          // tryEnterState accepts the first object found.
          GameCore.findObjectsInRect(worldX + (quad[0]), worldY + (quad[1]), worldX + (quad[2]), worldY + (quad[3]));
          if (GameCore.firstObjectIndex != -1) {
            if (GameCore.tryEnterState(GameCore.firstObjectIndex)) {
              updateState();
            }
          } else {
            updateState();
          }
          status &= ~16384;
        }
        // Chain reach and vertical offset in pixels, the same values drawSegment uses: 55/3 for A
        // and 60/2 for B, or 96/-6 in mode 2.
        int lenA = 55;
        int offA = 3;
        int lenB = 60;
        int offB = 2;
        if ((GameCore.saveState[0x0F]) == 2) {
          lenB = 96;
          lenA = 96;
          offB = -6;
          offA = -6;
        }
        // Each active chain is tested in mode 1 at its launch point, pushed sideways by its reach
        // and mirrored by flip bit 2. A hit sets 0x80000 (A) or 0x100000 (B), and drawSegment then
        // clears the chain.
        if ((status & 0x8200) != 0) {
          int offsetAx = ((((chainA.flip & 2) != 0)) ? -lenA : lenA) << 8;
          int offsetBx = ((((chainB.flip & 2) != 0)) ? -lenB : lenB) << 8;
          if ((status & 0x200) != 0
              && collideWithObjects(lastX + (chainA.quad[4]) + offsetAx, lastY + (chainA.quad[5]) + (offA << 8),
                                    lastX + (chainA.quad[6]) + offsetAx, lastY + (chainA.quad[7]) + (offA << 8), null, 1)) {
            status |= 524288;
          }
          if ((status & 0x8000) != 0
              && collideWithObjects(lastX + (chainB.quad[4]) + offsetBx, lastY + (chainB.quad[5]) + (offB << 8),
                                    lastX + (chainB.quad[6]) + offsetBx, lastY + (chainB.quad[7]) + (offB << 8), null, 1)) {
            status |= 1048576;
          }
        }
        if (checkTouch()) {
          checkRuleAreas(worldX + (quad[0]), worldY + (quad[1]),
                      worldX + (quad[2]), worldY + (quad[3]));
          return 0;
        }
        break;
      }
    }
    return 0;
  }


  /**
   * Moves by dx, dy in fixed point towards direction dir, with map clamping, actor blocking and
   * tile collision. It returns false when an actor or a blocked tile pattern stops the move.
   */
  private boolean moveBy(int dx, int dy, int dir, boolean checkActors) {
    int leftEdge = worldX + (quad[0]);
    int rightEdge = worldX + (quad[2]);
    // Knockback velocity is added to the step. Only X shrinks by 512 per call while its size is
    // above 256, and Y starts shrinking only once X is at most 256.
    if ((status & 0x80) != 0) {
      dx += velocityX;
      dy += velocityY;
      if (Math.abs(velocityX) > 256) {
        velocityX -= (velocityX > 0 ? 512 : -512);
        if (Math.abs(velocityX) < 256) {
          velocityX = (velocityX > 0 ? 256 : -256);
        }
      } else if (Math.abs(velocityY) > 256) {
        velocityY -= (velocityY > 0 ? 512 : -512);
        if (Math.abs(velocityY) < 256) {
          velocityY = (velocityY > 0 ? 256 : -256);
        }
      }
    }
    int nextX = worldX + dx;
    int nextY = worldY + dy;
    // Keeps the anchor inside the map. A value just past the far edge snaps to the last whole
    // pixel, e.g. layerInfo[4] 320 gives 319 << 8.
    if (nextX < 0) {
      nextX = 0;
    } else if (nextX > GameCore.layerInfo[4] << 8) {
      nextX = GameCore.layerInfo[4] - 1 << 8;
    }
    if (nextY < 0) {
      nextY = 0;
    } else if (nextY > GameCore.layerInfo[5] << 8) {
      nextY = GameCore.layerInfo[5] - 1 << 8;
    }
    int boxLeft = nextX + (quad[0]);
    int boxTop = nextY + (quad[1]);
    int boxRight = nextX + (quad[2]);
    int boxBottom = nextY + (quad[3]);
    // Unless the cooldown bit 4 is set, a new direction switches heading and the walk animation.
    if ((status & 4) == 0) {
      byte frame = GameCore.directionAnims[16 + dir];
      if (getAnimation() != frame || speed != 1 << dir) {
        heading = dir;
        playWithFlags(frame, (byte) (1 << heading), GameCore.directionAnims[0 + heading]);
      }
    }
    // A solid actor overlapping the new box cancels the whole move. Unless it has typeFlags
    // 0x10000000, the player gets knockback without damage, and actors with typeFlags 4 are pushed
    // along the player's facing.
    if (checkActors) {
      for (int slot = 0; slot < 16; slot++) {
        Enemy other;
        if (((other = (Enemy) GameCore.actors[2 + slot]).drawFlags & 2) != 0
            && (other.status & 0x10) != 0
            && (other.renderFlags & 1) != 0
            && other.worldX + (other.quad[2]) >= boxLeft
            && other.worldY + (other.quad[3]) >= boxTop
            && other.worldX + (other.quad[0]) <= boxRight
            && other.worldY + (other.quad[1]) <= boxBottom) {
          if ((other.typeFlags & 0x10000000) == 0) {
            takeDamage(-1, true, -1);
            if ((other.typeFlags & 0x4) != 0) {
              other.velocityX = facing == 3 ? -1536 : 1536;
              if (facing == 3 || facing == 1) {
                other.velocityY = 0;
              } else {
                other.velocityY = facing == 0 ? -1536 : 1536;
              }
              other.status |= 32;
              other.velocityY <<= 8;
              other.velocityX <<= 8;
            }
          }
          return false;
        }
      }
    }
    final int cols = GameCore.layerInfo[1];
    final int rows = GameCore.layerInfo[2];
    int tileW = GameCore.layerInfo[6];
    int tileH = GameCore.layerInfo[7];
    final int mapPxW = cols * tileW << 8;
    final int mapPxH = rows * tileH << 8;
    // Shifts the whole box, not just one edge, back inside the map so its size is kept. This stops
    // the corner tile lookups below from indexing outside cellFlags.
    if (boxLeft < 0) {
      int shift = boxLeft - 0;
      boxLeft -= shift;
      nextX -= shift;
      boxRight -= shift;
    } else if (boxRight >= mapPxW) {
      int shift = boxRight - mapPxW + 1;
      boxLeft -= shift;
      nextX -= shift;
      boxRight -= shift;
    }
    if (boxTop < 0) {
      int shift = boxTop - 0;
      boxTop -= shift;
      nextY -= shift;
      boxBottom -= shift;
    } else if (boxBottom >= mapPxH) {
      int shift = boxBottom - mapPxH + 1;
      boxTop -= shift;
      nextY -= shift;
      boxBottom -= shift;
    }
    int colLeft = (boxLeft >> 8) / tileW;
    int rowTop = (boxTop >> 8) / tileH;
    int colRight = (boxRight >> 8) / tileW;
    int rowBottom = (boxBottom >> 8) / tileH;
    // Bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
    int blockMask = 0;
    int topLeft;
    // A cell blocks when its low two bits are 1 or 2.
    if ((((topLeft = GameCore.cellFlags[rowTop * cols + colLeft] & 3) == 1) || topLeft == 2)) {
      blockMask = 1;
    }
    int topRight;
    if ((((topRight = GameCore.cellFlags[rowTop * cols + colRight] & 3) == 1) || topRight == 2)) {
      blockMask |= 2;
    }
    int bottomLeft;
    if ((((bottomLeft = GameCore.cellFlags[rowBottom * cols + colLeft] & 3) == 1) || bottomLeft == 2)) {
      blockMask |= 4;
    }
    int bottomRight;
    if ((((bottomRight = GameCore.cellFlags[rowBottom * cols + colRight] & 3) == 1) || bottomRight == 2)) {
      blockMask |= 8;
    }
    int pushY = 0;
    int pushX = 0;
    // A single blocked corner pushes the box back along the axis that the old edge had not yet
    // crossed. When the overlap on the other axis is 6 px or less, it also slides 2 px (512) past
    // the corner.
    if (blockMask != 0) {
      int edge;
      if (blockMask == 8) {
        edge = colRight * tileW << 8;
        if (rightEdge > edge) {
          int gap = boxRight - edge;
          pushY = boxBottom - ((rowBottom * tileH - 1) << 8);
          if ((gap >> 8) <= 6) {
            pushX = 512;
          }
        } else {
          int gap = boxBottom - (rowBottom * tileH << 8);
          pushX = boxRight - ((colRight * tileW - 1) << 8);
          if ((gap >> 8) <= 6) {
            pushY = 512;
          }
        }
      } else if (blockMask == 4) {
        edge = (colLeft * tileW + tileW - 1) << 8;
        if (leftEdge < edge) {
          int gap = edge - boxLeft;
          pushY = boxBottom - ((rowBottom * tileH - 1) << 8);
          if ((gap >> 8) <= 6) {
            pushX = -512;
          }
        } else {
          int gap = boxBottom - (rowBottom * tileH << 8);
          pushX = boxLeft - ((colLeft * tileW + tileW) << 8);
          if ((gap >> 8) <= 6) {
            pushY = 512;
          }
        }
      } else if (blockMask == 2) {
        edge = colRight * tileW << 8;
        if (rightEdge > edge) {
          int gap = boxRight - edge;
          pushY = boxTop - ((rowTop * tileH + tileH) << 8);
          if ((gap >> 8) <= 6) {
            pushX = 512;
          }
        } else {
          int gap = ((rowTop * tileH + tileH - 1) << 8) - boxTop;
          pushX = boxRight - ((colRight * tileW - 1) << 8);
          if ((gap >> 8) <= 6) {
            pushY = -512;
          }
        }
      } else if (blockMask == 1) {
        edge = (colLeft * tileW + tileW - 1) << 8;
        if (leftEdge < edge) {
          int gap = edge - boxLeft;
          pushY = boxTop - ((rowTop * tileH + tileH) << 8);
          if ((gap >> 8) <= 6) {
            pushX = -512;
          }
        } else {
          int gap = ((rowTop * tileH + tileH - 1) << 8) - boxTop;
          pushX = boxLeft - ((colLeft * tileW + tileW) << 8);
          if ((gap >> 8) <= 6) {
            pushY = -512;
          }
        }
      } else if (blockMask == 12) {
        pushY = boxBottom - ((rowBottom * tileH - 1) << 8);
      } else if (blockMask == 10) {
        pushX = boxRight - ((colRight * tileW - 1) << 8);
      } else if (blockMask == 5) {
        pushX = boxLeft - ((colLeft * tileW + tileW) << 8);
      } else if (blockMask == 3) {
        pushY = boxTop - ((rowTop * tileH + tileH) << 8);
      } else if (blockMask == 11) {
        pushY = boxTop - ((rowTop * tileH + tileH) << 8);
        pushX = boxRight - ((colRight * tileW - 1) << 8);
      } else if (blockMask == 14) {
        pushY = boxBottom - (rowBottom * tileH - 1 << 8);
        pushX = boxRight - (colRight * tileW - 1 << 8);
      } else if (blockMask == 13) {
        pushY = boxBottom - (rowBottom * tileH - 1 << 8);
        pushX = boxLeft - (colLeft * tileW + tileW << 8);
      } else if (blockMask == 7) {
        pushY = boxTop - (rowTop * tileH + tileH << 8);
        pushX = boxLeft - (colLeft * tileW + tileW << 8);
      } else {
        return false;
      }
    }
    int newY = nextY - pushY;
    int newX;
    // With keepOffLeftEdge set, X never goes below 20 px (5120).
    if (((newX = nextX - pushX) < 5120)
        && GameCore.keepOffLeftEdge) {
      newX = 5120;
    }
    worldX = newX;
    worldY = newY;
    // Only a move that succeeds counts towards stepsLeft.
    stepsLeft--;
    if (stepsLeft <= 0) {
      stepsLeft = 0;
      state = 2;
      stepY = 1024;
      stepX = 1024;
    }
    return true;
  }


  /**
   * Places the layer with the offset from the previous call, then eases the offset towards the
   * lead side. After a turn the offset moves 2048, 1792, 1536 and so on down to 256 per call, so
   * crossing the full 12288 takes 20 calls.
   */
  public final void updateCamera() {
    GameCore.setLayerPosition(0, (worldX + cameraOffset) >> 8, (worldY - 4608) >> 8, false, true);

    GameCore.updateVisibleSprites();
    if ((directionFlags & 8) != 0) {
      cameraOffset -= cameraSpeed;
      if (cameraOffset < -6144) {
        cameraOffset = -6144;
      }
    } else {
      cameraOffset += cameraSpeed;
      if (cameraOffset > 6144) {
        cameraOffset = 6144;
      }
    }
    cameraSpeed -= 256;
    if (cameraSpeed < 256) {
      cameraSpeed = 256;
    }
  }

  public final void paint(Graphics graphics) {
    // While stateFlags bit 0x10000 is set, the player is drawn on odd frames only.
    if ((GameCore.stateFlags & 0x10000) == 0
        || (GameCore.stateFlags & 0x10000) != 0 && (GameCanvas.frameCount & 1) != 0) {
      // The shadow image is drawn under the centre of the body box, shifted 6 px left and 3 px up.
      if ((status & 1) != 0) {
        int x = GameCore.originX + (((quad[0] + quad[2]) >> 1) + posX >> 8) - 6;
        int y = GameCore.originY + (((quad[1] + quad[3]) >> 1) + posY >> 8) - 3;
        graphics.drawImage(GameCore.imageBanks[6].images[0], x, y, Graphics.TOP | Graphics.LEFT);
      }
      super.paint(graphics);
      // In mode 2 the chains are also drawn as lines. x is turned back into fixed point, and 24 <<
      // 10 is 96 px, the mode 2 chain reach. Under flip, the Y ends are swapped so that the lines
      // slant the mirrored way.
      if ((status & 1) != 0 && (GameCore.saveState[0x0F]) == 2) {
        int x = GameCore.originX + (lastScreenX >> 8) << 8;
        int y = GameCore.originY + (lastScreenY >> 8) << 8;
        int chainAY1;
        int chainAY2;
        int chainBY1;
        int chainBY2;
        if ((chainA.flip & 2) != 0) {
          // flipX
          x -= 24 << 10;
          chainAY1 = chainA.quad[7];
          chainAY2 = chainA.quad[5];
          chainBY1 = chainB.quad[5];
          chainBY2 = chainB.quad[7];
        } else {
          x += 24 << 10;
          chainAY1 = chainA.quad[5];
          chainAY2 = chainA.quad[7];
          chainBY1 = chainB.quad[7];
          chainBY2 = chainB.quad[5];
        }
        drawChain(graphics, chainA, 512, x, y + chainAY1, y + chainAY2);
        drawChain(graphics, chainB, 32768, x, y + chainBY1, y + chainBY2);
      }
      // Chain sprites are drawn unless the player is frozen (bit 2).
      if ((status & 2) == 0) {
        drawSegment(graphics, chainA, 55, 3, 512, 524288);
        drawSegment(graphics, chainB, 60, 2, 32768, 1048576);
      }
    }
  }

  /**
   * Draws only while the chain's active bit is set and on its last animation tick. It draws one
   * white line with a green line on each side, 6 px above the given ends.
   */
  private void drawChain(Graphics graphics, Sprite chain, int flagMask, int x, int y1, int y2) {
    if ((status & flagMask) != 0 && Sprite.isLastTick(chain)) {
      int x1 = x + (chain.quad[4]) >> 8;
      int ya = y1 - (6 << 8) >> 8;
      int x2 = x + (chain.quad[6]) >> 8;
      int yb = y2 - (6 << 8) >> 8;
      graphics.setColor(0xFFFFFF);
      graphics.drawLine(x1, yb, x2, ya);
      graphics.setColor(0x00FF00);
      graphics.drawLine(x1 + 1, yb, x2 + 1, ya);
      graphics.drawLine(x1 - 1, yb, x2 - 1, ya);
    }
  }

  /**
   * Draws a chain at its launch point plus its reach, mirrored by flip bit 2, while its active bit
   * or the forced-draw bit 2048 is set. Both bits clear when the animation ends.
   */
  private void drawSegment(Graphics graphics, Sprite chain, int length, int offset, int flagBit, int clearMask) {
    if ((GameCore.saveState[0x0F]) == 2) {
      length = 96;
      offset = -6;
    }
    if ((status & (flagBit | 2048)) != 0) {
      int dx = (chain.flip & 2) != 0 ? -length : length;
      chain.drawAt(graphics, (lastScreenX >> 8) + dx, (lastScreenY >> 8) + offset);
      if (Sprite.isAnimationDone(chain)) {
        status &= ~(flagBit | 2048);
      }
      // The animation does not advance while an ending has been requested, so the chain stays on
      // its frame.
      if (!GameCanvas.endingRequested) {
        chain.advance();
      }
      // A chain that hit something is still drawn on this frame and is then removed along with its
      // hit bit.
      if ((status & clearMask) != 0) {
        status &= ~(flagBit | clearMask);
      }
    }
  }
}
