import javax.microedition.lcdui.Graphics;

public class Player2 extends AnimationPlayer {

	public int jumpFrames;
	public int attackLevel;
	public int maxLife;
	public int attackPower;
	public int defensePower;
	public int cooldown;
	public int velocityX;
	public int velocityY;
	public int pauseTimer;
	public int facing;
	public int lastX;
	public int lastY;
	public int worldX;
	public int worldY;
	public int directionFlags = 0;
	public int cameraOffsetX = 0;
	public int cameraSpeed = 0;
	public AnimationPlayer leftHand = new AnimationPlayer();
	public AnimationPlayer rightHand = new AnimationPlayer();

	// each method only runs while its value matches the corresponding entry of Guard.keys
	public static int gateKeyA = 6439;
	public static int gateKeyB = 36324;
	public static int gateKeyC = 59833;
	public static int gateKeyD = 60717;
	public static int gateKeyE = 10683;
	public static int gateKeyF = 54252;
	public Player2() {
		super();
		this.offsetFixedY = 1;
	}
	public void verify(int[] saved) {
		if(gateKeyB != Guard.keys[9])return;
		// null keeps the current position.
		if (saved != null) {
			this.speedX = saved[0];
			this.speedY = saved[1];
		}
		this.stateFlags = 1;
		this.facing = 1;
	}
	public void resetPlayback() {
		if(gateKeyF != Guard.keys[13])return;
		this.jumpFrames = 8;
		this.stateFlags |= 1;
		this.active = 0;
		this.cooldown = 0;
		this.frameTime = 0;
		// Must precede the write below so the refill uses the new maxLife.
		this.recalcStats();
		Game.writeShort(Game.maskBytesB, 2, (short) this.maxLife);
	}
	public void loadSprites(boolean reduced) {
		if(gateKeyC != Guard.keys[10])return;
		int bankOverride = -1;
		byte imageIndex = 4;
		byte bankIndex = 4;
		if (reduced || Game.maskBytesB[15] != 0) {
			bankOverride = -1;
		} else {
			imageIndex = 2;
			bankIndex = 2;
		}
		// Both hands share the same bank and tables.
		this.leftHand.imageBank = this.rightHand.imageBank = Game.finishAction[imageIndex];
		this.leftHand.regionTable = this.rightHand.regionTable = (byte[]) Game.dataChunks[imageIndex];
		this.leftHand.frameData = this.rightHand.frameData = (byte[]) Game.dataChunksAlt[bankIndex];
		if (bankOverride != -1) {
			this.rightHand.imageBank = this.leftHand.imageBank = Game.loadMapImages[bankOverride];
		}
		this.leftHand.reset(-65536);
		this.rightHand.reset(-65536);
		// 2560 is 2048 | 512.
		this.stateFlags &= ~(512 | 2560);
	}
	/**
	 * Adds to the 32-bit total at offset 5 and raises the level byte at offset 1 by at most one
	 * per call, even past several thresholds. The threshold is L*(L+1)*100, so at level 3 the next
	 * level needs 1200. Nothing is added once the level byte reaches 98.
	 */
	public void addExperience(int experience) {
		if(gateKeyA != Guard.keys[8])return;
		if ((Game.maskBytesB[1] & 255) >= 49 * 2) {
			return;
		}
		Game.eventFlags |= 2;
		experience = experience + Game.readInt(Game.maskBytesB, 5);
		Game.writeInt(Game.maskBytesB, 5, experience);
		if (experience >= Game.advanceChapter) {
			if ((Game.maskBytesB[1] & 255) < 255) {
				Game.maskBytesB[1] = (byte) ((Game.maskBytesB[1] & 255) + 1);
			}
			// Offset 9 keeps the total at the last level-up.
			Game.writeInt(Game.maskBytesB, 9, experience);
			Game.advanceChapter = (Game.maskBytesB[1] & 255) * ((Game.maskBytesB[1] & 255) + 1) * 50 * 2;
			this.recalcStats();
			// recalcStats must run first, since it sets the maxLife that the life short at offset
			// 2 is refilled to.
			Game.writeShort(Game.maskBytesB, 2, (short) this.maxLife);
			this.active = 0;
			this.stateFlags &= ~(256 | 512 | 1024 | 32);
			Game.spawnEffect(this.speedX, this.speedY + 512, 9, -1, 1028, 0, -1);
		}
	}
	/**
	 * At level L = 5 with bonus bytes 13 and 14 both 0: maxLife 6, attackPower 1 + 64/10 = 7,
	 * defensePower 1 + 49/10 = 5. The threshold formula must stay identical to the one in
	 * addExperience.
	 */
	public void recalcStats() {
		if(gateKeyC != Guard.keys[10])return;
		int level = Game.maskBytesB[1] & 255;
		this.maxLife = level + 1;
		Game.advanceChapter = (Game.maskBytesB[1] & 255) * ((Game.maskBytesB[1] & 255) + 1) * 50 * 2;
		Game.eventFlags |= 2;
		this.attackPower = 1 + (12 * level + 4) / 10 + 4 * (Game.maskBytesB[13] & 255);
		this.defensePower = 1 + (9 * level + 4) / 10 + 6 * (Game.maskBytesB[14] & 255);
	}
	/**
	 * Chooses the start point from the five-short collisionData records, then switches position to
	 * 8.8 fixed point and sets the camera and draw origin. When maskBytesB[28] is -1 (255), no id
	 * record can match.
	 */
	public void chooseDirection() {
		if(gateKeyF != Guard.keys[13])return;
		int key;
		if (Game.maskBytesB[28] != -1) {
			key = Game.maskBytesB[28] & 255;
		} else {
			key = -1;
		}
		int off = 0;
		int mode = 0;
		int found = 0;
		int foundIdx = -1;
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
					this.offsetFixedY = 1;
					foundIdx = off + 1;
					mode = 3;
					found = 1;
				}
			} else if ((Game.collisionData[off] & '\uE000') == 16384) {
				// When keyCode's upper half is set, the scan ends at the first 0x4000 record whose
				// center lies within 36 units of the edge matching that code. The codes are 1 for
				// y near 0, 3 for y near the height, 4 for x near 0, and 2 for x near the width.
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
					// Otherwise the low 11 bits are matched against byte 28. The first match is
					// kept, but a later match with bit 4096 replaces it and skips the edge offset.
					// Bit 2048 on such a record also sets flag 65536.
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
			// Places the point 12 units outside the box, chosen from the squared distances between
			// the box center and the four map-edge midpoints. If the right midpoint is nearest, x
			// is the box left minus 12; if the left, the right plus 12. If the top is nearest, y
			// is the bottom plus 12; if the bottom, the top minus 12.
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
				setFlip((byte) (1 << this.offsetFixedY), Game.pixelRow[0 + this.offsetFixedY]);
				int slot;
				if ((this.stateFlags & 65536) != 0) {
					slot = 36 * 4;
				} else {
					slot = 3;
				}
				selectFrame(Game.pixelRow[slot * 4 + this.offsetFixedY]);
			}
		} else {
			// No record was chosen, so the start point is the map center with offsetFixedY 1.
			this.offsetFixedY = 1;
			this.facing = 1;
			setFrameWithFlip(Game.pixelRow[12 + this.offsetFixedY], (byte) 2, Game.pixelRow[0 + this.offsetFixedY]);
			this.speedX = Game.intBuffer[4] >> 1;
			this.speedY = Game.intBuffer[5] >> 1;
		}
		this.directionFlags |= 1 << this.offsetFixedY;
		if ((this.directionFlags & 8) != 0) {
			// 12*1024 is 48 whole units after >>8; updateCamera clamps to the same ±12288.
			this.cameraOffsetX = -12 * 1024;
		} else {
			this.cameraOffsetX = 12 * 1024;
		}
		// From here speedX and speedY carry 8 fractional bits, and every later sum with hitBoxes
		// assumes this.
		this.speedX <<= 8;
		this.speedY <<= 8;
		Game.setLayerPosition(0, this.speedX + this.cameraOffsetX >> 8, this.speedY - 9 * 1024 >> 8, false, true);
		// 1280 is a step of 5 whole units per update.
		this.lastTick = 1280;
		this.frameDelay = 1280;
		this.xFixed = (GameScreen.scrollX << 8) + Game.toViewX(0, this.speedX);
		this.yFixed = (GameScreen.scrollY << 8) + Game.toViewY(0, this.speedY);
		this.loadSprites(false);
		this.active = 0;
	}
	/**
	 * Each time the animation finishes, attackLevel rises by one while it is at most cooldown/5,
	 * and falls otherwise, never below 0. It is capped at 12, or at 2 while the probe box overlaps
	 * something. Exceeding 2 in that case resets both level and cooldown.
	 */
	public void updateAttack() {
		if(gateKeyD != Guard.keys[11])return;
		boolean var_0 = false;
		byte var_2 = Game.maskBytesB[15];
		int var_3 = this.speedX + this.hitBoxes[8];
		int var_4 = this.speedY + this.hitBoxes[9];
		int var_5 = this.speedX + this.hitBoxes[10];
		int var_6 = this.speedY + this.hitBoxes[11];
		int var_7 = 4 + this.attackLevel * 4;
		final int var_8;
		final int var_9;
		if (this.attackArea(var_3, var_4, var_5, var_6, null, 3)) {
			var_8 = 16 * 12 + 3;
			this.stateFlags |= 262144;
			var_9 = 16 * 0 + 2;
		} else {
			this.stateFlags &= ~262144;
			var_8 = 16 * 0 + 5;
			var_9 = 16 * 0 + 12;
		}
		if ((this.stateFlags & 8192) != 0) {
			// cooldown gains 15 per 8192 signal only while under 100, so it can reach 114. It then
			// loses 1 here while at least 15, and update takes 3 more.
			if (this.cooldown < 100) {
				this.cooldown += 3 * 5;
			}
			this.stateFlags &= ~8192;
		}
		if (this.cooldown >= 3 * 5) {
			this.cooldown--;
		}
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
		if (this.attackLevel > var_9) {
			if (var_8 == 16 * 12 + 3) {
				this.attackLevel = 0;
				this.cooldown = 0;
			} else {
				this.attackLevel = var_9;
			}
		}
		if (this.attackLevel >= var_9) {
			this.stateFlags |= 1024;
		} else {
			this.stateFlags &= ~1024;
		}
		// pixelRow is read in groups of four, one entry per offsetFixedY (0–3). With var_8 = 5 and
		// attackLevel 2, this reads pixelRow[28 + offsetFixedY].
		var_7 = var_8 * 4 + this.attackLevel * 4;
		var_7 = Game.pixelRow[var_7 + this.offsetFixedY] & 255;
		if ((this.stateFlags & 4096) != 0) {
			if (isFinished(this)) {
				this.stateFlags &= ~256;
				if (this.cooldown <= 0) {
					var_0 = true;
				}
			}
			// Any of input bits 4, 8, 16 or 32 ends the attack at once; update moves with those
			// same bits.
			if ((Game.bitDepth & 60) != 0) {
				this.stateFlags &= ~256;
				var_0 = true;
			}
			if (var_0) {
				this.cooldown = 0;
				this.attackLevel = 0;
				this.active = 0;
				this.stateFlags &= ~(262144 | 4096 | 1024 | 256 | 32);
				return;
			}
			if (isFinished(this)) {
				selectFrame(var_7);
			}
		}
		if ((this.stateFlags & 32) == 0) {
			this.stateFlags |= (4096 | 32);
			this.stateFlags &= ~(131072 | 1024 | 256);
			this.active = 3;
			selectFrame(var_7);
		}
		int var_11 = 16 * 4 + 12;
		int var_12 = 0;
		// Example: byte 15 = 2 and byte 17 = 3 give var_12 = 2 and index 76 + 4*(2 + 10) = 124,
		// plus offsetFixedY.
		if (var_2 != Game.maskBytesB[0]) {
			var_12 = Game.maskBytesB[16 + var_2 - 1];
			var_12--;
			if (var_12 < 0) {
				var_12 = 0;
			}
			var_11 = var_11 + 4 * (var_2 + var_12 * 5) + this.offsetFixedY;
		} else {
			var_11 = var_11 + this.offsetFixedY;
		}
		if (isFrameDone(this) && (this.stateFlags & 262144) == 0) {
			this.lastX = this.speedX;
			this.lastY = this.speedY;
			this.worldX = (GameScreen.scrollX << 8) + Game.toViewX(0, this.speedX);
			this.worldY = (GameScreen.scrollY << 8) + Game.toViewY(0, this.speedY);
			// The hands alternate. The first swing uses leftHand (flags 512 and 131072). The next
			// clears 131072 and uses rightHand (32768) if it is free. At the level cap (flag
			// 1024), both fire together.
			if ((this.stateFlags & 1024) == 0) {
				if ((this.stateFlags & 131072) == 0 && (this.stateFlags & 512) == 0) {
					this.leftHand.flip = Game.pixelRow[0 + this.offsetFixedY];
					this.leftHand.setFrame(Game.pixelRow[var_11] & 255);
					this.stateFlags |= 512;
					this.stateFlags |= 131072;
				} else if ((this.stateFlags & 32768) == 0) {
					this.stateFlags &= ~131072;
					this.rightHand.flip = Game.pixelRow[0 + this.offsetFixedY];
					this.rightHand.setFrame(Game.pixelRow[var_11] & 255);
					this.stateFlags |= 32768;
				}
			} else {
				this.leftHand.flip = Game.pixelRow[0 + this.offsetFixedY];
				this.leftHand.setFrame(Game.pixelRow[var_11] & 255);
				this.rightHand.flip = Game.pixelRow[0 + this.offsetFixedY];
				this.rightHand.setFrame(Game.pixelRow[var_11] & 255);
				this.stateFlags |= 512;
				this.stateFlags |= 32768;
				this.stateFlags |= 131072;
			}
			if (Game.maskBytesB[15] == 2) {
				if (this.offsetFixedY != 1) {
					this.rightHand.setFlip((byte) (1 << this.offsetFixedY), (byte) 3);
				} else {
					this.rightHand.setFlip((byte) (1 << this.offsetFixedY), (byte) 1);
				}
			}
		}
		// Applies the hit with hitBoxes 4–7; the earlier call with 8–11 only probed.
		var_3 = this.speedX + this.hitBoxes[4];
		var_4 = this.speedY + this.hitBoxes[5];
		var_5 = this.speedX + this.hitBoxes[6];
		var_6 = this.speedY + this.hitBoxes[7];
		this.attackArea(var_3, var_4, var_5, var_6, null, 0);
	}
	/**
	 * Tests one box against the 16 enemy slots at effectSlots[2..17], then against the map cells,
	 * and reports whether anything was hit. param4 is the hitting enemy, or null for this object's
	 * own attack, and is never tested against itself. param5 3 is a probe that returns on the
	 * first overlapping enemy without dealing damage.
	 */
	public boolean attackArea(int param0, int param1, int param2, int param3, final Enemy param4, int param5) {
		if(gateKeyA != Guard.keys[8])return false;
		boolean var_0 = false;
		byte var_5 = Game.maskBytesB[15];
		if (param0 == param2) {
			return false;
		}
		for (int var_6 = 0; var_6 < 16; var_6++) {
			final Enemy var_7 = (Enemy) Game.effectSlots[2 + var_6];
			if (param4 != var_7 && var_7.active != 16 * 1 && (var_7.stateFlags & 16) != 0) {
				if ((var_7.state & 8) != 0 || (var_7.state & 32) != 0 && hasSecondOffset(var_7)) {
					int var_8 = 0;
					// Chooses which four-int box of the enemy's hitBoxes to use: 8 for stepCount
					// 11 under param5 3 or 0, 4 when state bit 32 is set, otherwise 0. Zero-width
					// boxes are skipped.
					if (var_7.stepCount == 11 && (param5 == 3 || param5 == 0)) {
						var_8 = 8;
					} else if ((var_7.state & 32) == 0) {
					} else {
						var_8 = 4;
					}
					if (var_7.speedX + var_7.hitBoxes[2 + var_8] == var_7.speedX + var_7.hitBoxes[0 + var_8]) {
						continue;
					}
					// Touching edges count as overlap.
					if (var_7.speedX + var_7.hitBoxes[2 + var_8] >= param0 && var_7.speedY + var_7.hitBoxes[3 + var_8] >= param1 && var_7.speedX + var_7.hitBoxes[0 + var_8] <= param2 && var_7.speedY + var_7.hitBoxes[1 + var_8] <= param3) {
					} else {
						continue;
					}
					var_0 = true;
					if (param5 == 3) {
						if (var_7.stepCount == 11 && (Game.maskBytesB[0] & 16) != 0 || (var_7.flags2 & 2097152) != 0) {
							this.attackLevel = 2;
							return true;
						} else if (var_7.stepCount == 11) {
							return false;
						} else {
							return true;
						}
					}
					int var_9;
					if (param4 != null) {
						if (param4.stepCount == 13 || param4.stepCount == 15) {
							var_9 = Game.unitFlags[var_7.typeId * 4 + 2] * 2;
						} else {
							var_9 = Game.unitFlags[param4.typeId * 4 + 2];
						}
						var_9 = Game.calcDamage(Game.maskBytesB[1] & 255, var_9, Game.unitFlags[var_7.typeId * 4 + 1], Game.recordTable[var_7.typeId * 16 + 5] & 255, param4 != null, this.cooldown, 0, param5);
						if (param4.stepCount == 8 && (var_7.flags2 & 2097152) != 0) {
							var_7.setAction(8, var_7.speedX, var_7.speedY, -1, -1, 0);
						} else if (param4.stepCount == 13 && var_7.stepCount == 11) {
							var_7.setAction(13, var_7.speedX, var_7.speedY, -1, -1, 0);
						} else if ((var_7.flags2 & 8388608) != 0 && param4.stepCount == 15) {
							var_7.stepMovement(this.speedX, this.speedY, var_9, this.attackLevel >= 0, 0, 1, Game.unitFlags[var_7.typeId * 4 + 1]);
						} else if ((var_7.flags2 & 8388608) == 0 && var_7.stepCount == 1) {
							var_7.stepMovement(this.speedX, this.speedY, var_9, this.attackLevel >= 0, 9, 1, Game.unitFlags[var_7.typeId * 4 + 1]);
						}
					} else {
						if (var_7.stepCount == 3) {
							this.interactEntity(var_7);
						} else if (var_7.stepCount == 1) {
							// calcDamage may return a negative value. Normally a negative result
							// raises the enemy's loopIndex, clamped to 0..maxHealth. flags2 bit
							// 8388608 forces the result to 0.
							var_9 = Game.calcDamage(Game.maskBytesB[1] & 255, this.attackPower, Game.unitFlags[var_7.typeId * 4 + 1], Game.recordTable[var_7.typeId * 16 + 5] & 255, param4 != null, this.cooldown, var_5, param5);
							if ((var_7.flags2 & 8388608) != 0) {
								var_9 = 0;
							}
							if (param4 == null) {
								if (param5 == 1) {
									var_7.stunTimer = 5;
								} else {
									var_7.stunTimer = 2;
								}
								// When byte 15 is 3 and param5 is 1, a negative result refills the
								// enemy and costs this object 1 life, ending the scan if that
								// emptied it. A non-negative result is added to the life short at
								// offset 2, capped at maxLife.
								if (var_5 != 3 || param5 != 1) {
									if (var_9 < 0) {
										Game.showDamage(-var_9, var_7.speedX + var_7.accumX >> 8, var_7.speedY + var_7.accumY >> 8, Game.damageOffset, var_7.width, var_7.height >> 1, 0);
										var_7.loopIndex -= var_9;
										if (var_7.loopIndex < 0) {
											var_7.loopIndex = 0;
										} else if (var_7.loopIndex > var_7.maxHealth) {
											var_7.loopIndex = var_7.maxHealth;
										}
									} else {
										var_7.stepMovement(this.speedX, this.speedY, var_9, this.attackLevel >= 0, Game.damageOffset, this.cooldown, Game.unitFlags[var_7.typeId * 4 + 1]);
									}
								} else {
									if (var_9 < 0) {
										var_7.loopIndex += -var_9;
										var_7.active = 16 * 1 + 2 * 1;
										if (var_7.loopIndex < 0) {
											var_7.loopIndex = 0;
										} else if (var_7.loopIndex > var_7.maxHealth) {
											var_7.loopIndex = var_7.maxHealth;
										}
										Game.showDamage(-var_9, var_7.speedX + var_7.accumX >> 8, var_7.speedY + var_7.accumY >> 8, Game.damageOffset, var_7.width, var_7.height >> 1, 0);
										if (applyRecoil(1, false, 0)) {
											var_5 = 0;
											break;
										}
									} else {
										var_7.stepMovement(this.speedX, this.speedY, var_9, this.attackLevel >= 0, Game.damageOffset, this.cooldown, Game.unitFlags[var_7.typeId * 4 + 1]);
										Game.showDamage(var_9, this.speedX >> 8, this.speedY >> 8, 27, this.width, this.height >> 1, 0);
										int var_3 = Game.readShort(Game.maskBytesB, 2) + var_9;
										if (var_3 < 0) {
											var_3 = 0;
										} else if (var_3 > this.maxLife) {
											var_3 = this.maxLife;
										}
										Game.writeShort(Game.maskBytesB, 2, (short) var_3);
										Game.eventFlags |= 2;
									}
								}
							} else {
								var_7.stepMovement(this.speedX, this.speedY, var_9, this.attackLevel >= 0, Game.damageOffset, 12, Game.unitFlags[var_7.typeId * 4 + 1]);
							}
						} else if (var_7.stepCount == 11) {
							if (param5 == 0 && (var_7.velocityX > 0 || var_7.velocityY > 0) && (Game.maskBytesB[0] & 16) != 0) {
								var_7.setAction(13, var_7.speedX, var_7.speedY, -1, -1, 0);
							} else if (param5 == 1 && var_5 == 1) {
								var_7.setAction(12 + 3, var_7.speedX, var_7.speedY, -1, -1, 0);
							} else {
								var_0 = false;
							}
						}
						if (var_0) {
							if (param5 <= 2) {
								if (this.offsetFixedY == 1) {
									Game.spawnEffect(var_7.speedX + var_7.hitBoxes[0 + var_8], this.speedY, 4, -1, 1028, 0, 0);
								} else {
									Game.spawnEffect(var_7.speedX + var_7.hitBoxes[2 + var_8], this.speedY, 4, -1, 1028, 0, 0);
								}
							} else {
								Game.spawnEffect(var_7.speedX, var_7.speedY, 4, -1, 1028, 0, 0);
							}
						}
					}
				}
			}
		}
		// findTiles fills cursorIndex with packed entries: the low 8 bits are the cell type, the
		// rest the cell index. With 20 columns of 16-unit tiles, index 45 is row 2, column 5, with
		// center x (5*16 + 8) << 8 = 22528.
		int var_10 = Game.findTiles(0, Game.cursorIndex, param0, param1, param2, param3);
		if (var_10 > 0) {
			for (int var_11 = 0; var_11 < var_10; var_11++) {
				int var_12 = Game.cursorIndex[var_11];
				final int var_13 = var_12 & 255;
				int var_14 = var_12 >> 8;
				int var_15 = var_14 / Game.intBuffer[1];
				int var_16 = var_14 - var_15 * Game.intBuffer[1];
				int var_17 = var_16 * Game.intBuffer[6] + (Game.intBuffer[6] >> 1) << 8;
				int var_18 = var_15 * Game.intBuffer[7] + (Game.intBuffer[7] >> 1) << 8;
				// Type 23 is never touched. With param4 set, only type 1 reacts, plus 19 and 20
				// when param5 is 4 or 5. Without param4, type 26 needs byte 15 equal to 2, and 19
				// and 20 never react.
				if (var_13 == 0 + 23) {
					continue;
				}
				if (param4 != null) {
					if (var_13 != 0 + 1 && !((var_13 == 0 + 19 || var_13 == 0 + 20) && (param5 == 4 || param5 == 5))) {
						continue;
					}
					// The stored value has its low two bits clear, which moveStep treats as
					// passable. The cell index uses the same row-major layout as moveStep.
					Game.byteBuffer[var_14] = (byte) (var_13 + 1 << 2);
					int var_19 = 0;
					switch(var_13) {
						case 0 + 19:
							var_19 = 16 * 2;
							Game.maskBytesB[30]++;
							break;
						case 0 + 20:
							var_19 = 16 * 2 + 6;
							Game.maskBytesB[30]++;
							break;
						default:
							var_19 = 16 * 2 + 6;
					}
					Game.spawnBubble(Game.layers[0], var_16, var_15, var_19, 0);
					Game.spawnEffect(var_17, var_18, 8, -1, -1, 0, 0);
					var_0 = true;
				} else if (var_13 == 0 + 26 && var_5 == 2 || var_13 != 0 + 26 && var_13 != 0 + 19 && var_13 != 0 + 20) {
					Game.byteBuffer[var_14] = (byte) (var_13 + 1 << 2);
					int var_19;
					switch(var_13) {
						case 0 + 26:
							var_19 = 16 * 2;
							break;
						default:
							var_19 = 16 * 2 + 6;
					}
					Game.spawnBubble(Game.layers[0], var_16, var_15, var_19, 0);
					Game.spawnEffect(var_17, var_18, 4, -1, 1028, 0, 0);
					if (var_13 == 0 + 26 || var_13 == 0 + 19) {
					} else {
						Game.spawnEffect(var_17, var_18, 6, -1, -1, 0, -1);
					}
					var_0 = true;
				}
			}
		}
		// Flag 256 makes update start the short pause that holds the current frame.
		if (var_0 && (this.stateFlags & 2) == 0 && param5 == 0) {
			this.stateFlags |= 256;
		}
		return var_0;
	}
	/**
	 * A negative param0 skips the damage and only checks for death and applies knockback. At 0
	 * life, byte 24 decides the outcome. If it is 0, the pending save is flushed and active
	 * becomes 4. Otherwise one is spent, life is refilled and active becomes 6. Returns true only
	 * in those two cases.
	 */
	public boolean applyRecoil(int param0, boolean param1, int param2) {
		if(gateKeyA != Guard.keys[8])return false;
		if (param0 >= 0) {
			int var_0 = Game.readShort(Game.maskBytesB, 2) - param0;
			if (var_0 < 0) {
				var_0 = 0;
			} else if (var_0 > this.maxLife) {
				var_0 = this.maxLife;
			}
			Game.writeShort(Game.maskBytesB, 2, (short) var_0);
			Game.eventFlags |= 2;
			Game.showDamage(param0, this.speedX >> 8, this.speedY >> 8, param2, this.width, this.height >> 1, 0);
			Game.spawnEffect(this.speedX, this.speedY, 4, -1, 1027, this.flip, -1);
			Game.markDirty(GameScreen.pending);
		}
		if (Game.readShort(Game.maskBytesB, 2) <= 0) {
			if (Game.maskBytesB[24] == 0) {
				Game.eventFlags |= 16;
				Game.flushPendingSave();
				this.repeatCount = 16;
				this.active = 16 * 0 + 4;
				this.stateFlags &= ~(512 | 32768);
			} else {
				Game.maskBytesB[24]--;
				Game.writeShort(Game.maskBytesB, 2, (short) this.maxLife);
				Game.eventFlags |= 2;
				this.stateFlags |= 64;
				this.stateFlags &= ~1;
				this.repeatCount = 16;
				this.active = 16 * 0 + 6;
				int var_1 = Game.spawnEffect(this.speedX, this.speedY, 6, 1, 1028, 0, -1);
				if (var_1 != -1) {
					((Enemy) Game.effectSlots[var_1]).launch();
				}
			}
			return true;
		}
		if (param1) {
			this.stateFlags |= 128;
			if (param0 >= 0) {
				this.stateFlags |= 64;
			}
			this.velocityY = 0;
			this.velocityX = 0;
			// Knockback is 3072 (12 whole units) for 4 updates: offsetFixedY 0 gives +y, 2 gives
			// -y, 3 gives +x and 1 gives -x.
			if (this.offsetFixedY == 0) {
				this.velocityY = 3 * 1024;
			} else if (this.offsetFixedY == 2) {
				this.velocityY = -3 * 1024;
			} else if (this.offsetFixedY == 3) {
				this.velocityX = 3 * 1024;
			} else if (this.offsetFixedY == 1) {
				this.velocityX = -3 * 1024;
			}
			this.repeatCount = 4;
		}
		return false;
	}
	public void interactEntity(Enemy param0) {
		if(gateKeyC != Guard.keys[10])return;
		byte var_0 = Game.maskBytesB[15];
		if ((param0.flags2 & 67108864) != 0) {
			param0.die(true, false);
		} else if ((param0.flags2 & 32768) != 0) {
			int var_1 = Game.packetBytes[param0.typeId * 5 + 3] & 255;
			byte var_2 = Game.packetBytes[param0.typeId * 5 + 4];
			if (!Game.getBit(Game.maskBytesB, var_1, 0, 2, Game.itemFlagsOffset)) {
				if (Game.rollChance(12) == 0) {
					short var_3 = Game.indexList[168 + var_1];
					Game.spawnEffect(param0.speedX, param0.speedY + 0, 12, var_3, 1028, 0, -1);
				}
			} else if (var_2 != -1) {
				if (param0.getFrameIndex() != (var_2 & 255)) {
					param0.selectFrame(var_2);
				}
			}
		}
	}
	/**
	 * Always launches param0 and returns 0.
	 */
	public int performAction(Enemy param0) {
		if(gateKeyD != Guard.keys[11])return 0;
		int var_0 = 0;
		int var_1 = 0;
		if (param0.stepCount == 6) {
			switch(param0.subType & 255) {
				case 0: {
					// Heals half of maxLife, rounded down: maxLife 7 gives 3.
					int var_2 = Game.readShort(Game.maskBytesB, 2) + this.maxLife * 50 / 100;
					if (var_2 > this.maxLife) {
						var_2 = this.maxLife;
					}
					Game.writeShort(Game.maskBytesB, 2, (short) var_2);
					Game.eventFlags |= 2;
					break;
				}
				case 1: {
					if ((Game.maskBytesB[24] & 255) < 255) {
						Game.maskBytesB[24]++;
					}
					break;
				}
				case 2: {
					// subType is 2 here, so this always reads headerBytes[19].
					Game.addScore(Game.headerBytes[19 + ((param0.subType & 255) - 2)] & 255);
					break;
				}
			}
		} else {
			switch(param0.typeId) {
				case 6:
				case 7:
				case 8:
					Game.unlockSlot(param0.typeId);
					//$FALL-THROUGH$
				case 5:
				case 11:
				case 12:
				case 13: {
					Game.loadMap(10, false);
					Game.maskBytesB[4] += param0.typeId != 5 ? 3 : 1;
					if (param0.prevIndex != -1) {
						Game.setBit(Game.maskBytesB, param0.prevIndex, 0, 1, 31);
					}
					int var_2 = 0;
					switch(param0.typeId) {
						case 5:
							var_2 = 24;
							break;
						case 6:
							var_2 = 18;
							break;
						case 7:
							var_2 = 16;
							break;
						case 8:
							var_2 = 17;
							break;
						case 11:
							var_1 = 1;
							break;
						case 12:
							var_1 = 0;
							break;
						case 13:
							var_1 = 2;
							break;
					}
					// typeIds 11, 12 and 13 set item bits 1, 0 and 2. Types 5 to 8 raise bytes 24,
					// 18, 16 and 17 respectively, each capped at 255.
					if (var_2 == 0) {
						Game.setBit(Game.maskBytesB, var_1, 0, 2, Game.itemFlagsOffset);
						Game.maskBytesB[4] += 0;
					} else if ((Game.maskBytesB[var_2] & 255) + 1 <= 255) {
						Game.maskBytesB[var_2] = (byte) ((Game.maskBytesB[var_2] & 255) + 1);
					}
					Game.eventFlags |= 2;
					Game.markDirty(param0);
					break;
				}
			}
			Game.applyEvent(2, param0.typeId);
			Game.updateSpriteVisibility();
		}
		param0.launch();
		return 0;
	}
	/**
	 * Only the first damaging contact is handled, while every touched pickup (state bit 4) is
	 * processed. In GameScreen.mode 10, contact knocks back without damage.
	 */
	public boolean checkTouch() {
		if(gateKeyC != Guard.keys[10])return false;
		boolean var_0 = false;
		int var_1 = this.speedX + this.hitBoxes[0];
		int var_2 = this.speedY + this.hitBoxes[1];
		int var_3 = this.speedX + this.hitBoxes[2];
		int var_4 = this.speedY + this.hitBoxes[3];
		byte var_5 = this.active;
		for (int var_6 = 0; var_6 < 16; var_6++) {
			final Enemy var_7 = (Enemy) Game.effectSlots[2 + var_6];
			if ((var_7.stateFlags & 16) != 0) {
				if (!hasSecondOffset(var_7) || var_7.speedX + var_7.hitBoxes[6] < var_1 || var_7.speedY + var_7.hitBoxes[7] < var_2 || var_7.speedX + var_7.hitBoxes[4] > var_3 || var_7.speedY + var_7.hitBoxes[5] > var_4) {
					continue;
				}
				if ((this.stateFlags & 64) == 0 && (var_7.state & 2) != 0) {
					if (GameScreen.mode != 10) {
						this.applyRecoil(var_7.attackDamage(this.defensePower), true, Game.damageOffset);
					} else {
						this.applyRecoil(-1, true, -1);
					}
					var_0 = true;
					break;
				} else if ((var_7.state & 4) != 0) {
					this.performAction(var_7);
				}
			}
		}
		if (this.active != var_5 || var_0) {
			return true;
		}
		return false;
	}
	/**
	 * Returns false when no region object lies under the box, when the found layer blocks, when a
	 * sprite trigger is already used or has no lookup, or when background 1 or 2 is found.
	 */
	public boolean canMoveBox(int param0, int param1, int param2, int param3) {
		if(gateKeyD != Guard.keys[11])return false;
		if (Game.countRegionObjects(param0, param1, param2, param3) == 0) {
			Game.eventFlags &= ~(32768 | 65536);
			return false;
		}
		if (Game.foundLayer != -1) {
			if (Game.isLayerBlocking(Game.foundLayer)) {
				return false;
			}
		}
		if (Game.foundSprite != -1 && (Game.eventFlags & 128) == 0) {
			int var_0 = (Game.foundSprite & 65535) >> 0;
			if ((var_0 & 4096) != 0) {
				Game.ammo = 0;
				Game.fontSize = (var_0 & 4095) + 256 - 9;
				if (Game.lookupValue(0, Game.fontSize) == -2 || Game.getBit(Game.maskBytesB, Game.fontSize - 256 + 9, 0, 1, Game.hitCount)) {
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
		int var_0 = 0;
		int var_1 = 0;
		int var_2 = 0;
		if ((this.stateFlags & 2) != 0) {
			return 0;
		}
		// Each hit toggles bit 4, which stops moveStep changing frames. pauseTimer is 0 when
		// attackLevel is 0 and 2 otherwise.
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
		// While flag 128 or 64 holds, repeatCount counts down. Under 64, bit 1 flips each update
		// and checkTouch skips contact damage.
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
			case 16 * 0 + 4: {
				this.stateFlags &= ~(32768 | 32 | 512);
				this.offsetFixedY = 1;
				var_2 = Game.pixelRow[944 + this.offsetFixedY] & 255;
				if (getFrameIndex() != var_2 || mode != 1 << this.offsetFixedY) {
					setFrameWithFlip(var_2, (byte) (1 << this.offsetFixedY), Game.pixelRow[0 + this.offsetFixedY]);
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
				this.offsetFixedY = 1;
				var_2 = Game.pixelRow[12 + this.offsetFixedY] & 255;
				if (getFrameIndex() != var_2 || mode != 1 << this.offsetFixedY) {
					setFrameWithFlip(var_2, (byte) (1 << this.offsetFixedY), Game.pixelRow[0 + this.offsetFixedY]);
				}
				break;
			}
			case 16 * 0 + 6: {
				this.repeatCount--;
				if (this.repeatCount <= 0) {
					this.repeatCount = 16;
					this.active = 0;
				}
				break;
			}
			default: {
				// Movement runs when input bit 1 is clear and no attack is in progress (flag 32),
				// or while flag 65536 holds; otherwise the attack logic runs. Bits 4 and 8 move on
				// y and keep facing. Bits 16 and 32 move on x, set facing to 3 or 1, and win the
				// direction passed to moveStep.
				if ((Game.bitDepth & 1) == 0 && (this.stateFlags & 32) == 0 || (this.stateFlags & 65536) != 0) {
					int var_3 = -1;
					var_0 = 0;
					var_1 = 0;
					if ((this.stateFlags & 65536) == 0) {
						if ((Game.bitDepth & 4) != 0) {
							this.directionFlags |= 1;
							this.directionFlags &= ~4;
							var_3 = this.facing;
							var_0 = -this.lastTick;
							this.stateFlags |= 16384;
						} else if ((Game.bitDepth & 8) != 0) {
							this.directionFlags |= 4;
							this.directionFlags &= ~1;
							var_3 = this.facing;
							var_0 = this.lastTick;
							this.stateFlags |= 16384;
						}
						if ((Game.bitDepth & 16) != 0) {
							// A turn restarts the camera ease at 4096.
							if ((this.directionFlags & 8) == 0) {
								this.cameraSpeed = 4 * 1024;
							}
							this.directionFlags |= 8;
							this.directionFlags &= ~2;
							var_3 = 3;
							var_1 = -this.frameDelay;
							this.facing = 3;
							this.stateFlags |= 16384;
						} else if ((Game.bitDepth & 32) != 0) {
							if ((this.directionFlags & 2) == 0) {
								this.cameraSpeed = 4 * 1024;
							}
							this.directionFlags |= 2;
							this.directionFlags &= ~8;
							var_3 = 1;
							var_1 = this.frameDelay;
							this.facing = 1;
							this.stateFlags |= 16384;
						}
					}
					if (var_3 == -1) {
						this.active = 0;
						if ((this.stateFlags & 65536) != 0) {
							var_2 = Game.pixelRow[36 * 16 + this.offsetFixedY] & 255;
							if (isFinished(this)) {
								this.stateFlags &= ~65536;
							}
						} else if ((this.stateFlags & 16384) != 0) {
							var_2 = Game.pixelRow[4 * 16 + 8 + this.offsetFixedY] & 255;
							if (isFinished(this)) {
								this.stateFlags &= ~16384;
							}
						} else {
							var_2 = Game.pixelRow[12 + this.offsetFixedY] & 255;
						}
						if (getFrameIndex() != var_2) {
							this.lastTick = 1280;
							this.frameDelay = 1280;
							this.jumpFrames = 8;
							selectFrame(var_2);
						}
						if ((this.stateFlags & 128) != 0) {
							moveStep(0, 0, this.offsetFixedY, false);
						}
					} else {
						this.active = 1;
						// On the first step after a direction change the step is halved, for
						// example 1280 becomes 640.
						if (mode != 1 << var_3) {
							var_1 >>= 1;
							var_0 >>= 1;
						}
						moveStep(var_1, var_0, var_3, true);
					}
					canMoveBox(this.speedX + this.hitBoxes[0], this.speedY + this.hitBoxes[1], this.speedX + this.hitBoxes[2], this.speedY + this.hitBoxes[3]);
				} else {
					this.updateAttack();
					this.stateFlags &= ~16384;
				}
				// These offsets must match what paint passes to drawPart (110,4 and 120,-2, or
				// 120,-12 when byte 15 is 2) so the hit areas line up with the drawn hands.
				int var_4 = 110;
				int var_5 = 4;
				int var_6 = 120;
				int var_7 = -2;
				if (Game.maskBytesB[15] == 2) {
					var_6 = 120;
					var_4 = 120;
					var_7 = -12;
					var_5 = -12;
				}
				if ((this.stateFlags & (512 | 32768)) != 0) {
					int var_8 = ((this.leftHand.flip & 2) == 0 ? var_4 : -var_4) << 8;
					int var_9 = ((this.rightHand.flip & 2) == 0 ? var_6 : -var_6) << 8;
					if ((this.stateFlags & 512) != 0) {
						if (attackArea(this.lastX + this.leftHand.hitBoxes[4] + var_8, this.lastY + this.leftHand.hitBoxes[5] + (var_5 << 8), this.lastX + this.leftHand.hitBoxes[6] + var_8, this.lastY + this.leftHand.hitBoxes[7] + (var_5 << 8), null, 1)) {
							this.stateFlags |= 524288;
						}
					}
					if ((this.stateFlags & 32768) != 0) {
						if (attackArea(this.lastX + this.rightHand.hitBoxes[4] + var_9, this.lastY + this.rightHand.hitBoxes[5] + (var_7 << 8), this.lastX + this.rightHand.hitBoxes[6] + var_9, this.lastY + this.rightHand.hitBoxes[7] + (var_7 << 8), null, 1)) {
							this.stateFlags |= 1048576;
						}
					}
				}
				// A true result means a hit was taken or active changed.
				if (checkTouch()) {
					canMoveBox(this.speedX + this.hitBoxes[0], this.speedY + this.hitBoxes[1], this.speedX + this.hitBoxes[2], this.speedY + this.hitBoxes[3]);
					return 0;
				}
				break;
			}
		}
		return 0;
	}
	public boolean moveStep(int param0, int param1, int param2, boolean param3) {
		if(gateKeyB != Guard.keys[9])return false;
		int var_0 = this.speedX + this.hitBoxes[0];
		int var_1 = this.speedY + this.hitBoxes[1];
		int var_2 = this.speedX + this.hitBoxes[2];
		int var_3 = this.speedY + this.hitBoxes[3];
		// While flag 128 holds, the knockback velocity is added to the step. It decays by 768 per
		// call on one axis only, x first, while its magnitude is above 256.
		if ((this.stateFlags & 128) != 0) {
			param0 += this.velocityX;
			param1 += this.velocityY;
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
		int var_4 = this.speedX + param0;
		int var_5 = this.speedY + param1;
		// Clamps the new point to 0..intBuffer[4] in 8.8 form; a value past the far edge becomes
		// one whole unit below it.
		if (var_4 < 0 * 1) {
			var_4 = 0;
		} else if (var_4 > Game.intBuffer[4] << 8) {
			var_4 = Game.intBuffer[4] - 1 * 1 << 8;
		}
		if (var_5 < 0 * 1) {
			var_5 = 0;
		} else if (var_5 > Game.intBuffer[5] << 8) {
			var_5 = Game.intBuffer[5] - 1 * 1 << 8;
		}
		int var_6 = var_4 + this.hitBoxes[0];
		int var_7 = var_5 + this.hitBoxes[1];
		int var_8 = var_4 + this.hitBoxes[2];
		int var_9 = var_5 + this.hitBoxes[3];
		if ((this.stateFlags & 4) == 0) {
			byte var_10 = Game.pixelRow[16 + param2];
			if (getFrameIndex() != var_10 || mode != 1 << param2) {
				this.offsetFixedY = param2;
				setFrameWithFlip(var_10, (byte) (1 << this.offsetFixedY), Game.pixelRow[0 + this.offsetFixedY]);
			}
		}
		if (param3) {
			for (int var_11 = 0; var_11 < 16; var_11++) {
				final Enemy var_12 = (Enemy) Game.effectSlots[2 + var_11];
				if ((var_12.collisionFlags & 2) != 0 && (var_12.stateFlags & 16) != 0 && (var_12.state & 1) != 0) {
					if (var_12.speedX + var_12.hitBoxes[2] >= var_6 && var_12.speedY + var_12.hitBoxes[3] >= var_7 && var_12.speedX + var_12.hitBoxes[0] <= var_8 && var_12.speedY + var_12.hitBoxes[1] <= var_9) {
					} else {
						continue;
					}
					// Any blocking enemy stops the move. Only enemies without flag 268435456 also
					// knock this object back, and flag 4 pushes the enemy with its velocity scaled
					// by a further 256.
					if ((var_12.flags2 & 268435456) == 0) {
						applyRecoil(-1, true, -1);
						if ((var_12.flags2 & 4) != 0) {
							var_12.velocityX = this.facing != 3 ? 3 * 1024 : -3 * 1024;
							if (this.facing != 3 && this.facing != 1) {
								var_12.velocityY = this.facing != 0 ? 3 * 1024 : -3 * 1024;
							} else {
								var_12.velocityY = 0;
							}
							var_12.stateFlags |= 32;
							var_12.velocityY <<= 8;
							var_12.velocityX <<= 8;
						}
					}
					// Returns before the tile checks, so speedX, speedY and jumpFrames stay as
					// they were.
					return false;
				}
			}
		}
		int var_13 = Game.intBuffer[1];
		int var_14 = Game.intBuffer[2];
		int var_15 = Game.intBuffer[6];
		int var_16 = Game.intBuffer[7];
		int var_17 = 0 * 1;
		int var_18 = 0 * 1;
		int var_19 = var_13 * var_15 << 8;
		int var_20 = var_14 * var_16 << 8;
		// Keeps the box inside the map extent (columns times tile size, in 1/256 units), pulling
		// the far edge to one below the limit. For example, 20 columns of 16 give 81920, and a
		// right edge at 82000 moves back by 81.
		if (var_6 < var_17) {
			int var_21 = var_6 - var_17;
			var_4 -= var_21;
			var_6 -= var_21;
			var_8 -= var_21;
		} else if (var_8 >= var_19) {
			int var_21 = var_8 - var_19 + 1;
			var_4 -= var_21;
			var_6 -= var_21;
			var_8 -= var_21;
		}
		if (var_7 < var_18) {
			int var_21 = var_7 - var_18;
			var_5 -= var_21;
			var_7 -= var_21;
			var_9 -= var_21;
		} else if (var_9 >= var_20) {
			int var_21 = var_9 - var_20 + 1;
			var_5 -= var_21;
			var_7 -= var_21;
			var_9 -= var_21;
		}
		// tile columns and rows touched by the moved box
		int var_22 = (var_6 >> 8) / var_15;
		int var_23 = (var_7 >> 8) / var_16;
		int var_24 = (var_8 >> 8) / var_15;
		int var_25 = (var_9 >> 8) / var_16;
		// blocked corners: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
		int var_26 = 0;
		// Cells are read row-major with intBuffer[1] cells per row. Only low-bit values 1 and 2
		// block, so a cell that attackArea rewrote as (type+1)<<2 no longer blocks.
		int var_27 = Game.byteBuffer[var_23 * var_13 + var_22] & 3;
		if (var_27 == 1 || var_27 == 2) {
			var_26 |= 1;
		}
		var_27 = Game.byteBuffer[var_23 * var_13 + var_24] & 3;
		if (var_27 == 1 || var_27 == 2) {
			var_26 |= 2;
		}
		var_27 = Game.byteBuffer[var_25 * var_13 + var_22] & 3;
		if (var_27 == 1 || var_27 == 2) {
			var_26 |= 4;
		}
		var_27 = Game.byteBuffer[var_25 * var_13 + var_24] & 3;
		if (var_27 == 1 || var_27 == 2) {
			var_26 |= 8;
		}
		int var_28 = 0;
		int var_29 = 0;
		// Masks 6, 9 and 15 (opposite corners, or all four) reach the final else, and the move is
		// refused with speedX and speedY unchanged. A single blocked corner is resolved on one
		// axis only. The axis depends on whether the box before the move (var_0, var_2) already
		// lay past that tile edge. When the overlap on the other axis is at most 12 whole units, a
		// 1024 nudge is added so the box slides round the corner.
		if (var_26 != 0) {
			if (var_26 == 8) {
				int var_30 = var_24 * var_15 << 8;
				if (var_2 > var_30) {
					int var_31 = var_8 - var_30;
					// Pushes the bottom edge to the last pixel above row var_25. With 16-unit
					// tiles, row 3 and a bottom edge at 12416 (48.5 units), the push is 12416 -
					// 47*256 = 384, which leaves the edge at 47 units.
					var_28 = var_9 - (var_25 * var_16 - 1 << 8);
					if (var_31 >> 8 <= 12) {
						var_29 = 1024;
					}
				} else {
					int var_31 = var_9 - (var_25 * var_16 << 8);
					var_29 = var_8 - (var_24 * var_15 - 1 << 8);
					if (var_31 >> 8 <= 12) {
						var_28 = 1024;
					}
				}
			} else if (var_26 == 4) {
				int var_30 = var_22 * var_15 + var_15 - 1 << 8;
				if (var_0 < var_30) {
					int var_31 = var_30 - var_6;
					var_28 = var_9 - (var_25 * var_16 - 1 << 8);
					if (var_31 >> 8 <= 12) {
						var_29 = -1024;
					}
				} else {
					int var_31 = var_9 - (var_25 * var_16 << 8);
					var_29 = var_6 - (var_22 * var_15 + var_15 << 8);
					if (var_31 >> 8 <= 12) {
						var_28 = 1024;
					}
				}
			} else if (var_26 == 2) {
				int var_30 = var_24 * var_15 << 8;
				if (var_2 > var_30) {
					int var_31 = var_8 - var_30;
					var_28 = var_7 - (var_23 * var_16 + var_16 << 8);
					if (var_31 >> 8 <= 12) {
						var_29 = 1024;
					}
				} else {
					int var_31 = (var_23 * var_16 + var_16 - 1 << 8) - var_7;
					var_29 = var_8 - (var_24 * var_15 - 1 << 8);
					if (var_31 >> 8 <= 12) {
						var_28 = -1024;
					}
				}
			} else if (var_26 == 1) {
				int var_30 = var_22 * var_15 + var_15 - 1 << 8;
				if (var_0 < var_30) {
					int var_31 = var_30 - var_6;
					var_28 = var_7 - (var_23 * var_16 + var_16 << 8);
					if (var_31 >> 8 <= 12) {
						var_29 = -1024;
					}
				} else {
					int var_31 = (var_23 * var_16 + var_16 - 1 << 8) - var_7;
					var_29 = var_6 - (var_22 * var_15 + var_15 << 8);
					if (var_31 >> 8 <= 12) {
						var_28 = -1024;
					}
				}
			} else if (var_26 == 12) {
				var_28 = var_9 - (var_25 * var_16 - 1 << 8);
			} else if (var_26 == 10) {
				var_29 = var_8 - (var_24 * var_15 - 1 << 8);
			} else if (var_26 == 5) {
				var_29 = var_6 - (var_22 * var_15 + var_15 << 8);
			} else if (var_26 == 3) {
				var_28 = var_7 - (var_23 * var_16 + var_16 << 8);
			} else if (var_26 == 11) {
				var_28 = var_7 - (var_23 * var_16 + var_16 << 8);
				var_29 = var_8 - (var_24 * var_15 - 1 << 8);
			} else if (var_26 == 14) {
				var_28 = var_9 - (var_25 * var_16 - 1 << 8);
				var_29 = var_8 - (var_24 * var_15 - 1 << 8);
			} else if (var_26 == 13) {
				var_28 = var_9 - (var_25 * var_16 - 1 << 8);
				var_29 = var_6 - (var_22 * var_15 + var_15 << 8);
			} else if (var_26 == 7) {
				var_28 = var_7 - (var_23 * var_16 + var_16 << 8);
				var_29 = var_6 - (var_22 * var_15 + var_15 << 8);
			} else {
				return false;
			}
		}
		var_5 = var_5 - var_28;
		var_4 = var_4 - var_29;
		this.speedX = var_4;
		this.speedY = var_5;
		// After jumpFrames successful moves (8 after a reset), the step grows from 1280 to
		// 1280*7/5 = 1792, that is from 5 to 7 whole units per call.
		this.jumpFrames--;
		if (this.jumpFrames <= 0) {
			this.jumpFrames = 0;
			this.active = 2;
			this.lastTick = 1280 * 7 / 5;
			this.frameDelay = 1280 * 7 / 5;
		}
		return true;
	}
	public void updateCamera() {
		if(gateKeyC != Guard.keys[10])return;
		// The layer uses the offset before this call's ease, so a change shows one call later.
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
		// After a turn, steps of 4096, 3840, 3584 and so on carry the offset from +12288 to -12288
		// in 8 calls.
		this.cameraSpeed -= 256;
		if (this.cameraSpeed < 256) {
			this.cameraSpeed = 256;
		}
	}
	public void paint(final Graphics param0) {
		if(gateKeyB != Guard.keys[9])return;
		int var_0 = 0;
		int var_1 = 0;
		if ((Game.eventFlags & 65536) != 0) {
			if ((Game.eventFlags & 65536) == 0) {
				return;
			}
			// While eventFlags bit 65536 is set, only odd frames draw.
			if ((GameScreen.frame & 1) == 0) {
				return;
			}
		}
		if ((this.stateFlags & 1) != 0) {
			var_0 = Game.offsetX + ((this.hitBoxes[0] + this.hitBoxes[2] >> 1) + this.xFixed >> 8) - 12;
			var_1 = Game.offsetY + ((this.hitBoxes[1] + this.hitBoxes[3] >> 1) + this.yFixed >> 8) - 7;
			// 16 + 4 is Graphics.TOP | Graphics.LEFT.
			param0.drawImage(Game.finishAction[6].images[0], var_0, var_1, 16 + 4);
		}
		super.paint(param0);
		if ((this.stateFlags & 1) != 0 && Game.maskBytesB[15] == 2) {
			var_0 = Game.offsetX + (this.worldX >> 8);
			int var_2 = Game.offsetY + (this.worldY >> 8);
			var_0 = var_0 << 8;
			var_2 = var_2 << 8;
			int var_3;
			int var_4;
			int var_5;
			int var_6;
			if ((this.leftHand.flip & 2) != 0) {
				// 30720 is 120 << 8, the same offset drawPart uses when byte 15 is 2.
				var_0 = var_0 - 30720;
				var_3 = this.leftHand.hitBoxes[7];
				var_4 = this.leftHand.hitBoxes[5];
				var_5 = this.rightHand.hitBoxes[5];
				var_6 = this.rightHand.hitBoxes[7];
			} else {
				var_0 = var_0 + 30720;
				var_3 = this.leftHand.hitBoxes[5];
				var_4 = this.leftHand.hitBoxes[7];
				var_5 = this.rightHand.hitBoxes[7];
				var_6 = this.rightHand.hitBoxes[5];
			}
			drawTrail(param0, this.leftHand, 512, var_0, var_2 + var_3, var_2 + var_4);
			drawTrail(param0, this.rightHand, 32768, var_0, var_2 + var_5, var_2 + var_6);
		}
		if ((this.stateFlags & 2) == 0) {
			var_0 = 110;
			var_1 = 4;
			drawPart(param0, this.leftHand, var_0, var_1, 512, 524288);
			var_0 = 120;
			var_1 = -2;
			drawPart(param0, this.rightHand, var_0, var_1, 32768, 1048576);
		}
	}
	/**
	 * The lines are raised by 12 whole units (3*1024 >> 8) and drawn only for a hand whose flag is
	 * set and whose frame is done.
	 */
	public void drawTrail(final Graphics param0, final AnimationPlayer param1, int param2, int param3, int param4, int param5) {
		if(gateKeyB != Guard.keys[9])return;
		if ((this.stateFlags & param2) != 0) {
			if (isFrameDone(param1)) {
				int var_0 = param3 + param1.hitBoxes[4] >> 8;
				int var_1 = param4 - (1 + 2) * 1024 >> 8;
				int var_2 = param3 + param1.hitBoxes[6] >> 8;
				int var_3 = param5 - (1 + 2) * 1024 >> 8;
				param0.setColor(0xffffff);
				param0.drawLine(var_0, var_3, var_2, var_1);
				param0.setColor(0xff00);
				param0.drawLine(var_0 + 1, var_3, var_2 + 1, var_1);
				param0.drawLine(var_0 - 1, var_3, var_2 - 1, var_1);
			}
		}
	}
	/**
	 * Draws while its hand flag or 2048 is set. A finished animation clears them, and a recorded
	 * hit (param5) clears the hand after this one frame.
	 */
	public void drawPart(final Graphics param0, final AnimationPlayer param1, int param2, int param3, int param4, int param5) {
		if(gateKeyB != Guard.keys[9])return;
		if (Game.maskBytesB[15] == 2) {
			param2 = 15 * 1 * 8;
			param3 = -12;
		}
		if ((this.stateFlags & (param4 | 2048)) != 0) {
			int var_0 = (param1.flip & 2) == 0 ? param2 : -param2;
			param1.drawFrame(param0, (this.worldX >> 8) + var_0, (this.worldY >> 8) + ((this.stateFlags & 2048) == 0 ? 1 * 0 : 0) + param3);
			if (isFinished(param1)) {
				this.stateFlags &= ~(param4 | 2048);
			}
			param1.advance();
			if ((this.stateFlags & param5) != 0) {
				this.stateFlags &= ~(param4 | param5);
			}
		}
	}
}
