/*
 * Runs the player character of a tile-map game: placing it at a map entry point, moving it through
 * the tile grid with corner sliding, running a charged two-hand attack, taking damage and revives,
 * and drawing the body, a shadow image and two hand sprites. update is the per-frame entry point.
 * It decays timers, then either reads Game.keyBits to call moveStep and canMoveBox or hands
 * control to updateAttack, and then tests the hand boxes through attackArea and body contact
 * through checkTouch. Persistent values live in Game.saveState: level at byte 1, life as a short
 * at offset 2 and experience as an int at offset 5. stateFlags bits are shared by update,
 * updateAttack, attackArea and the paint helpers. Every method except the constructor first
 * compares one gate key with a Guard.keys entry and returns a default value when they differ.
 */
import javax.microedition.lcdui.Graphics;

public class Player2 extends AnimationPlayer {

	/**
	 * Counts down once per successful moveStep and is reset to 8 when the idle frame is chosen. At
	 * zero, moveStep sets active to 2 and raises both step sizes from 1280 to 1792 (1280 * 7 / 5).
	 */
	public int jumpFrames;
	/**
	 * Charge step of the attack, from 0 up to the current maxCharge. It selects pixelRow frames
	 * four entries apart, and update reads it to choose the hit-pause length.
	 */
	public int attackLevel;
	public int maxLife;
	/**
	 * Both powers are derived by recalcStats from the level and save bytes 13 and 14. attackPower
	 * feeds calcDamage, and defensePower goes to Enemy.attackDamage in checkTouch.
	 */
	public int attackPower;
	public int defensePower;
	/**
	 * Charge counter. It gains 15 when bit 8192 is seen (only while it is below 100), loses 3 per
	 * update and 1 per updateAttack while it is at least 15, and is passed into calcDamage and
	 * stepMovement. It can drop below zero because update subtracts 3 from any positive value.
	 */
	public int cooldown;
	/**
	 * Knockback velocity in 8.8 units, set by applyRecoil. moveStep adds it to each move while bit
	 * 128 is set and decays one axis per step.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * Remaining updates of the bit-4 hit pause. While bit 4 is set, moveStep leaves the walking
	 * frame unchanged.
	 */
	public int pauseTimer;
	/**
	 * Only keys 16 and 32 change this, to 3 or 1. Vertical keys reuse it as the move direction,
	 * and moveStep uses it to choose which way a pushed enemy is sent.
	 */
	public int facing;
	/**
	 * Body position taken when a hand swing starts. The hand hit boxes in update are built from
	 * here, so a swing keeps hitting at its start point while the body moves.
	 */
	public int lastX;
	public int lastY;
	/**
	 * Screen-relative 8.8 origin taken at the same moment as lastX and lastY. paint, drawTrail and
	 * drawPart place the hands from it.
	 */
	public int worldX;
	public int worldY;
	/**
	 * Movement bits: 1 for up, 4 for down, 8 for left and 2 for right, set from the keys in
	 * update. Bit 8 decides which side cameraOffsetX leans toward.
	 */
	public int directionFlags = 0;
	/**
	 * Horizontal camera lead added to the body x, kept within ±12 * 1024 (48 whole units) by
	 * updateCamera.
	 */
	public int cameraOffsetX = 0;
	/**
	 * Set to 4096 when the horizontal direction flips, then lowered by 256 per updateCamera to a
	 * floor of 256. This makes the camera lead swing fast at first and then ease.
	 */
	public int cameraSpeed = 0;
	/**
	 * The two hand sprites share image bank, region table and frame data (see loadSprites).
	 * updateAttack starts them, update hit-tests them and drawPart plays them.
	 */
	public AnimationPlayer leftHand = new AnimationPlayer();
	public AnimationPlayer rightHand = new AnimationPlayer();

	// each method only runs while its value matches the corresponding entry of Guard.keys
	public static int gateKeyA = 6439;
	public static int gateKeyB = 36324;
	public static int gateKeyC = 59833;
	public static int gateKeyD = 60717;
	public static int gateKeyE = 10683;
	public static int gateKeyF = 54252;
	/**
	 * Starts facing direction 1, the same default chooseDirection uses when no map record matches.
	 */
	public Player2() {
		super();
		this.direction = 1;
	}
	/**
	 * A non-null saved array must hold at least two ints, which become the position. With null the
	 * current position stays. stateFlags is overwritten with exactly 1, which drops every attack,
	 * knockback and animation bit.
	 */
	public void verify(int[] saved) {
		if(gateKeyB != Guard.keys[9])return;
		if (saved != null) {
			this.speedX = saved[0];
			this.speedY = saved[1];
		}
		this.stateFlags = 1;
		this.facing = 1;
	}
	/**
	 * Returns to idle with full life. recalcStats has to run before the write so that maxLife
	 * reflects the current level.
	 */
	public void resetPlayback() {
		if(gateKeyF != Guard.keys[13])return;
		this.jumpFrames = 8;
		this.stateFlags |= 1;
		this.active = 0;
		this.cooldown = 0;
		this.frameTime = 0;
		this.recalcStats();
		Game.writeShort(Game.saveState, 2, (short) this.maxLife);
	}
	/**
	 * Both hands get the same sprite data. Index 4 is used when reduced is true or save byte 15 is
	 * nonzero, and index 2 otherwise. Resetting both hands and clearing bits 512 and 2048 (2560
	 * covers 2048 | 512) keeps drawPart from showing a hand until the next swing starts one.
	 */
	public void loadSprites(boolean reduced) {
		if(gateKeyC != Guard.keys[10])return;
		int bankOverride = -1;
		byte imageIndex = 4;
		byte bankIndex = 4;
		if (reduced || Game.saveState[15] != 0) {
			bankOverride = -1;
		} else {
			imageIndex = 2;
			bankIndex = 2;
		}
		this.leftHand.imageBank = this.rightHand.imageBank = Game.finishAction[imageIndex];
		this.leftHand.regionTable = this.rightHand.regionTable = (byte[]) Game.dataChunks[imageIndex];
		this.leftHand.frameData = this.rightHand.frameData = (byte[]) Game.dataChunksAlt[bankIndex];
		if (bankOverride != -1) {
			this.rightHand.imageBank = this.leftHand.imageBank = Game.loadMapImages[bankOverride];
		}
		this.leftHand.reset(-65536);
		this.rightHand.reset(-65536);
		this.stateFlags &= ~(512 | 2560);
	}
	/**
	 * Adds to the running experience total. At level 98 or above (49 * 2) the call returns without
	 * changing anything. The total is never reset, so Game.advanceChapter is a cumulative
	 * threshold, and a single call raises at most one level even when the total passes several
	 * thresholds.
	 */
	public void addExperience(int experience) {
		if(gateKeyA != Guard.keys[8])return;
		if ((Game.saveState[1] & 255) >= 49 * 2) {
			return;
		}
		Game.eventFlags |= 2;
		experience = experience + Game.readInt(Game.saveState, 5);
		Game.writeInt(Game.saveState, 5, experience);
		if (experience >= Game.advanceChapter) {
			// The level byte stops at 255 even though the guard at the top already stops gains far
			// below that.
			if ((Game.saveState[1] & 255) < 255) {
				Game.saveState[1] = (byte) ((Game.saveState[1] & 255) + 1);
			}
			Game.writeInt(Game.saveState, 9, experience);
			// Next threshold is level * (level + 1) * 100. For example, reaching level 4 sets it
			// to 4 * 5 * 100 = 2000.
			Game.advanceChapter = (Game.saveState[1] & 255) * ((Game.saveState[1] & 255) + 1) * 50 * 2;
			// A level-up refills life to the new maxLife, drops an attack in progress by clearing
			// its bits and active state, and spawns a level-up effect 2 whole units below the
			// body.
			this.recalcStats();
			Game.writeShort(Game.saveState, 2, (short) this.maxLife);
			this.active = 0;
			this.stateFlags &= ~(256 | 512 | 1024 | 32);
			Game.spawnEffect(this.speedX, this.speedY + 512, 9, -1, 1028, 0, -1);
		}
	}
	/**
	 * Derives maxLife = level + 1 and the two powers with integer division. For example, level 5
	 * with byte 13 = 1 gives attack 1 + 64 / 10 + 4 = 11, and byte 14 = 0 gives defense 1 + 49 /
	 * 10 = 5. It also rewrites the same experience threshold that addExperience uses.
	 */
	public void recalcStats() {
		if(gateKeyC != Guard.keys[10])return;
		int level = Game.saveState[1] & 255;
		this.maxLife = level + 1;
		Game.advanceChapter = (Game.saveState[1] & 255) * ((Game.saveState[1] & 255) + 1) * 50 * 2;
		Game.eventFlags |= 2;
		this.attackPower = 1 + (12 * level + 4) / 10 + 4 * (Game.saveState[13] & 255);
		this.defensePower = 1 + (9 * level + 4) / 10 + 6 * (Game.saveState[14] & 255);
	}
	/**
	 * Chooses the start point from the five-short collisionData records, then switches position to
	 * 8.8 fixed point and sets the camera and draw origin. When saveState[28] is -1 (255), no id
	 * record can match.
	 */
	public void chooseDirection() {
		if(gateKeyF != Guard.keys[13])return;
		int key;
		if (Game.saveState[28] != -1) {
			key = Game.saveState[28] & 255;
		} else {
			key = -1;
		}
		int off = 0;
		int mode = 0;
		int found = 0;
		int foundIdx = -1;
		// The high half of keyCode names the edge the player entered through. When it is nonzero,
		// only edge records are matched.
		int side = Game.keyCode >> 16;
		this.repeatCount = 0;
		this.stateFlags &= ~16384;
		this.stateFlags |= 1;
		// each record in collisionData is 5 shorts: a type word followed by a box
		for (int idx = 0; idx < Game.spawnCount; idx++) {
			// The top three bits give the record kind. A 0x8000 record whose bits 5–10 equal 29 is
			// always taken and skips the edge offset (mode = 3).
			if ((Game.collisionData[off] & '\uE000') == 32768) {
				int typeId = (Game.collisionData[off] & 2016) >> 5;
				if (typeId == 29) {
					this.direction = 1;
					foundIdx = off + 1;
					mode = 3;
					found = 1;
				}
			} else if ((Game.collisionData[off] & '\uE000') == 16384) {
				// An edge record matches when the centre of its box lies within 36 units of the
				// map edge named by side (1 top, 3 bottom, 4 left, 2 right), using intBuffer[4]
				// and [5] as map width and height. The first match ends the scan.
				if (side != 0) {
					int tx = Game.collisionData[off + 1] + Game.collisionData[off + 3] >> 1;
					int ty = Game.collisionData[off + 2] + Game.collisionData[off + 4] >> 1;
					if (ty <= 36) {
						if (side == 1) {
							found = 1;
						}
					} else if (ty >= Game.intBuffer[5] - 36) {
						if (side == 3) {
							found = 1;
						}
					} else if (tx <= 36) {
						if (side == 4) {
							found = 1;
						}
					} else if (tx >= Game.intBuffer[4] - 36 && side == 2) {
						found = 1;
					}
					if (found != 0) {
						foundIdx = off + 1;
						break;
					}
				} else {
					// An id record matches when its low 11 bits equal key. A later match only
					// replaces an earlier one when it carries bit 4096, which also selects mode 1,
					// and bit 2048 then starts the bit-65536 entry animation.
					int typeBits = Game.collisionData[off] & 8191;
					if ((typeBits & 2047) == key) {
						if (foundIdx == -1 || (typeBits & 4096) != 0) {
							if ((typeBits & 4096) != 0) {
								mode = 1;
								if ((typeBits & 2048) != 0) {
									this.stateFlags |= 65536;
								}
							}
							foundIdx = off + 1;
						}
						found = 1;
					}
				}
			}
			off += 5;
		}
		if (found != 0 && foundIdx != -1) {
			int x1 = Game.collisionData[foundIdx++];
			int y1 = Game.collisionData[foundIdx++];
			int x2 = Game.collisionData[foundIdx++];
			int y2 = Game.collisionData[foundIdx++];
			this.speedX = x1 + x2 >> 1;
			this.speedY = y1 + y2 >> 1;
			// Mode 0 places the player 12 units outside the box, on the side away from whichever
			// map-edge midpoint is nearest the box centre, so the start faces into the map. For
			// example, on a 320 x 240 map, box (300,100)-(316,140) has centre (308,120). It is
			// nearest the right midpoint (distance squared 144), so the start becomes (288,120).
			// Ties keep the earlier candidate.
			if (mode == 0) {
				int bestDist = (Game.intBuffer[4] - this.speedX) * (Game.intBuffer[4] - this.speedX) + ((Game.intBuffer[5] >> 1) - this.speedY) * ((Game.intBuffer[5] >> 1) - this.speedY);
				int bestX = x1 - 12;
				int bestY = this.speedY;
				int dist = (0 - this.speedX) * (0 - this.speedX) + ((Game.intBuffer[5] >> 1) - this.speedY) * ((Game.intBuffer[5] >> 1) - this.speedY);
				if (dist < bestDist) {
					bestDist = dist;
					bestX = x2 + 12;
					bestY = this.speedY;
				}
				dist = ((Game.intBuffer[4] >> 1) - this.speedX) * ((Game.intBuffer[4] >> 1) - this.speedX) + (0 - this.speedY) * (0 - this.speedY);
				if (dist < bestDist) {
					bestDist = dist;
					bestX = this.speedX;
					bestY = y2 + 12;
				}
				dist = ((Game.intBuffer[4] >> 1) - this.speedX) * ((Game.intBuffer[4] >> 1) - this.speedX) + (Game.intBuffer[5] - this.speedY) * (Game.intBuffer[5] - this.speedY);
				if (dist < bestDist) {
					bestDist = dist;
					bestX = this.speedX;
					bestY = y1 - 12;
				}
				this.speedX = bestX;
				this.speedY = bestY;
			} else {
				// Modes 1 and 3 keep the record centre and set a standing frame: pixelRow[576 +
				// direction] during the entry animation, otherwise pixelRow[12 + direction].
				setFlip((byte) (1 << this.direction), Game.pixelRow[0 + this.direction]);
				int slot;
				if ((this.stateFlags & 65536) != 0) {
					slot = 36 * 4;
				} else {
					slot = 3;
				}
				selectFrame(Game.pixelRow[slot * 4 + this.direction]);
			}
		} else {
			// No record was chosen, so the start point is the map center with direction 1.
			this.direction = 1;
			this.facing = 1;
			setFrameWithFlip(Game.pixelRow[12 + this.direction], (byte) 2, Game.pixelRow[0 + this.direction]);
			this.speedX = Game.intBuffer[4] >> 1;
			this.speedY = Game.intBuffer[5] >> 1;
		}
		this.directionFlags |= 1 << this.direction;
		if ((this.directionFlags & 8) != 0) {
			this.cameraOffsetX = -12 * 1024;
		} else {
			this.cameraOffsetX = 12 * 1024;
		}
		// Everything above works in whole units. The shift to 8.8 happens once, here, so every
		// later use of speedX and speedY is fixed point.
		this.speedX <<= 8;
		this.speedY <<= 8;
		// Places the camera with the horizontal lead and 36 whole units (9 * 1024 >> 8) above the
		// body.
		Game.setLayerPosition(0, this.speedX + this.cameraOffsetX >> 8, this.speedY - 9 * 1024 >> 8, false, true);
		// Both step sizes start at 1280, which is 5 whole units per update.
		this.lastTick = 1280;
		this.frameDelay = 1280;
		this.xFixed = (GameScreen.scrollX << 8) + Game.toViewX(0, this.speedX);
		this.yFixed = (GameScreen.scrollY << 8) + Game.toViewY(0, this.speedY);
		this.loadSprites(false);
		this.active = 0;
	}
	public void updateAttack() {
		if(gateKeyD != Guard.keys[11])return;
		boolean released = false;
		byte mode = Game.saveState[15];
		// The box from hitBoxes[8..11] is a mode-3 probe ahead of the body. When it overlaps a
		// qualifying enemy, the charge is capped at 2, frame group 195 is used and bit 262144 is
		// set. Otherwise the cap is 12 with frame group 5.
		int left = this.speedX + this.hitBoxes[8];
		int top = this.speedY + this.hitBoxes[9];
		int right = this.speedX + this.hitBoxes[10];
		int bottom = this.speedY + this.hitBoxes[11];
		int frameValue = 4 + this.attackLevel * 4;
		final int chargeMode;
		final int maxCharge;
		if (this.attackArea(left, top, right, bottom, null, 3)) {
			chargeMode = 16 * 12 + 3;
			this.stateFlags |= 262144;
			maxCharge = 16 * 0 + 2;
		} else {
			this.stateFlags &= ~262144;
			chargeMode = 16 * 0 + 5;
			maxCharge = 16 * 0 + 12;
		}
		// Bit 8192 is consumed here, so each time it is set it adds charge only once.
		if ((this.stateFlags & 8192) != 0) {
			if (this.cooldown < 100) {
				this.cooldown += 3 * 5;
			}
			this.stateFlags &= ~8192;
		}
		if (this.cooldown >= 3 * 5) {
			this.cooldown--;
		}
		// At the end of each body loop during an attack, the level climbs while it is at most
		// cooldown / 5 and falls otherwise. For example, cooldown 40 gives 8, so level 3 becomes
		// 4.
		if (isFinished(this) && (this.stateFlags & 4096) != 0) {
			if (this.attackLevel <= this.cooldown / 5) {
				this.attackLevel++;
			} else {
				this.attackLevel--;
			}
			if (this.attackLevel < 0) {
				this.attackLevel = 0;
			}
		}
		// Over the cap, the probe case drops the charge entirely, while the normal case clamps at
		// 12.
		if (this.attackLevel > maxCharge) {
			if (chargeMode == 16 * 12 + 3) {
				this.attackLevel = 0;
				this.cooldown = 0;
			} else {
				this.attackLevel = maxCharge;
			}
		}
		// Bit 1024 marks full charge. Further down it makes both hands swing together.
		if (this.attackLevel >= maxCharge) {
			this.stateFlags |= 1024;
		} else {
			this.stateFlags &= ~1024;
		}
		// pixelRow is read in groups of four, one entry per direction (0–3). With chargeMode = 5 and
		// attackLevel 2, this reads pixelRow[28 + direction].
		frameValue = chargeMode * 4 + this.attackLevel * 4;
		frameValue = Game.pixelRow[frameValue + this.direction] & 255;
		// While an attack runs (bit 4096), it ends when the loop finishes with the cooldown used
		// up, or at once when any direction key (mask 60) is down. The early return keeps the
		// hands from being restarted on the release frame.
		if ((this.stateFlags & 4096) != 0) {
			if (isFinished(this)) {
				this.stateFlags &= ~256;
				if (this.cooldown <= 0) {
					released = true;
				}
			}
			if ((Game.keyBits & 60) != 0) {
				this.stateFlags &= ~256;
				released = true;
			}
			if (released) {
				this.cooldown = 0;
				this.attackLevel = 0;
				this.active = 0;
				this.stateFlags &= ~(262144 | 4096 | 1024 | 256 | 32);
				return;
			}
			if (isFinished(this)) {
				selectFrame(frameValue);
			}
		}
		// Bit 32 clear means no attack has started yet. This first pass sets bits 4096 and 32,
		// sets active to 3 and plays the charge frame.
		if ((this.stateFlags & 32) == 0) {
			this.stateFlags |= (4096 | 32);
			this.stateFlags &= ~(131072 | 1024 | 256);
			this.active = 3;
			selectFrame(frameValue);
		}
		int frameIdx = 16 * 4 + 12;
		int idx = 0;
		// Example: byte 15 = 2 and byte 17 = 3 give idx = 2 and index 76 + 4*(2 + 10) = 124,
		// plus direction.
		if (mode != Game.saveState[0]) {
			idx = Game.saveState[16 + mode - 1];
			idx--;
			if (idx < 0) {
				idx = 0;
			}
			frameIdx = frameIdx + 4 * (mode + idx * 5) + this.direction;
		} else {
			frameIdx = frameIdx + this.direction;
		}
		// A new swing starts only when the body frame has finished and the probe found nothing. It
		// records lastX, lastY, worldX and worldY. At full charge both hands start together.
		// Otherwise the left hand goes first, with bit 131072 set, and the next finished frame
		// starts the right hand, which stays until drawPart clears bit 32768.
		if (isFrameDone(this) && (this.stateFlags & 262144) == 0) {
			this.lastX = this.speedX;
			this.lastY = this.speedY;
			this.worldX = (GameScreen.scrollX << 8) + Game.toViewX(0, this.speedX);
			this.worldY = (GameScreen.scrollY << 8) + Game.toViewY(0, this.speedY);
			if ((this.stateFlags & 1024) == 0) {
				if ((this.stateFlags & 131072) == 0 && (this.stateFlags & 512) == 0) {
					this.leftHand.flip = Game.pixelRow[0 + this.direction];
					this.leftHand.setFrame(Game.pixelRow[frameIdx] & 255);
					this.stateFlags |= 512;
					this.stateFlags |= 131072;
				} else if ((this.stateFlags & 32768) == 0) {
					this.stateFlags &= ~131072;
					this.rightHand.flip = Game.pixelRow[0 + this.direction];
					this.rightHand.setFrame(Game.pixelRow[frameIdx] & 255);
					this.stateFlags |= 32768;
				}
			} else {
				this.leftHand.flip = Game.pixelRow[0 + this.direction];
				this.leftHand.setFrame(Game.pixelRow[frameIdx] & 255);
				this.rightHand.flip = Game.pixelRow[0 + this.direction];
				this.rightHand.setFrame(Game.pixelRow[frameIdx] & 255);
				this.stateFlags |= 512;
				this.stateFlags |= 32768;
				this.stateFlags |= 131072;
			}
			// In save mode 2 the right hand is flipped: flip value 3 for any direction other than
			// 1, and flip value 1 when facing 1.
			if (Game.saveState[15] == 2) {
				if (this.direction != 1) {
					this.rightHand.setFlip((byte) (1 << this.direction), (byte) 3);
				} else {
					this.rightHand.setFlip((byte) (1 << this.direction), (byte) 1);
				}
			}
		}
		// The body attack box (hitBoxes[4..7]) is tested in mode 0. The result is not used here,
		// but a hit sets bit 256, which update reads on the next call to start the hit pause.
		left = this.speedX + this.hitBoxes[4];
		top = this.speedY + this.hitBoxes[5];
		right = this.speedX + this.hitBoxes[6];
		bottom = this.speedY + this.hitBoxes[7];
		this.attackArea(left, top, right, bottom, null, 0);
	}
	/**
	 * Tests one box against the 16 enemy slots at effectSlots[2..17], then against the map cells,
	 * and reports whether anything was hit. target is the hitting enemy, or null for this object's
	 * own attack, and is never tested against itself. mode 3 is a probe that returns on the
	 * first overlapping enemy without dealing damage.
	 */
	public boolean attackArea(int left, int top, int right, int bottom, final Enemy target, int mode) {
		if(gateKeyA != Guard.keys[8])return false;
		boolean hit = false;
		byte playerMode = Game.saveState[15];
		// A box whose left equals its right returns false before any enemy or map cell is tested.
		if (left == right) {
			return false;
		}
		for (int slot = 0; slot < 16; slot++) {
			final Enemy other = (Enemy) Game.effectSlots[2 + slot];
			// Skips the attacker itself, enemies with active 16 and enemies without bit 16. An
			// enemy also needs state bit 8, or state bit 32 together with hasSecondOffset.
			if (target != other && other.active != 16 * 1 && (other.stateFlags & 16) != 0) {
				if ((other.state & 8) != 0 || (other.state & 32) != 0 && hasSecondOffset(other)) {
					int inset = 0;
					// Chooses which four-int box of the enemy's hitBoxes to use: 8 for stepCount
					// 11 under mode 3 or 0, 4 when state bit 32 is set, otherwise 0. Zero-width
					// boxes are skipped.
					if (other.stepCount == 11 && (mode == 3 || mode == 0)) {
						inset = 8;
					} else if ((other.state & 32) == 0) {
					} else {
						inset = 4;
					}
					if (other.speedX + other.hitBoxes[2 + inset] == other.speedX + other.hitBoxes[0 + inset]) {
						continue;
					}
					if (other.speedX + other.hitBoxes[2 + inset] >= left && other.speedY + other.hitBoxes[3 + inset] >= top && other.speedX + other.hitBoxes[0 + inset] <= right && other.speedY + other.hitBoxes[1 + inset] <= bottom) {
					} else {
						continue;
					}
					// Once a mode-3 overlap is found, the probe result depends on the enemy.
					// stepCount 11 counts only when save byte 0 has bit 16 set, and typeFlags
					// 2097152 always counts. Either of those also forces attackLevel to 2.
					hit = true;
					if (mode == 3) {
						if (other.stepCount == 11 && (Game.saveState[0] & 16) != 0 || (other.typeFlags & 2097152) != 0) {
							this.attackLevel = 2;
							return true;
						} else if (other.stepCount == 11) {
							return false;
						} else {
							return true;
						}
					}
					int amount;
					// Enemy-on-enemy hit. The base amount is the attacker's unitFlags entry 2, or
					// the victim's own entry doubled when the attacker's stepCount is 13 or 15.
					// calcDamage then scales it, and the reaction depends on both stepCounts and
					// the victim's typeFlags.
					if (target != null) {
						if (target.stepCount == 13 || target.stepCount == 15) {
							amount = Game.unitFlags[other.typeId * 4 + 2] * 2;
						} else {
							amount = Game.unitFlags[target.typeId * 4 + 2];
						}
						amount = Game.calcDamage(Game.saveState[1] & 255, amount, Game.unitFlags[other.typeId * 4 + 1], Game.recordTable[other.typeId * 16 + 5] & 255, target != null, this.cooldown, 0, mode);
						if (target.stepCount == 8 && (other.typeFlags & 2097152) != 0) {
							other.setAction(8, other.speedX, other.speedY, -1, -1, 0);
						} else if (target.stepCount == 13 && other.stepCount == 11) {
							other.setAction(13, other.speedX, other.speedY, -1, -1, 0);
						} else if ((other.typeFlags & 8388608) != 0 && target.stepCount == 15) {
							other.stepMovement(this.speedX, this.speedY, amount, this.attackLevel >= 0, 0, 1, Game.unitFlags[other.typeId * 4 + 1]);
						} else if ((other.typeFlags & 8388608) == 0 && other.stepCount == 1) {
							other.stepMovement(this.speedX, this.speedY, amount, this.attackLevel >= 0, 9, 1, Game.unitFlags[other.typeId * 4 + 1]);
						}
					} else {
						// This object's own hit. stepCount 3 enemies are interacted with rather
						// than damaged, and stepCount 1 enemies take calcDamage of attackPower,
						// which becomes 0 for typeFlags 8388608.
						if (other.stepCount == 3) {
							this.interactEntity(other);
						} else if (other.stepCount == 1) {
							amount = Game.calcDamage(Game.saveState[1] & 255, this.attackPower, Game.unitFlags[other.typeId * 4 + 1], Game.recordTable[other.typeId * 16 + 5] & 255, target != null, this.cooldown, playerMode, mode);
							if ((other.typeFlags & 8388608) != 0) {
								amount = 0;
							}
							if (target == null) {
								if (mode == 1) {
									// Hand hits (mode 1) stun for 5 and body hits for 2.
									other.stunTimer = 5;
								} else {
									other.stunTimer = 2;
								}
								// When byte 15 is 3 and mode is 1, a negative result refills the
								// enemy and costs this object 1 life, ending the scan if that
								// emptied it. A non-negative result is added to the life short at
								// offset 2, capped at maxLife.
								if (playerMode != 3 || mode != 1) {
									if (amount < 0) {
										// Here a negative result is also shown as a number and
										// raises loopIndex by its size, clamped to 0..maxHealth,
										// without calling stepMovement.
										Game.showDamage(-amount, other.speedX + other.accumX >> 8, other.speedY + other.accumY >> 8, Game.damageOffset, other.width, other.height >> 1, 0);
										other.loopIndex -= amount;
										if (other.loopIndex < 0) {
											other.loopIndex = 0;
										} else if (other.loopIndex > other.maxHealth) {
											other.loopIndex = other.maxHealth;
										}
									} else {
										other.stepMovement(this.speedX, this.speedY, amount, this.attackLevel >= 0, Game.damageOffset, this.cooldown, Game.unitFlags[other.typeId * 4 + 1]);
									}
								} else {
									if (amount < 0) {
										other.loopIndex += -amount;
										other.active = 16 * 1 + 2 * 1;
										if (other.loopIndex < 0) {
											other.loopIndex = 0;
										} else if (other.loopIndex > other.maxHealth) {
											other.loopIndex = other.maxHealth;
										}
										Game.showDamage(-amount, other.speedX + other.accumX >> 8, other.speedY + other.accumY >> 8, Game.damageOffset, other.width, other.height >> 1, 0);
										// Costs 1 life with no knockback. applyRecoil returns true
										// on death or revive, and that ends the scan of the
										// remaining enemies.
										if (applyRecoil(1, false, 0)) {
											playerMode = 0;
											break;
										}
									} else {
										other.stepMovement(this.speedX, this.speedY, amount, this.attackLevel >= 0, Game.damageOffset, this.cooldown, Game.unitFlags[other.typeId * 4 + 1]);
										Game.showDamage(amount, this.speedX >> 8, this.speedY >> 8, 27, this.width, this.height >> 1, 0);
										int newLife = Game.readShort(Game.saveState, 2) + amount;
										if (newLife < 0) {
											newLife = 0;
										} else if (newLife > this.maxLife) {
											newLife = this.maxLife;
										}
										Game.writeShort(Game.saveState, 2, (short) newLife);
										Game.eventFlags |= 2;
									}
								}
							} else {
								other.stepMovement(this.speedX, this.speedY, amount, this.attackLevel >= 0, Game.damageOffset, 12, Game.unitFlags[other.typeId * 4 + 1]);
							}
						} else if (other.stepCount == 11) {
							// A stepCount-11 enemy reacts to a moving body hit only when save byte
							// 0 has bit 16, and to a hand hit only in save mode 1. Otherwise hit
							// is reset to false, which also discards hits already found on earlier
							// slots in this call.
							if (mode == 0 && (other.velocityX > 0 || other.velocityY > 0) && (Game.saveState[0] & 16) != 0) {
								other.setAction(13, other.speedX, other.speedY, -1, -1, 0);
							} else if (mode == 1 && playerMode == 1) {
								other.setAction(12 + 3, other.speedX, other.speedY, -1, -1, 0);
							} else {
								hit = false;
							}
						}
						if (hit) {
							// For hits from modes 0 to 2 the spark appears at the enemy box edge
							// facing this object: the left edge when facing direction 1, the right
							// edge otherwise. Higher modes put it at the enemy centre.
							if (mode <= 2) {
								if (this.direction == 1) {
									Game.spawnEffect(other.speedX + other.hitBoxes[0 + inset], this.speedY, 4, -1, 1028, 0, 0);
								} else {
									Game.spawnEffect(other.speedX + other.hitBoxes[2 + inset], this.speedY, 4, -1, 1028, 0, 0);
								}
							} else {
								Game.spawnEffect(other.speedX, other.speedY, 4, -1, 1028, 0, 0);
							}
						}
					}
				}
			}
		}
		// findTiles fills cursorIndex with packed cells: the low byte is the cell type and the
		// rest is the cell index. Row and column come from intBuffer[1] as the column count, and
		// px, py are the cell centre in 8.8. For example, 20 columns, cell 45 and 16-unit tiles
		// give row 2, column 5 and px = 88 << 8 = 22528.
		int tileCount = Game.findTiles(0, Game.cursorIndex, left, top, right, bottom);
		if (tileCount > 0) {
			for (int index = 0; index < tileCount; index++) {
				int cellValue = Game.cursorIndex[index];
				final int cellType = cellValue & 255;
				int cellIdx = cellValue >> 8;
				int row = cellIdx / Game.intBuffer[1];
				int col = cellIdx - row * Game.intBuffer[1];
				int px = col * Game.intBuffer[6] + (Game.intBuffer[6] >> 1) << 8;
				int py = row * Game.intBuffer[7] + (Game.intBuffer[7] >> 1) << 8;
				// Type 23 is never touched. With target set, only type 1 reacts, plus 19 and 20
				// when mode is 4 or 5. Without target, type 26 needs byte 15 equal to 2, and 19
				// and 20 never react.
				if (cellType == 0 + 23) {
					continue;
				}
				if (target != null) {
					if (cellType != 0 + 1 && !((cellType == 0 + 19 || cellType == 0 + 20) && (mode == 4 || mode == 5))) {
						continue;
					}
					// Rewriting the cell as (type + 1) << 2 clears its low two bits, which
					// moveStep reads as walkable, so a broken cell stops blocking.
					Game.byteBuffer[cellIdx] = (byte) (cellType + 1 << 2);
					int tileId = 0;
					switch(cellType) {
						case 0 + 19:
							tileId = 16 * 2;
							// Types 19 and 20 broken by an enemy's hit are counted in save byte
							// 30.
							Game.saveState[30]++;
							break;
						case 0 + 20:
							tileId = 16 * 2 + 6;
							Game.saveState[30]++;
							break;
						default:
							tileId = 16 * 2 + 6;
					}
					Game.spawnBubble(Game.layers[0], col, row, tileId, 0);
					Game.spawnEffect(px, py, 8, -1, -1, 0, 0);
					hit = true;
				} else if (cellType == 0 + 26 && playerMode == 2 || cellType != 0 + 26 && cellType != 0 + 19 && cellType != 0 + 20) {
					Game.byteBuffer[cellIdx] = (byte) (cellType + 1 << 2);
					int tileId;
					switch(cellType) {
						case 0 + 26:
							tileId = 16 * 2;
							break;
						default:
							tileId = 16 * 2 + 6;
					}
					Game.spawnBubble(Game.layers[0], col, row, tileId, 0);
					Game.spawnEffect(px, py, 4, -1, 1028, 0, 0);
					// Type 26 gets no second effect; the other breakable types get an extra type-6
					// effect.
					if (cellType == 0 + 26 || cellType == 0 + 19) {
					} else {
						Game.spawnEffect(px, py, 6, -1, -1, 0, -1);
					}
					hit = true;
				}
			}
		}
		// Only a mode-0 hit while bit 2 is clear sets bit 256, which update turns into the hit
		// pause.
		if (hit && (this.stateFlags & 2) == 0 && mode == 0) {
			this.stateFlags |= 256;
		}
		return hit;
	}
	/**
	 * A negative amount skips the damage and only checks for death and applies knockback. At 0
	 * life, byte 24 decides the outcome. If it is 0, the pending save is flushed and active
	 * becomes 4. Otherwise one is spent, life is refilled and active becomes 6. Returns true only
	 * in those two cases.
	 */
	public boolean applyRecoil(int amount, boolean knockback, int effect) {
		if(gateKeyA != Guard.keys[8])return false;
		// Life is clamped to 0..maxLife, so damage larger than the remaining life only empties it.
		if (amount >= 0) {
			int newValue = Game.readShort(Game.saveState, 2) - amount;
			if (newValue < 0) {
				newValue = 0;
			} else if (newValue > this.maxLife) {
				newValue = this.maxLife;
			}
			Game.writeShort(Game.saveState, 2, (short) newValue);
			Game.eventFlags |= 2;
			Game.showDamage(amount, this.speedX >> 8, this.speedY >> 8, effect, this.width, this.height >> 1, 0);
			Game.spawnEffect(this.speedX, this.speedY, 4, -1, 1027, this.flip, -1);
			Game.markDirty(GameScreen.pending);
		}
		if (Game.readShort(Game.saveState, 2) <= 0) {
			if (Game.saveState[24] == 0) {
				Game.eventFlags |= 16;
				Game.flushPendingSave();
				this.repeatCount = 16;
				this.active = 16 * 0 + 4;
				this.stateFlags &= ~(512 | 32768);
			} else {
				Game.saveState[24]--;
				Game.writeShort(Game.saveState, 2, (short) this.maxLife);
				Game.eventFlags |= 2;
				this.stateFlags |= 64;
				this.stateFlags &= ~1;
				this.repeatCount = 16;
				this.active = 16 * 0 + 6;
				int spawned = Game.spawnEffect(this.speedX, this.speedY, 6, 1, 1028, 0, -1);
				if (spawned != -1) {
					((Enemy) Game.effectSlots[spawned]).launch();
				}
			}
			return true;
		}
		// Bit 128 drives velocity in moveStep. Bit 64 is added only for real damage and makes
		// update blink the body, and checkTouch ignores further contact damage while it is set.
		// Both bits last for repeatCount updates.
		if (knockback) {
			this.stateFlags |= 128;
			if (amount >= 0) {
				this.stateFlags |= 64;
			}
			this.velocityY = 0;
			this.velocityX = 0;
			// Knockback is 3072 (12 whole units) for 4 updates: direction 0 gives +y, 2 gives
			// -y, 3 gives +x and 1 gives -x.
			if (this.direction == 0) {
				this.velocityY = 3 * 1024;
			} else if (this.direction == 2) {
				this.velocityY = -3 * 1024;
			} else if (this.direction == 3) {
				this.velocityX = 3 * 1024;
			} else if (this.direction == 1) {
				this.velocityX = -3 * 1024;
			}
			this.repeatCount = 4;
		}
		return false;
	}
	/**
	 * typeFlags 67108864 makes the enemy die. typeFlags 32768 reads a 5-byte packetBytes record
	 * per typeId: byte 3 is an item index and byte 4 a frame. While that item's flag is clear, an
	 * effect spawns when Game.rollChance(12) returns 0. Once the flag is set, the enemy shows the
	 * recorded frame unless flagByte is -1.
	 */
	public void interactEntity(Enemy target) {
		if(gateKeyC != Guard.keys[10])return;
		byte playerMode = Game.saveState[15];
		if ((target.typeFlags & 67108864) != 0) {
			target.die(true, false);
		} else if ((target.typeFlags & 32768) != 0) {
			int spriteIdx = Game.packetBytes[target.typeId * 5 + 3] & 255;
			byte flagByte = Game.packetBytes[target.typeId * 5 + 4];
			if (!Game.getBit(Game.saveState, spriteIdx, 0, 2, Game.itemFlagsOffset)) {
				if (Game.rollChance(12) == 0) {
					short delay = Game.indexList[168 + spriteIdx];
					Game.spawnEffect(target.speedX, target.speedY + 0, 12, delay, 1028, 0, -1);
				}
			} else if (flagByte != -1) {
				if (target.getAnimation() != (flagByte & 255)) {
					target.selectFrame(flagByte);
				}
			}
		}
	}
	/**
	 * Always launches target and returns 0.
	 */
	public int performAction(Enemy target) {
		if(gateKeyD != Guard.keys[11])return 0;
		int slot = 0;
		// stepCount 6 pickups: subType 0 restores half of maxLife, rounded down (maxLife 7
		// restores 3) and capped at maxLife. subType 1 adds a revive to save byte 24, which
		// applyRecoil spends. subType 2 adds score. Other subTypes do nothing but still launch.
		if (target.stepCount == 6) {
			switch(target.subType & 255) {
				case 0: {
					int restored = Game.readShort(Game.saveState, 2) + this.maxLife * 50 / 100;
					if (restored > this.maxLife) {
						restored = this.maxLife;
					}
					Game.writeShort(Game.saveState, 2, (short) restored);
					Game.eventFlags |= 2;
					break;
				}
				case 1: {
					if ((Game.saveState[24] & 255) < 255) {
						Game.saveState[24]++;
					}
					break;
				}
				case 2: {
					Game.addScore(Game.headerBytes[19 + ((target.subType & 255) - 2)] & 255);
					break;
				}
			}
		} else {
			switch(target.typeId) {
				// Types 6 to 8 unlock their slot and then share the collect path with 5 and 11 to
				// 13. Save byte 4 gains 3, or 1 for type 5. Type 5 adds a revive to byte 24. Types
				// 6, 7 and 8 raise bytes 18, 16 and 17, and updateAttack reads bytes 16 and 17 as
				// hand levels. Types 11, 12 and 13 set item flags 1, 0 and 2 instead. Other
				// typeIds skip straight to applyEvent.
				case 6:
				case 7:
				case 8:
					Game.unlockSlot(target.typeId);
					//$FALL-THROUGH$
				case 5:
				case 11:
				case 12:
				case 13: {
					Game.loadMap(10, false);
					Game.saveState[4] += target.typeId != 5 ? 3 : 1;
					if (target.saveFlagBit != -1) {
						Game.setBit(Game.saveState, target.saveFlagBit, 0, 1, 31);
					}
					int statIdx = 0;
					switch(target.typeId) {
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
					}
					if (statIdx == 0) {
						Game.setBit(Game.saveState, slot, 0, 2, Game.itemFlagsOffset);
						Game.saveState[4] += 0;
					} else if ((Game.saveState[statIdx] & 255) + 1 <= 255) {
						Game.saveState[statIdx] = (byte) ((Game.saveState[statIdx] & 255) + 1);
					}
					Game.eventFlags |= 2;
					Game.markDirty(target);
					break;
				}
			}
			Game.applyEvent(2, target.typeId);
			Game.updateSpriteVisibility();
		}
		target.launch();
		return 0;
	}
	public boolean checkTouch() {
		if(gateKeyC != Guard.keys[10])return false;
		boolean changed = false;
		// Tests the body box hitBoxes[0..3] against each enemy's hitBoxes[4..7]. Damaging contact
		// (state bit 2) is ignored while bit 64 is set. It costs defense-reduced damage with
		// knockback, or knockback only when GameScreen.mode is 10, and it ends the scan. Contacts
		// with state bit 4 are picked up, and several can be collected in one call.
		int left = this.speedX + this.hitBoxes[0];
		int top = this.speedY + this.hitBoxes[1];
		int right = this.speedX + this.hitBoxes[2];
		int bottom = this.speedY + this.hitBoxes[3];
		byte prevState = this.active;
		for (int idx = 0; idx < 16; idx++) {
			final Enemy other = (Enemy) Game.effectSlots[2 + idx];
			if ((other.stateFlags & 16) != 0) {
				if (!hasSecondOffset(other) || other.speedX + other.hitBoxes[6] < left || other.speedY + other.hitBoxes[7] < top || other.speedX + other.hitBoxes[4] > right || other.speedY + other.hitBoxes[5] > bottom) {
					continue;
				}
				if ((this.stateFlags & 64) == 0 && (other.state & 2) != 0) {
					if (GameScreen.mode != 10) {
						this.applyRecoil(other.attackDamage(this.defensePower), true, Game.damageOffset);
					} else {
						this.applyRecoil(-1, true, -1);
					}
					changed = true;
					break;
				} else if ((other.state & 4) != 0) {
					this.performAction(other);
				}
			}
		}
		// Returns true when the contact changed active (for example death sets 4 and revive sets
		// 6) or damage was taken, which makes update stop its frame early.
		if (this.active != prevState || changed) {
			return true;
		}
		return false;
	}
	/**
	 * Looks up what lies under the box. No objects clears event bits 32768 and 65536, and a
	 * blocking layer returns false. A sprite value with bit 4096 sets Game.fontSize to its low 12
	 * bits plus 247, and resets it to -1 when the lookup fails or that flag bit is already set.
	 * Background 2 sets bits 32768 and 131072 once, and background 1 sets 32768 and spawns an
	 * effect every 8th frame. Callers in this class do not use the return value, only the flag and
	 * field changes.
	 */
	public boolean canMoveBox(int left, int top, int right, int bottom) {
		if(gateKeyD != Guard.keys[11])return false;
		if (Game.countRegionObjects(left, top, right, bottom) == 0) {
			Game.eventFlags &= ~(32768 | 65536);
			return false;
		}
		if (Game.foundLayer != -1) {
			if (Game.isLayerBlocking(Game.foundLayer)) {
				return false;
			}
		}
		if (Game.foundSprite != -1 && (Game.eventFlags & 128) == 0) {
			int spriteValue = (Game.foundSprite & 65535) >> 0;
			if ((spriteValue & 4096) != 0) {
				Game.ammo = 0;
				Game.fontSize = (spriteValue & 4095) + 256 - 9;
				if (Game.lookupValue(0, Game.fontSize) == -2 || Game.getBit(Game.saveState, Game.fontSize - 256 + 9, 0, 1, Game.hitCount)) {
					Game.fontSize = -1;
					return false;
				}
			}
		}
		if (Game.foundBackground != -1) {
			if (Game.foundBackground == 2) {
				if ((Game.eventFlags & 32768) == 0) {
					Game.eventFlags |= (32768 | 131072);
				}
				return false;
			} else if (Game.foundBackground == 1) {
				Game.eventFlags |= 32768;
				if (GameScreen.frame % 8 == 0) {
					Game.spawnEffect(this.speedX, this.speedY, 6, 0, 1028, 0, -1);
				}
				return false;
			}
		}
		return true;
	}
	public int update() {
		if(gateKeyC != Guard.keys[10])return 0;
		int dy = 0;
		int dx = 0;
		int frame = 0;
		// Bit 2 suspends all player logic, including timers and attacks.
		if ((this.stateFlags & 2) != 0) {
			return 0;
		}
		// Bit 256 from a body hit toggles bit 4 and sets the pause to 0 for charge 0 and to 2
		// otherwise, since both remaining branches give 2. Without a new hit, the pause counts
		// down and clears bit 4 at zero.
		if ((this.stateFlags & 256) != 0) {
			this.stateFlags ^= 4;
			this.stateFlags &= ~256;
			if (this.attackLevel < 1 * 1) {
				this.pauseTimer = 0;
			} else if (this.attackLevel > 1 * 1 && this.attackLevel <= 5 * 2) {
				this.pauseTimer = 2;
			} else {
				this.pauseTimer = 2;
			}
		} else {
			this.pauseTimer--;
			if ((this.pauseTimer <= 0)) {
				this.stateFlags &= ~4;
				this.pauseTimer = 0;
			}
		}
		// During damage (bit 64) bit 1 flips every update, which paint uses to blink the shadow
		// and trails. Knockback alone keeps bit 1 set. When repeatCount runs out, both bits are
		// cleared and bit 1 is restored.
		if ((this.stateFlags & 128) != 0 || (this.stateFlags & 64) != 0) {
			if ((this.stateFlags & 64) != 0) {
				this.stateFlags ^= 1;
			} else {
				this.stateFlags |= 1;
			}
			this.repeatCount--;
			if (this.repeatCount <= 0) {
				this.repeatCount = 0;
				this.stateFlags &= ~(128 | 64);
				this.stateFlags |= 1;
			}
		}
		if (this.cooldown > 0) {
			this.cooldown -= 3;
		}
		switch(this.active) {
			// Active 4 follows death with no revive left. The body faces direction 1 and emits an
			// effect every 4th frame. Once repeatCount reaches zero, the message is shown on this
			// and every later update, because the counter keeps falling.
			case 16 * 0 + 4: {
				this.stateFlags &= ~(32768 | 32 | 512);
				this.direction = 1;
				frame = Game.pixelRow[944 + this.direction] & 255;
				if (getFrameIndex() != frame || mode != 1 << this.direction) {
					setFrameWithFlip(frame, (byte) (1 << this.direction), Game.pixelRow[0 + this.direction]);
				}
				if (GameScreen.frame % 4 == 0) {
					Game.spawnEffect(this.speedX + 6 * 1024, this.speedY, 7, -1, 1028, 0, -1);
				}
				this.repeatCount--;
				if (this.repeatCount <= 0) {
					this.stateFlags |= 1;
					Game.showMessage(19 * 16 + 2);
				}
				break;
			}
			case 16 * 0 + 5: {
				this.direction = 1;
				frame = Game.pixelRow[12 + this.direction] & 255;
				if (getFrameIndex() != frame || mode != 1 << this.direction) {
					setFrameWithFlip(frame, (byte) (1 << this.direction), Game.pixelRow[0 + this.direction]);
				}
				break;
			}
			// Active 6 follows a revive and waits 16 updates before returning to normal control.
			case 16 * 0 + 6: {
				this.repeatCount--;
				if (this.repeatCount <= 0) {
					this.repeatCount = 16;
					this.active = 0;
				}
				break;
			}
			default: {
				// Movement runs when key bit 1 is up and no attack has started, or while the entry
				// animation (bit 65536) plays. During the entry animation keys are not read, so
				// targetDir stays -1 and the idle branch finishes the animation.
				if ((Game.keyBits & 1) == 0 && (this.stateFlags & 32) == 0 || (this.stateFlags & 65536) != 0) {
					int targetDir = -1;
					dy = 0;
					dx = 0;
					if ((this.stateFlags & 65536) == 0) {
						if ((Game.keyBits & 4) != 0) {
							this.directionFlags |= 1;
							this.directionFlags &= ~4;
							targetDir = this.facing;
							dy = -this.lastTick;
							this.stateFlags |= 16384;
						} else if ((Game.keyBits & 8) != 0) {
							this.directionFlags |= 4;
							this.directionFlags &= ~1;
							targetDir = this.facing;
							dy = this.lastTick;
							this.stateFlags |= 16384;
						}
						// Horizontal keys override the vertical targetDir, so a diagonal move uses
						// both dx and dy but faces left or right. Reversing sets cameraSpeed to
						// 4096 so the camera lead swings across.
						if ((Game.keyBits & 16) != 0) {
							if ((this.directionFlags & 8) == 0) {
								this.cameraSpeed = 4 * 1024;
							}
							this.directionFlags |= 8;
							this.directionFlags &= ~2;
							targetDir = 3;
							dx = -this.frameDelay;
							this.facing = 3;
							this.stateFlags |= 16384;
						} else if ((Game.keyBits & 32) != 0) {
							if ((this.directionFlags & 2) == 0) {
								this.cameraSpeed = 4 * 1024;
							}
							this.directionFlags |= 2;
							this.directionFlags &= ~8;
							targetDir = 1;
							dx = this.frameDelay;
							this.facing = 1;
							this.stateFlags |= 16384;
						}
					}
					if (targetDir == -1) {
						this.active = 0;
						// Idle frames in priority order: entry animation, then the stop frame
						// after walking (bit 16384), then the standing frame. Each special bit
						// clears when its animation finishes. Changing frames resets the step
						// sizes to 1280 and jumpFrames to 8.
						if ((this.stateFlags & 65536) != 0) {
							frame = Game.pixelRow[36 * 16 + this.direction] & 255;
							if (isFinished(this)) {
								this.stateFlags &= ~65536;
							}
						} else if ((this.stateFlags & 16384) != 0) {
							frame = Game.pixelRow[4 * 16 + 8 + this.direction] & 255;
							if (isFinished(this)) {
								this.stateFlags &= ~16384;
							}
						} else {
							frame = Game.pixelRow[12 + this.direction] & 255;
						}
						if (getFrameIndex() != frame) {
							this.lastTick = 1280;
							this.frameDelay = 1280;
							this.jumpFrames = 8;
							selectFrame(frame);
						}
						// While knocked back and idle, a zero move still lets moveStep apply the
						// knockback velocity.
						if ((this.stateFlags & 128) != 0) {
							moveStep(0, 0, this.direction, false);
						}
					} else {
						this.active = 1;
						// When the sprite is not yet turned to the new direction, the first step
						// is halved, for example 1280 to 640.
						if (mode != 1 << targetDir) {
							dx >>= 1;
							dy >>= 1;
						}
						moveStep(dx, dy, targetDir, true);
					}
					canMoveBox(this.speedX + this.hitBoxes[0], this.speedY + this.hitBoxes[1], this.speedX + this.hitBoxes[2], this.speedY + this.hitBoxes[3]);
				} else {
					this.updateAttack();
					this.stateFlags &= ~16384;
				}
				// Hand reach and vertical offset in whole units: 110 / +4 for the left hand and
				// 120 / -2 for the right, or 120 / -12 for both in save mode 2. These match
				// drawPart, so the hit boxes sit where the hands are drawn. A hit sets bit 524288
				// or 1048576, and drawPart then ends that hand.
				int leftReach = 110;
				int leftOffsetY = 4;
				int rightReach = 120;
				int rightOffsetY = -2;
				if (Game.saveState[15] == 2) {
					rightReach = 120;
					leftReach = 120;
					rightOffsetY = -12;
					leftOffsetY = -12;
				}
				if ((this.stateFlags & (512 | 32768)) != 0) {
					int leftShiftX = ((this.leftHand.flip & 2) == 0 ? leftReach : -leftReach) << 8;
					int rightShiftX = ((this.rightHand.flip & 2) == 0 ? rightReach : -rightReach) << 8;
					if ((this.stateFlags & 512) != 0) {
						if (attackArea(this.lastX + this.leftHand.hitBoxes[4] + leftShiftX, this.lastY + this.leftHand.hitBoxes[5] + (leftOffsetY << 8), this.lastX + this.leftHand.hitBoxes[6] + leftShiftX, this.lastY + this.leftHand.hitBoxes[7] + (leftOffsetY << 8), null, 1)) {
							this.stateFlags |= 524288;
						}
					}
					if ((this.stateFlags & 32768) != 0) {
						if (attackArea(this.lastX + this.rightHand.hitBoxes[4] + rightShiftX, this.lastY + this.rightHand.hitBoxes[5] + (rightOffsetY << 8), this.lastX + this.rightHand.hitBoxes[6] + rightShiftX, this.lastY + this.rightHand.hitBoxes[7] + (rightOffsetY << 8), null, 1)) {
							this.stateFlags |= 1048576;
						}
					}
				}
				// After a contact changed state, canMoveBox is refreshed for the new position and
				// the frame ends.
				if (checkTouch()) {
					canMoveBox(this.speedX + this.hitBoxes[0], this.speedY + this.hitBoxes[1], this.speedX + this.hitBoxes[2], this.speedY + this.hitBoxes[3]);
					return 0;
				}
				break;
			}
		}
		return 0;
	}
	public boolean moveStep(int dx, int dy, int dir, boolean checkEnemies) {
		if(gateKeyB != Guard.keys[9])return false;
		int oldLeft = this.speedX + this.hitBoxes[0];
		int oldTop = this.speedY + this.hitBoxes[1];
		int oldRight = this.speedX + this.hitBoxes[2];
		int oldBottom = this.speedY + this.hitBoxes[3];
		// Knockback adds the stored velocity and then decays one axis, x first, by 768 toward a
		// floor of ±256. For example, velocityX 3072 moves the body 3072, 2304, 1536 and 768 on
		// four successive steps.
		if ((this.stateFlags & 128) != 0) {
			dx += this.velocityX;
			dy += this.velocityY;
			if (Math.abs(this.velocityX) > 1 * 256) {
				this.velocityX -= this.velocityX <= 0 ? -3 * 256 : 3 * 256;
				if (Math.abs(this.velocityX) < 1 * 256) {
					this.velocityX = this.velocityX <= 0 ? -1 * 256 : 1 * 256;
				}
			} else if (Math.abs(this.velocityY) > 1 * 256) {
				this.velocityY -= this.velocityY <= 0 ? -3 * 256 : 3 * 256;
				if (Math.abs(this.velocityY) < 1 * 256) {
					this.velocityY = this.velocityY <= 0 ? -1 * 256 : 1 * 256;
				}
			}
		}
		int nextX = this.speedX + dx;
		int nextY = this.speedY + dy;
		// Clamps the centre to the map size in intBuffer[4] and [5]. A value past W << 8 snaps to
		// (W - 1) << 8.
		if (nextX < 0 * 1) {
			nextX = 0;
		} else if (nextX > Game.intBuffer[4] << 8) {
			nextX = Game.intBuffer[4] - 1 * 1 << 8;
		}
		if (nextY < 0 * 1) {
			nextY = 0;
		} else if (nextY > Game.intBuffer[5] << 8) {
			nextY = Game.intBuffer[5] - 1 * 1 << 8;
		}
		int boxLeft = nextX + this.hitBoxes[0];
		int boxTop = nextY + this.hitBoxes[1];
		int boxRight = nextX + this.hitBoxes[2];
		int boxBottom = nextY + this.hitBoxes[3];
		// During the hit pause the sprite keeps its frame and direction, so the body does not turn
		// while the hit freeze lasts.
		if ((this.stateFlags & 4) == 0) {
			byte frame = Game.pixelRow[16 + dir];
			if (getFrameIndex() != frame || mode != 1 << dir) {
				this.direction = dir;
				setFrameWithFlip(frame, (byte) (1 << this.direction), Game.pixelRow[0 + this.direction]);
			}
		}
		// An overlapping solid enemy (collisionFlags 2, stateFlags 16, state 1) refuses the whole
		// move. Unless it has typeFlags 268435456, this object also gets knockback without damage,
		// and typeFlags-4 enemies are pushed ±3072 away along facing. That velocity is then
		// shifted into the enemy's own larger fixed-point scale.
		if (checkEnemies) {
			for (int slot = 0; slot < 16; slot++) {
				final Enemy other = (Enemy) Game.effectSlots[2 + slot];
				if ((other.collisionFlags & 2) != 0 && (other.stateFlags & 16) != 0 && (other.state & 1) != 0) {
					if (other.speedX + other.hitBoxes[2] >= boxLeft && other.speedY + other.hitBoxes[3] >= boxTop && other.speedX + other.hitBoxes[0] <= boxRight && other.speedY + other.hitBoxes[1] <= boxBottom) {
					} else {
						continue;
					}
					if ((other.typeFlags & 268435456) == 0) {
						applyRecoil(-1, true, -1);
						if ((other.typeFlags & 4) != 0) {
							other.velocityX = this.facing != 3 ? 3 * 1024 : -3 * 1024;
							if (this.facing != 3 && this.facing != 1) {
								other.velocityY = this.facing != 0 ? 3 * 1024 : -3 * 1024;
							} else {
								other.velocityY = 0;
							}
							other.stateFlags |= 32;
							other.velocityY <<= 8;
							other.velocityX <<= 8;
						}
					}
					return false;
				}
			}
		}
		int cols = Game.intBuffer[1];
		int rows = Game.intBuffer[2];
		int tileW = Game.intBuffer[6];
		int tileH = Game.intBuffer[7];
		int minX = 0 * 1;
		int minY = 0 * 1;
		int mapPxW = cols * tileW << 8;
		int mapPxH = rows * tileH << 8;
		// Shifts the box back inside the map's pixel area, cols * tileW by rows * tileH, before
		// the tile lookup so every corner index lies inside byteBuffer.
		if (boxLeft < minX) {
			int shift = boxLeft - minX;
			nextX -= shift;
			boxLeft -= shift;
			boxRight -= shift;
		} else if (boxRight >= mapPxW) {
			int shift = boxRight - mapPxW + 1;
			nextX -= shift;
			boxLeft -= shift;
			boxRight -= shift;
		}
		if (boxTop < minY) {
			int shift = boxTop - minY;
			nextY -= shift;
			boxTop -= shift;
			boxBottom -= shift;
		} else if (boxBottom >= mapPxH) {
			int shift = boxBottom - mapPxH + 1;
			nextY -= shift;
			boxTop -= shift;
			boxBottom -= shift;
		}
		// tile columns and rows touched by the moved box
		int colLeft = (boxLeft >> 8) / tileW;
		int rowTop = (boxTop >> 8) / tileH;
		int colRight = (boxRight >> 8) / tileW;
		int rowBottom = (boxBottom >> 8) / tileH;
		// blocked corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
		int blockMask = 0;
		// A cell blocks when its low two bits are 1 or 2. attackArea's rewrite of broken cells
		// clears these bits.
		int cell = Game.byteBuffer[rowTop * cols + colLeft] & 3;
		if (cell == 1 || cell == 2) {
			blockMask |= 1;
		}
		cell = Game.byteBuffer[rowTop * cols + colRight] & 3;
		if (cell == 1 || cell == 2) {
			blockMask |= 2;
		}
		cell = Game.byteBuffer[rowBottom * cols + colLeft] & 3;
		if (cell == 1 || cell == 2) {
			blockMask |= 4;
		}
		cell = Game.byteBuffer[rowBottom * cols + colRight] & 3;
		if (cell == 1 || cell == 2) {
			blockMask |= 8;
		}
		int pushY = 0;
		int pushX = 0;
		// Masks 6, 9 and 15 (opposite corners, or all four) reach the final else, and the move is
		// refused with speedX and speedY unchanged. A single blocked corner is resolved on one
		// axis only. The axis depends on whether the box before the move (oldLeft, oldRight) already
		// lay past that tile edge. When the overlap on the other axis is at most 12 whole units, a
		// 1024 nudge is added so the box slides round the corner.
		if (blockMask != 0) {
			if (blockMask == 8) {
				int edge = colRight * tileW << 8;
				if (oldRight > edge) {
					int overlap = boxRight - edge;
					// Pushes the bottom edge to the last pixel above row rowBottom. With 16-unit
					// tiles, row 3 and a bottom edge at 12416 (48.5 units), the push is 12416 -
					// 47*256 = 384, which leaves the edge at 47 units.
					pushY = boxBottom - (rowBottom * tileH - 1 << 8);
					if (overlap >> 8 <= 12) {
						pushX = 1024;
					}
				} else {
					int overlap = boxBottom - (rowBottom * tileH << 8);
					pushX = boxRight - (colRight * tileW - 1 << 8);
					if (overlap >> 8 <= 12) {
						pushY = 1024;
					}
				}
			} else if (blockMask == 4) {
				// For a blocked bottom-left cell, edge is the last pixel column of that tile, so
				// the checks mirror the bottom-right case.
				int edge = colLeft * tileW + tileW - 1 << 8;
				if (oldLeft < edge) {
					int overlap = edge - boxLeft;
					pushY = boxBottom - (rowBottom * tileH - 1 << 8);
					if (overlap >> 8 <= 12) {
						pushX = -1024;
					}
				} else {
					int overlap = boxBottom - (rowBottom * tileH << 8);
					pushX = boxLeft - (colLeft * tileW + tileW << 8);
					if (overlap >> 8 <= 12) {
						pushY = 1024;
					}
				}
			} else if (blockMask == 2) {
				int edge = colRight * tileW << 8;
				if (oldRight > edge) {
					int overlap = boxRight - edge;
					pushY = boxTop - (rowTop * tileH + tileH << 8);
					if (overlap >> 8 <= 12) {
						pushX = 1024;
					}
				} else {
					int overlap = (rowTop * tileH + tileH - 1 << 8) - boxTop;
					pushX = boxRight - (colRight * tileW - 1 << 8);
					if (overlap >> 8 <= 12) {
						pushY = -1024;
					}
				}
			} else if (blockMask == 1) {
				int edge = colLeft * tileW + tileW - 1 << 8;
				if (oldLeft < edge) {
					int overlap = edge - boxLeft;
					pushY = boxTop - (rowTop * tileH + tileH << 8);
					if (overlap >> 8 <= 12) {
						pushX = -1024;
					}
				} else {
					int overlap = (rowTop * tileH + tileH - 1 << 8) - boxTop;
					pushX = boxLeft - (colLeft * tileW + tileW << 8);
					if (overlap >> 8 <= 12) {
						pushY = -1024;
					}
				}
			} else if (blockMask == 12) {
				pushY = boxBottom - (rowBottom * tileH - 1 << 8);
			} else if (blockMask == 10) {
				pushX = boxRight - (colRight * tileW - 1 << 8);
			} else if (blockMask == 5) {
				pushX = boxLeft - (colLeft * tileW + tileW << 8);
			} else if (blockMask == 3) {
				pushY = boxTop - (rowTop * tileH + tileH << 8);
			} else if (blockMask == 11) {
				pushY = boxTop - (rowTop * tileH + tileH << 8);
				pushX = boxRight - (colRight * tileW - 1 << 8);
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
		// The push is subtracted, so a positive push moves the body up or left and a negative one
		// moves it down or right.
		nextY = nextY - pushY;
		nextX = nextX - pushX;
		this.speedX = nextX;
		this.speedY = nextY;
		this.jumpFrames--;
		if (this.jumpFrames <= 0) {
			this.jumpFrames = 0;
			this.active = 2;
			this.lastTick = 1280 * 7 / 5;
			this.frameDelay = 1280 * 7 / 5;
		}
		return true;
	}
	/**
	 * The camera is placed from the current lead before the lead moves toward ±12 * 1024. For
	 * example, after turning left from +12288 with speed 4096, the lead becomes 8192, 4352, 768,
	 * -2560, -5632, -8448, -11008 and then clamps at -12288 on the eighth call.
	 */
	public void updateCamera() {
		if(gateKeyC != Guard.keys[10])return;
		Game.setLayerPosition(0, this.speedX + this.cameraOffsetX >> 8, this.speedY - 9 * 1024 >> 8, false, true);
		Game.updateSpriteCollisions();
		if ((this.directionFlags & 8) != 0) {
			this.cameraOffsetX -= this.cameraSpeed;
			if (this.cameraOffsetX < -12 * 1024) {
				this.cameraOffsetX = -12 * 1024;
			}
		} else {
			this.cameraOffsetX += this.cameraSpeed;
			if (this.cameraOffsetX > 12 * 1024) {
				this.cameraOffsetX = 12 * 1024;
			}
		}
		this.cameraSpeed -= 256;
		if (this.cameraSpeed < 256) {
			this.cameraSpeed = 256;
		}
	}
	public void paint(final Graphics graphics) {
		if(gateKeyB != Guard.keys[9])return;
		int x = 0;
		int y = 0;
		// While event bit 65536 is set, the player is drawn only on odd frames.
		if ((Game.eventFlags & 65536) != 0) {
			if ((Game.eventFlags & 65536) == 0) {
				return;
			}
			if ((GameScreen.frame & 1) == 0) {
				return;
			}
		}
		// The shadow image sits at the body box centre, 12 pixels left and 7 up, and only while
		// bit 1 is set.
		if ((this.stateFlags & 1) != 0) {
			x = Game.offsetX + ((this.hitBoxes[0] + this.hitBoxes[2] >> 1) + this.xFixed >> 8) - 12;
			y = Game.offsetY + ((this.hitBoxes[1] + this.hitBoxes[3] >> 1) + this.yFixed >> 8) - 7;
			graphics.drawImage(Game.finishAction[6].images[0], x, y, Graphics.TOP | Graphics.LEFT);
		}
		super.paint(graphics);
		// In save mode 2, sword trails are drawn 30720 (120 whole units) to the side the left hand
		// faces. The hand box's top and bottom are swapped per flip so each line slants with the
		// swing.
		if ((this.stateFlags & 1) != 0 && Game.saveState[15] == 2) {
			x = Game.offsetX + (this.worldX >> 8);
			int baseY = Game.offsetY + (this.worldY >> 8);
			x = x << 8;
			baseY = baseY << 8;
			int leftY1;
			int leftY2;
			int rightY1;
			int rightY2;
			if ((this.leftHand.flip & 2) != 0) {
				x = x - 30720;
				leftY1 = this.leftHand.hitBoxes[7];
				leftY2 = this.leftHand.hitBoxes[5];
				rightY1 = this.rightHand.hitBoxes[5];
				rightY2 = this.rightHand.hitBoxes[7];
			} else {
				x = x + 30720;
				leftY1 = this.leftHand.hitBoxes[5];
				leftY2 = this.leftHand.hitBoxes[7];
				rightY1 = this.rightHand.hitBoxes[7];
				rightY2 = this.rightHand.hitBoxes[5];
			}
			drawTrail(graphics, this.leftHand, 512, x, baseY + leftY1, baseY + leftY2);
			drawTrail(graphics, this.rightHand, 32768, x, baseY + rightY1, baseY + rightY2);
		}
		// Hands are drawn with the same reach and offsets that update uses for their hit boxes.
		if ((this.stateFlags & 2) == 0) {
			x = 110;
			y = 4;
			drawPart(graphics, this.leftHand, x, y, 512, 524288);
			x = 120;
			y = -2;
			drawPart(graphics, this.rightHand, x, y, 32768, 1048576);
		}
	}
	/**
	 * Only while flagBit is set and the hand frame is done, draws a white line from the hand box's
	 * left at y2 to its right at y1, both raised 12 units, with a green line one pixel to each
	 * side.
	 */
	public void drawTrail(final Graphics graphics, final AnimationPlayer hand, int flagBit, int x, int y1, int y2) {
		if(gateKeyB != Guard.keys[9])return;
		if ((this.stateFlags & flagBit) != 0) {
			if (isFrameDone(hand)) {
				int lineX1 = x + hand.hitBoxes[4] >> 8;
				int lineY1 = y1 - (1 + 2) * 1024 >> 8;
				int lineX2 = x + hand.hitBoxes[6] >> 8;
				int lineY2 = y2 - (1 + 2) * 1024 >> 8;
				graphics.setColor(0xffffff);
				graphics.drawLine(lineX1, lineY2, lineX2, lineY1);
				graphics.setColor(0xff00);
				graphics.drawLine(lineX1 + 1, lineY2, lineX2 + 1, lineY1);
				graphics.drawLine(lineX1 - 1, lineY2, lineX2 - 1, lineY1);
			}
		}
	}
	/**
	 * Draws while its hand flag or 2048 is set. A finished animation clears them, and a recorded
	 * hit (hitFlag) clears the hand after this one frame.
	 */
	public void drawPart(final Graphics graphics, final AnimationPlayer hand, int reach, int offsetY, int flagBit, int hitFlag) {
		if(gateKeyB != Guard.keys[9])return;
		// Save mode 2 overrides reach to 120 and offsetY to -12, matching update's hit boxes.
		if (Game.saveState[15] == 2) {
			reach = 15 * 1 * 8;
			offsetY = -12;
		}
		if ((this.stateFlags & (flagBit | 2048)) != 0) {
			int dx = (hand.flip & 2) == 0 ? reach : -reach;
			hand.drawFrame(graphics, (this.worldX >> 8) + dx, (this.worldY >> 8) + ((this.stateFlags & 2048) == 0 ? 1 * 0 : 0) + offsetY);
			if (isFinished(hand)) {
				this.stateFlags &= ~(flagBit | 2048);
			}
			// The hand animation advances once per paint call, after the frame is drawn and after
			// the finished check.
			hand.advance();
			if ((this.stateFlags & hitFlag) != 0) {
				this.stateFlags &= ~(flagBit | hitFlag);
			}
		}
	}
}
