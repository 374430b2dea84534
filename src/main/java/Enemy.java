/*
 * Runs one reusable actor that can be a unit (actorKind 1, or 2, which takes no damage), an item
 * (actorKind 3), or a short-lived effect or projectile set up by setAction. loadState and spawnAs
 * fill it from the byte records in the GameCore tables. chooseNextAction then puts a unit into
 * idling (state 1) or tile-by-tile walking (state 2). update runs each frame: it dispatches on
 * state, then handles detection, cooldown and attack choice for living units. takeHit,
 * moveAndBounce and walkTo move the actor, and die and deactivate release it. World positions are
 * fixed point with 8 fraction bits, status is a bit set that most methods read and write, and tile
 * occupancy lives in cell layer 0 through setCellFlag.
 */
import javax.microedition.lcdui.Graphics;

/*
    生物类 : 用于描述多种生物的类  **
*/

public class Enemy extends Sprite{

    /**
     * loadState sets this to four times unit record byte 12, so each unit type has its own four
     * flip bytes in directionAnims. Items and projectiles use 0.
     */
    public int flipOffset;
    /**
     * Base into GameCore.directionAnims for animation ids. Rows of 4 (one per direction) start at +0
     * base, +4 walk, +8 hurt, +12 melee and +16 ranged/summon. flipOffset indexes the flip byte
     * per direction.
     */
    public int dataOffset ;//数据位置的偏移量
    /**
     * Frame counter for the boss death (state 13) and the falling death (state 19). Both start it
     * at 1.
     */
    public int deathFrame;
    /**
     * End value for deathFrame in state 13 (64). In state 9 it is the stateTimer value below which
     * the effect blinks.
     */
    public int limit;
    /**
     * Row the falling death (state 19) started from. The fall ends when worldY comes back down to
     * it.
     */
    public int groundY;
    /**
     * Upward speed in state 19. It starts at 6144, loses 512 each frame and is subtracted from
     * worldY, so the unit rises and then falls back. The rises total 5632+...+512 = 33792 and the
     * falls mirror them, so it lands on frame 23.
     */
    public int fallSpeed;
    /**
     * Fixed-point per-frame velocity for knockback and pushes. Projectiles from setAction 10 and
     * 11 reuse velocityX and velocityY as the target point instead.
     */
    public int velocityX;
    public int velocityY;
    /**
     * Fixed-point distance left in the current one-tile walk. chooseDirection sets it to a tile
     * height, and update subtracts the step each frame.
     */
    public int moveDistance;
    /**
     * Frame id from record byte 0, the same byte spawnAs looks up in loadOrder. setAction sets it
     * to -1.
     */
    public int animFrame;
    /**
     * Counts the 4 steps of a push (state 12) or a slide back to centre (state 20). While
     * wandering it counts the tiles left before the unit idles.
     */
    public int timer ;
    /**
     * Walking direction: 0 up, 1 right, 2 down, 3 left. speed holds the matching bit 1 <<
     * direction.
     */
    public int direction;
    public int typeId;
    /**
     * Behaviour bits copied from unitInfo or itemInfo. They choose boss handling, grid walking,
     * knockback, attack kinds and death style throughout this class.
     */
    public int typeFlags;
    /**
     * Frames until the unit may attack again, reloaded as 16 times record byte 7 after each
     * attack. State 16 reuses it as a frame counter.
     */
    public int cooldown;
    public int depth ;
    /**
     * -1 means the unit takes no damage, and takeHit returns false for it. The current health
     * is kept in hitPoints.
     */
    public int maxHealth; // 最大血量
    /**
     * Packed projectile data. The low byte picks the animation row, byte 1 is the flight speed in
     * pixels (0 means it stays put), and byte 2 is the damage attackDamage returns.
     */
    public int bulletData;
    public int saveFlagBit;
    /**
     * Index in GameCore.loadOrder found by spawnAs, or -1. paint uses it to pick imageBanks[8 +
     * slotIndex] for some items.
     */
    public int slotIndex;
    /**
     * Parameter of setAction case 6. Its low byte selects the animation from eventData.
     */
    public int subType;
    /**
     * One bit per direction (1 << dir) for a neighbour cell reported as blocked. chooseDirection
     * refreshes it.
     */
    public int blockedMask;
    /**
     * While positive, update shakes the sprite and shows the hurt row, then counts it down by 1
     * each frame. Ranged and summon attacks are held back while it runs.
     */
    public int stunTimer;

    /**
     * The actor slot becomes actorSlot, which initSprite uses to identify this sprite.
     */
    public Enemy(int slot){
        this.actorSlot = slot;
    }

    /**
     * entry holds x, y, actorKind and typeId. Unit types (1, 2) read a 16-byte record in
     * unitTypeTable, and type 3 reads a 5-byte record in itemData.
     */
    public void loadState(int[] entry){
        // Both are reset for reuse. spawnAs fills slotIndex again only when it finds the frame id
        // in loadOrder.
        saveFlagBit = slotIndex = -1;
        actorKind = (byte)entry[2];
        typeId = entry[3];
        // Bit 16 marks the actor live: update returns at once without it, and deactivate clears
        // it. Assigning the whole value also wipes dying, knockback and alert bits left from an
        // earlier use.
        status = 0x11;//状态初始化
        typeFlags = 0;
        // Record byte 7 is in units of 16 frames, so a byte of 3 gives 48 frames before the first
        // attack is allowed.
        cooldown = 16 * (GameCore.unitTypeTable[typeId * 16 + 7] & 0xff); // 延迟帧
        if(actorKind == 3) {
            animFrame = GameCore.itemData[typeId * 5] & 0xff;
            typeFlags = GameCore.itemInfo[typeId * 2 + 1];
            // Mask 63 applies the item's render byte. renderFlags bit 16 later decides whether the
            // item claims its tile in the occupancy layer.
            setRenderFlags(this,63,GameCore.itemData[typeId * 5 + 2] & 0xff);
            flipOffset = 0;
        }
        else if(actorKind == 1 || actorKind == 2) {
            animFrame = GameCore.unitTypeTable[typeId * 16] & 0xff;
            typeFlags = GameCore.unitInfo[typeId * 4 + 3];
            setRenderFlags(this,63,GameCore.unitTypeTable[typeId * 16 + 11] & 0xff);
            // Kind 2 is marked with maxHealth -1, which takeHit and paint test.
            if(actorKind==2) maxHealth = -1;
            else{
                // Health is twice record byte 6, so a byte of 10 gives 20 hit points.
                maxHealth = 2 * (GameCore.unitTypeTable[typeId * 16 + 6] & 0xff);
                // Boss types (typeFlags bit 2) also fill the shared boss health bar.
                if ((typeFlags & 2) != 0) GameCore.bossHealth = GameCore.bossMaxHealth = maxHealth;
            }
            status &= -5;
            // Each unit type owns a block of directionAnims rows, four entries per state. Record
            // byte 1 picks the block, for example byte 3 gives offset 12.
            dataOffset = 4 * (GameCore.unitTypeTable[typeId * 16 + 1] & 0xff);
            flipOffset = 4 * (GameCore.unitTypeTable[typeId * 16 + 12] & 0xff);
        }
        hitPoints = maxHealth; //maxHealth := MH， 2xHP
        // entry[0] and entry[1] are fixed-point world coordinates. The caller passes pixels times
        // 256.
        worldX = entry[0];
        worldY = entry[1];
        direction = 2; // 默认朝下
        heading = 2;
        // Bits 65536 and 786432 follow typeFlags bits 2048 and 4096. Only 65536 is cleared again
        // here.
        if((typeFlags & 2048) != 0) drawFlags |= 65536;
        else drawFlags &= 0xFFFEFFFF;
        if((typeFlags & 4096) != 0) drawFlags |= 786432;
    }

    /**
     * Clearing status bit 16 makes update return 0 and paint draw nothing, which frees the object
     * for another setAction or spawnAs.
     */
    public void deactivate() {
        status &= -17;
        state = 0;
        setRenderFlags(this,63,0);
    }

    /**
     * Removes the unit. With playDeath it turns into a death effect (action 7) where it stood,
     * otherwise it is deactivated. With spawnDrops it also queues four drop entries.
     */
    public void die(boolean playDeath,boolean spawnDrops) {
        // Status bit 1024 skips the lockSprite call. The same bit guards the entityInfo update in
        // update.
        if ((status & 1024) == 0) GameCore.lockSprite(this);
        // Frees the occupancy cell at the tile centre if this actor had claimed one (renderFlags
        // bit 16).
        if ((renderFlags & 16) != 0) GameCore.setCellFlag(0, snapToTileX(worldX), snapToTileY(worldY),(byte)0);
        if (playDeath) setAction(7, worldX, worldY, -1, -1, 0);
        else deactivate();
        // Entries 0 and 1 get radius 16 and entries 2 and 3 get radius 10. The loop index goes out
        // as the entry number.
        if(spawnDrops) for(int i = 0,radius;i < 4;i++) {
            if(i < 2) radius = 16;
            else radius = 10;
            // + binds tighter than >>, so each argument is the pixel coordinate of world position
            // plus draw delta.
            GameCore.enqueueText(worldY + deltaY >> 8, worldX + deltaX >> 8, worldY + deltaY >> 8, i, 0, radius, 1);
        }
    }

    /**
     * Does nothing while status bit 262144 (dying, set by takeHit) is on, so a dying unit is not
     * put back to idling or walking. Otherwise it resets state and timers, clears the knockback
     * bit 32 and picks the next behaviour.
     */
    public void chooseNextAction() {
        if ((status & 0x40000) == 0) {
            stateTimer = 0;
            state = 0;
            status &= -33;

            // Claims the unit's tile again, because die and state 18 clear it.
            if ((renderFlags & 16) != 0) GameCore.setCellFlag(0, snapToTileX(worldX), snapToTileY(worldY), (byte)1);
            if (actorKind == 3) {
                byte baseAnim;
                if (actorKind == 3) baseAnim = GameCore.itemData[typeId * 5 + 1];
                else baseAnim = GameCore.unitTypeTable[typeId * 16 + 1];
                if (baseAnim != -1) {
                    status &= -5;
                    // Items just replay their base animation, with the heading bit as speed and
                    // that heading's flip byte.
                    playWithFlags(baseAnim & 255, (byte) (1 << heading), GameCore.directionAnims[flipOffset + heading]);
                }
            }
            else if (actorKind == 1 || actorKind == 2) {
                // Grid walkers (typeFlags 4) snap to the tile centre and alternate between idling
                // and walking. Status bit 32768, set by update when an idle ends, selects walking.
                if ((typeFlags & 4) != 0) {
                    worldX = snapToTileX(worldX);worldY = snapToTileY(worldY);

                    if ((status & 32768) == 0) {
                        // Idles for cooldown to cooldown + 8 frames. timer is the number of tiles,
                        // 2 to 12, to walk before the next idle.
                        state = 1;stateTimer = GameCore.randomRange(cooldown, cooldown + 8);timer = GameCore.randomRange(2, 12);
                    } else {
                        // Step in fixed point: record byte 4 minus one pixel per frame, plus one
                        // pixel for alerted units (status 64).
                        state = 2;stepY = stepX = (GameCore.unitTypeTable[typeId * 16 + 4] & 0xff) - 1 << 8;
                        if ((status & 64) != 0) {
                            stepX += 256;
                            stepY += 256;
                        }
                        int seed = GameCore.random.nextInt() & 0xFF;
                        // seed % 4 * 4 picks one of four 4-byte preference rows in directionTable.
                        // The current direction is kept as the fallback heading.
                        chooseDirection(seed % 4 * 4, seed, this.direction);
                        // Clearing 32768 makes the next chooseNextAction idle again, which gives
                        // the idle-walk alternation.
                        status &= -32769;
                    }
                }
                else {
                    state = 1;
                    stateTimer = GameCore.randomRange(cooldown, cooldown + 8);
                    timer = GameCore.randomRange(2, 12);
                }
                // Plays the row for the new state; if that row is -1, the base row.
                updateFrame();
            }
            // Screen-local fixed-point position used for drawing.
            posX = GameCore.toLocalXFixed(0,worldX);
            posY = GameCore.toLocalYFixed(0,worldY);
        }
    }

    // x 加上半个 单个瓦块 的像素， 然后 拼回到 格子上 (格子 * 单个瓦块长度)
    public int snapToTileX(int x) {
        // Returns the fixed-point centre of the tile holding x. With tile width 16 and x = 37 px
        // (9472): 37 / 16 = 2, 2 * 16 + 8 = 40 px, giving 10240.
        int w = GameCore.layerInfo[6];
        return ((x >> 8) / w * w + (w >> 1) << 8);
    }

    public int snapToTileY(int y) {
        // Same as snapToTileX on the vertical axis, using the tile height layerInfo[7].
        int h = GameCore.layerInfo[7];
        return (y >> 8) / h * h + (h >> 1) << 8;
    }

    /**
     * Reuses this object as an effect of the given action, overwriting status and typeFlags.
     * Actions not listed (including 8 and 15) use the default 3×3 case.
     */
    public void setAction(int action,int x,int y,int depth,int subType,int extra) {
        // Spans go to initSprite as the sprite size. imageType picks an effectImages entry, or
        // none when -1. state picks how update ages the effect.
        stunTimer = 0;
        worldX = x;worldY = y;
        int imageType = -1;
        int animationIndex = 0;
        int followupAnimation = -1;
        animFrame = -1;
        int orientation = 0;
        // Writing 17 drops every earlier status bit, including dying (262144) and knockback (32).
        status = 17;
        typeFlags = 0;
        int spanY;
        int spanX;
        int animFlags;
        switch (action) {
            // State 7 is released when its animation ends. Like actions 7 and 13, it is mirrored
            // (orientation 2) when the player faces left (heading 3).
            case 4:
                spanX = spanY = 2;
                imageType = subType;
                state = 7;
                animationIndex = 11;
                animFlags = 0;
                if(GameCore.player.heading == 3) orientation = 2;
                break;
            default:{
                spanY = spanX = 3;
                imageType = -1;
                state = 17;
                animationIndex = 0;
                animFlags = 0;
                // Action 15, used when a flagged unit's animation ends, differs from the default
                // only in render flags 2.
                if(action==15) animFlags = 2;
                break;
            }
            // State 9 timed effect: 144 frames, blinking over the last 47. The animation comes
            // from eventData indexed by the low byte of subType.
            case 6:
                this.subType = subType;
                spanY = spanX = 1;
                imageType = -1;
                state = 9;
                stateTimer = 16 * 9;
                this.limit = 48;
                animationIndex = GameCore.eventData[16 + (this.subType & 255 & 255)];
                animFlags = 4;
                break;
            // The death effect that die(true, ...) turns a unit into. State 8 releases it when the
            // animation ends.
            case 7:
                imageType = -1;
                state = 8;
                spanY = spanX = 2;
                animationIndex = 15;
                animFlags = 0;
                if(GameCore.player.heading == 3) orientation = 2;
                break;
            case 9:
                spanY = spanX = 1;
                imageType = -1;
                state = 11;
                animationIndex = 7;
                animFlags = 0;
                break;
            // Projectiles. dataOffset points at a directionAnims row chosen by the bullet kind.
            // Status 4096 makes the code below pick the animation through updateFrame (state 14
            // uses row 0).
            case 10:
            case 11:
                spanY = spanX = 5;
                state = 14;
                bulletData = subType;
                dataOffset = 516 + (subType & 0xff) * 4;
                flipOffset = 0;
                status |= 4096;
                drawFlags |= 786432;
                // Action 11 homes on the player's position at launch time. Action 10 unpacks a
                // direction from extra: high 16 bits signed x and low 16 bits signed y, each
                // scaled by 192 px. For example, extra 0x10000 aims 192 px to the right.
                if(action == 11) {
                    velocityX = GameCore.player.worldX;
                    velocityY = GameCore.player.worldY;
                } else {
                    velocityX = worldX + ((short)(extra >> 16) * 192 << 8);
                    velocityY = worldY + ((short)(extra & 0xffff) * 192 << 8);
                }
                animFlags = 2;
                // Moving projectiles, those with a speed byte, get render flag 0x20 as well.
                if((bulletData >> 8 & 0xff) > 0) animFlags |= 0x20;
                direction = 1;
                // Assigns the parameter, not the field, so the projectile's depth is computed from
                // its position at the end.
                depth = -1;
                break;
            // Short state 9 effect: stateTimer 16 with limit 17 makes it blink every frame and
            // vanish after 16 frames.
            case 12:
                spanY = spanX = 1;
                imageType = -1;
                state = 9;
                animationIndex = subType;
                animFlags = 0;
                stateTimer = 16;
                this.limit = stateTimer + 1;
                break;
            // State 16 spawns an action 14 effect every third frame and checks its box against the
            // player with code 2 until its animation ends.
            case 13:
                spanY = spanX = 2;
                imageType = subType;
                state = 16;
                animationIndex = 19;
                animFlags = 0;
                drawFlags |= 786432;
                if(GameCore.player.heading == 3) orientation = 2;
                break;
            case 14:
                imageType = -1;
                state = 8;
                spanY = spanX = 5;
                animationIndex = 236;
                animFlags = 0;
                break;

        }
        // The action number goes where spawnAs passes actorKind. Actions 4 and 13 get an image
        // from effectImages, the others none.
        GameCore.initSprite(actorSlot,spanY,spanX,imageType!=-1? GameCore.effectImages[imageType] : null,null,action);
        posX = GameCore.toLocalXFixed(0, worldX);
        posY = GameCore.toLocalYFixed(0,worldY);
        drawFlags &= -65537;
        setRenderFlags(this, 63,animFlags);
        reset(-65536);
        // Non-projectiles play animationIndex directly, with facing bit 8 and flip byte 2 when
        // mirrored.
        if((status & 4096) != 0)updateFrame();
        else{
            int facingBit = 0;
            if (orientation != 0) facingBit = 8;
            status &= -5;
            playWithFlags(animationIndex,(byte)facingBit, (byte)orientation);
            if(followupAnimation != -1){
                setFrame(followupAnimation);
                status |= 4;
            }
        }
        // -1 means derive depth from the screen row. Other values pin the draw order.
        if(depth == -1)this.depth = updateDepth();
        else this.depth = depth;

    }

    /**
     * Reinitialises this object as a new type at x, y. If loadOrder holds no slot for the type's
     * frame id, no sprite is bound and no action is chosen.
     */
    public void spawnAs(int x, int y, int kind, int type) {
        // Offset into typeImages: 0 for units, 63 for other kinds.
        int glyphOffset = 0;
        stunTimer = 0;
        // GameCore.actorParams is a shared scratch array, overwritten on every call.
        GameCore.actorParams[0] = x;
        GameCore.actorParams[1] = y;
        GameCore.actorParams[2] = kind;
        GameCore.actorParams[3] = type;
        this.loadState(GameCore.actorParams);
        int frameId;
        if(this.actorKind == 1 || this.actorKind == 2) {
            // frameId is record byte 0, the same value loadState stores in animFrame.
            frameId = GameCore.unitTypeTable[type*16] & 255;
            glyphOffset = 0;
        }else {
            frameId = GameCore.itemData[type*5+0] & 255;
            glyphOffset = 63;
        }
        for(int i = 0;i < GameCore.loadOrder.length;++i) {
            if(GameCore.loadOrder[i] == frameId) {
                // Types other than 1 and 2 take their images 63 entries further on in
                // typeImages.
                GameCore.initSprite(this.actorSlot,8+i,6+i, GameCore.typeImages[this.typeId+glyphOffset],null,this.actorKind);
                // A match records the slot and starts the unit's behaviour. If nothing matches,
                // slotIndex stays -1.
                this.slotIndex = i;
                this.chooseNextAction();
                return;
            }
        }
    }

    //  未造成伤害 返回false， 造成伤害 返回true
    public boolean takeHit(int sourceX, int sourceY, int damage, boolean bouncy, int direction, int knockback, int sharpness) {
        // Returns true whenever the hit is taken, even with 0 damage. Game mode 10 shows the hit
        // without lowering health.
        int dodge = GameCore.random.nextInt() & 255;
        if(this.maxHealth == -1) return false;
        // Centre of the box in quad[0..3], in fixed point. The damage entry is queued there in
        // pixels.
        int midX = (this.quad[0] + this.quad[2] >> 1);
        int midY = (this.quad[1] + this.quad[3] >> 1);
        GameCore.enqueueText(damage, this.worldX + midX >> 8, this.worldY + midY >> 8, direction,drawW>>1,drawH>>1,0);
        if(GameCanvas.gameMode!=10) this.hitPoints -= damage;
        // Health is clamped to 0..maxHealth, so a negative damage heals no higher than full.
        if(this.hitPoints < 0) this.hitPoints = 0;
        else if(this.hitPoints > this.maxHealth) this.hitPoints = this.maxHealth;

        if((this.typeFlags & 2) != 0) {
            // A boss mirrors its health into the shared bar and raises stateFlags bit 2.
            GameCore.bossHealth = this.hitPoints;
            GameCore.stateFlags |= 2;
        }

        if(damage>0) {
            // saveState[30] counts hits that dealt positive damage. A heavy knockback below adds
            // one more.
            GameCore.saveState[30]++;
        }
        if(this.hitPoints <= 0) {
            // Status 262144 marks the unit dying. From here chooseNextAction, knockback sliding
            // and the AI block skip it, and update handles state 21 on its next frame.
            this.status |= 262144;
            this.stunTimer = 0;
            this.state = 21;
        }else {
            // The push is skipped while state has bit 4 or 8 set (attacks, effects, slides). It
            // moves one tile in the direction the player faces.
            if((this.typeFlags & 65536) != 0 && (this.state & 12) == 0) {
                this.velocityY = 0;
                this.velocityX = 0;
                if(GameCore.player.heading == 0) {
                    this.velocityY = -(GameCore.layerInfo[7]<<8);
                }else if(GameCore.player.heading == 2) {
                    this.velocityY = GameCore.layerInfo[7]<<8;
                }else if(GameCore.player.heading == 3) {
                    this.velocityX = -(GameCore.layerInfo[6]<<8);
                }else if(GameCore.player.heading == 1) {
                    this.velocityX = GameCore.layerInfo[6]<<8;
                }
                // The push happens only if the target tile is free. The occupancy cell then moves
                // ahead of the sprite, and state 12 covers the tile in 4 steps of a quarter tile.
                if(GameCore.getCellFlag(0,this.worldX+this.velocityX, this.worldY+this.velocityY) == 0) {
                    int centreX = this.snapToTileX(this.worldX);
                    int centreY = this.snapToTileY(this.worldY);
                    GameCore.setCellFlag(0,centreX, centreY,(byte)0);
                    GameCore.setCellFlag(0,centreX + this.velocityX, centreY + this.velocityY,(byte)1);
                    this.state = 12;
                    this.timer = 4;
                    this.velocityX>>=2;
                    this.velocityY>>=2;
                }
            }

            // Knockback needs a bouncy hit, typeFlags 8 and no slide already running (status 32).
            // The force is (12 + knockback) * 256 / 5. With knockback 8 that is 1024, and with
            // sharpness 60 the test is 1024 / 4 = 256 >= 23, so it is a heavy hit.
            if(bouncy && (this.typeFlags & 8) != 0 && (this.status & 32) == 0) {
                int force = (12+knockback<<8)/5;
                this.status |= 32;
                this.velocityY = 0;
                this.velocityX = 0;
                int push;
                // A heavy hit (status 16384) pushes 12 px per frame and counts as in range for
                // attacks. Sharpness under 50 pushes the same amount without that bit. Sharpness
                // 50 or more below the threshold gives no push, for example knockback 0 and
                // sharpness 1000: 614 / 51 = 12.
                if(force/(1+sharpness/20) >= 23 && sharpness >= 50) {
                    this.status |= 16384;
                    push = 3072;
                    GameCore.saveState[30]++;
                }else {
                    if(sharpness < 50) {
                        push = 3072;
                    }else {
                        push = 0;
                    }
                }
                // The push goes away from the player, left when the player faces left (heading 3),
                // otherwise right.
                if(GameCore.player.heading == 3) {
                    this.velocityX += -push;
                }else {
                    this.velocityX += push;
                }
            }
        }
        return true;
    }

    /**
     * State 10 flies the object to a point 48 px above the player, starting at 12 px per frame and
     * gaining 1 px each frame.
     */
    public void launch() {
        this.setRenderFlags(this,63,0);
        this.stepX = 3072;
        this.state = 10;
    }

    // 每帧更新：按当前状态 state 分派处理
    public int update() {
        // A seed is drawn every frame, even for idle slots, and passed to the attack and
        // projectile choices below.
        int seed = GameCore.random.nextInt() & 255;

        // Not live (bit 16 clear) or status bit 2 set: nothing to do. Every path of update returns
        // 0.
        if ((this.status & 16) == 0 || (this.status & 2) != 0) {
            return 0;
        }else {
            // Contact hitbox in quad[4..7]. Equal left and right edges mean there is none,
            // otherwise it is tested against the player with code 5.
            if((this.typeFlags & 16777216) != 0 && this.quad[4] != this.quad[6]) GameCore.player.collideWithObjects(this.worldX + this.quad[4], this.worldY + this.quad[5], this.worldX + this.quad[6], this.worldY + this.quad[7], this, 5);
            // In game mode 9, finishing an animation triggers the scene change tied to type 18 or
            // type 8.
            if(GameCanvas.gameMode == 9 && isAnimationDone(this)) {
                if(this.typeId == 18) GameCanvas.gameMode = 4;
                if(this.typeId == 8) GameCore.tryEnterState(214);
            }

            // Transforming types: when the animation ends the unit becomes the type in record byte
            // 13, or, if that byte is -1, an action 15 effect or a silent removal.
            if((this.typeFlags & 1048576) != 0 && isAnimationDone(this)) {
                if ((status & 1024) == 0) GameCore.entityInfo[entitySlot] |= 16;
                this.stunTimer = 0;
                if(GameCore.unitTypeTable[this.typeId*16+13] != -1) {
                    this.spawnAs(this.worldX, this.worldY,1, GameCore.unitTypeTable[this.typeId*16+13]);
                }
                else if((this.typeFlags & 2097152) != 0) {
                    this.setAction(15, this.worldX, this.worldY,-1, -1, 0);
                }else {
                    this.die(false,false);
                }
            }

            // While stunned, the sprite shakes: status bit 65536 toggles each frame, so shakeX
            // alternates by +12 px and -12 px. Types flagged 268435456 skip the reaction and the
            // hurt row but still count down.
            if(this.stunTimer > 0) {
                if((this.typeFlags & 268435456) == 0) {
                    // Switches to the hurt row (state 3) only if the type has one. updateFrame is
                    // called only on the switch.
                    if(GameCore.directionAnims[this.dataOffset+8 + this.heading] != -1 && this.state != 3) {
                        this.state = 3;
                        this.updateFrame();
                    }
                    this.status ^= 65536;
                    if((this.status & 65536) != 0) {
                        this.shakeX += 3072;
                    }else {
                        this.shakeX -= 3072;
                    }
                    this.status |= 4;
                }
                // The stun does not count down during the 63-frame death effect (state 13).
                if(this.state != 13) {
                    this.stunTimer--;
                    if(this.stunTimer <= 0) {
                        this.stunTimer = 0;
                        this.status &= -5;
                    }
                }
            }else{
                // Resets the shake offset once the stun is over.
                this.shakeX = 0;
            }

            // Knockback slide: moveAndBounce returns true when the push has died out. A grid
            // walker left between tiles then slides back to the centre in state 20. Other units
            // choose a new action.
            if((this.status & 32) != 0 && (this.status & 262144) == 0 && this.moveAndBounce()) {
                this.status &= -33;
                if(this.worldX != this.snapToTileX(this.worldX) || this.worldY != this.snapToTileY(this.worldY)) {
                    if((this.typeFlags & 4) != 0) {
                        this.state = 20;
                        // stepX and stepY hold the per-frame step back to the tile centre.
                        // Over 4 frames this removes the whole offset. For example, an offset of
                        // 1024 (4 px) gives 256 per frame.
                        this.stepX = this.worldX - this.snapToTileX(this.worldX)>>2;
                        this.stepY = this.worldY-this.snapToTileY(this.worldY)>>2;
                        this.timer = 4;
                    }else {
                        this.chooseNextAction();
                    }
                }
            }

            int pointY = 0;
            int pointX = 0;
            switch (state){
                // Melee attack: ends when its animation does. Type 14 stays in this state.
                case 4 :{
                    if(this.isAnimationDone(this) && this.typeId != 14) {
                        this.chooseNextAction();
                    }
                    break;
                }
                case 18 :{
                    if((this.typeFlags & 4194304) != 0 && isAnimationDone(this)) {
                        if(GameCore.unitTypeTable[this.typeId*16+13] == -1) {
                            // Action 8 is not listed in setAction, so the unit becomes the default
                            // 3×3 effect.
                            this.setAction(8, this.worldX, this.worldY,-1, -1, 0);
                        }else {
                            // The new type claims its cell again through chooseNextAction, so the
                            // old claim is freed first.
                            if(GameCore.getCellFlag(0, this.worldX, this.worldY) != 0) {
                                GameCore.setCellFlag(0, this.snapToTileX(this.worldX), this.snapToTileY(this.worldY),(byte)0);
                            }
                            this.spawnAs(this.worldX, this.worldY,1, GameCore.unitTypeTable[this.typeId*16+13]);
                        }
                    }
                    // 237 clears bits 2 and 16, so a state of 18 becomes 0. There is no
                    // break, so the case 3 check below runs next and picks a new action once
                    // stunTimer is 0.
                    this.state &= 237;
                }
                // Hurt: the unit waits until the stun is over before choosing anew.
                case 3 :{
                    if(this.stunTimer <= 0) {
                        this.chooseNextAction();
                    }
                    break;
                }
                // Ranged attack (5) and summon (6). On the animation's last tick they fire or
                // spawn, and at its end a boss sets stateFlags 524288 while any other unit clears
                // it.
                case 5 :
                case 6 :{
                    if(this.isAnimationDone(this)) {
                        if((this.typeFlags & 2) != 0) {
                            GameCore.stateFlags |= 524288;
                        }else {
                            GameCore.stateFlags &= -524289;
                        }
                        // typeFlags bit 1073741824 sets status 131072 after an attack ends, and
                        // chooseAttack then offers no more summons.
                        if((this.typeFlags & 1073741824) != 0) this.status |= 131072;
                        this.chooseNextAction();
                    }else if(this.isLastTick(this)) {
                        // Both clauses are the same: the attack goes out unless the unit is
                        // stunned, except on a heavy hit or for stun-immune types.
                        if((this.stunTimer == 0 || (this.status & 16384) != 0 || (this.typeFlags & 268435456) != 0) && (this.stunTimer == 0 || (this.status & 16384) != 0 || (this.typeFlags & 268435456) != 0)) {
                            if(this.state == 5) {
                                this.fireProjectile(seed);
                            }else {
                                this.spawnChild(seed);
                            }
                        }
                    }
                    // A heavy hit gives one extra slide step during the attack, then the flag is
                    // dropped.
                    if((this.status & 16384) != 0) {
                        this.moveAndBounce();
                        this.status &= -16385;
                    }
                    break;
                }
                // These effects only wait for their animation. Returning early skips the contact,
                // AI and depth code below.
                case 7 :
                case 11 :{
                    if(this.isAnimationDone(this)) {
                        this.deactivate();
                    }
                    return 0;
                }
                case 8 :{
                    if(this.isAnimationDone(this)) {
                        this.deactivate();
                        break;
                    }
                    break;
                }
                case 9 :{
                    this.stateTimer--;
                    // When stateTimer drops below limit, bit 1 flips every frame until the count
                    // hits 0. With 144 and 48 that is the last 47 frames; with 16 and 17 it is
                    // every frame.
                    if(this.stateTimer < this.limit) this.status ^= 1;
                    if(this.stateTimer <= 0) this.deactivate();
                    return 0;
                }
                // Depth is pinned at 1028 while flying. The object is released once it reaches the
                // target height or goes above it.
                case 10 :{
                    pointX = GameCore.player.worldX;
                    pointY = GameCore.player.worldY-12288;
                    this.stepX += 256;
                    this.walkTo(pointX, pointY, this.stepX);
                    if(this.worldY <= pointY) this.deactivate();
                    this.depth = 1028;
                    return 0;
                }
                // Push slide from takeHit: four quarter-tile steps, then the unit chooses anew.
                // Depth follows the screen row.
                case 12 :{
                    this.worldX += this.velocityX;
                    this.worldY += this.velocityY;
                    this.timer--;
                    if(this.timer <= 0) {
                        this.timer = 0;
                        this.chooseNextAction();
                    }
                    this.depth = GameCore.toLocalY(0, this.worldY >> 8);
                    return 0;
                }
                // deathFrame runs from 1 to limit 64, so the effects play for 63 frames before the
                // unit is released.
                case 13 :{
                    this.deathFrame++;
                    if(this.deathFrame >= this.limit) {
                        // When the effect ends, the boss is removed and the boss and player status
                        // bits are cleared, with stateFlags 4096 raised.
                        GameCore.applyStatus(-1,this);
                        GameCore.stateFlags &= -513;
                        GameCore.player.status &= -3;
                        GameCore.stateFlags |= 4096;
                        this.die(false,false);
                    }else {
                        pointX = (this.quad[0] + this.quad[2] >> 1);
                        pointY = (this.quad[1] + this.quad[3] >> 1);
                        // Each frame spawns an action 8 effect at a random spot within the drawn
                        // size, centred on the hit box. With drawW 32 the spot is about 16 px
                        // either side.
                        int jitterX = GameCore.randomRange(0, this.drawW) - (this.drawW >> 1) << 8;
                        int jitterY = GameCore.randomRange(0, this.drawH) - (this.drawH >> 1) << 8;
                        GameCore.allocUnit(this.worldX + (pointX+jitterX), this.worldY + (pointY+jitterY), 8, -1, -1, 0, 0);
                    }
                    return 0;
                }
                // Projectile: released when its animation ends. A moving one walks toward the
                // point in velocityX and velocityY and turns into an action 4 effect when walkTo
                // reports arrival.
                case 14 :{
                    this.updateDepth();
                    if(this.isAnimationDone(this)) {
                        this.deactivate();
                    }

                    if((this.bulletData>>8&255) != 0) {
                        if(this.walkTo(this.velocityX, this.velocityY,(this.bulletData>>8&255)<<8)) {
                            this.setAction(4, this.worldX, this.worldY,-1, -1, 0);
                        }
                    }

                    return 0;
                }
                case 16 :{
                    if(this.isAnimationDone(this)) {
                        this.die(false,false);
                    }else if(this.cooldown++ >= 2) {
                        this.cooldown = 0;
                        GameCore.allocUnit(this.worldX + (this.deltaX<<8), this.worldY,14,-1,-1,-1,0);
                    }
                    GameCore.player.collideWithObjects(this.worldX + this.quad[4], this.worldY + this.quad[5], this.worldX + this.quad[6], this.worldY + this.quad[7], this, 2);
                    return 0;
                }
                case 17 :{
                    // Only effects of kind 15 hit the player, with code 4.
                    if(this.actorKind == 15) {
                        GameCore.player.collideWithObjects(this.worldX + this.quad[4], this.worldY + this.quad[5], this.worldX + this.quad[6], this.worldY + this.quad[7], this, 4);
                    }
                    if(this.isAnimationDone(this)) this.deactivate();
                    break;
                }
                // Falling death. On the first frame groundY is recorded and deathFrame drops to 0.
                // The unit then arcs up and down and, on landing, dies with drops.
                case 19 :{
                    if((this.status & 1024) == 0) GameCore.entityInfo[this.entitySlot] |= 16;
                    if(this.deathFrame == 1) {
                        this.groundY = this.worldY;
                        this.deathFrame--;
                    }
                    this.fallSpeed -= 512;
                    this.worldY -= this.fallSpeed;
                    if(this.worldY >= this.groundY) {
                        this.status |= 1;
                        this.worldY = this.groundY;
                        this.die(true,true);
                        GameCore.applyStatus(-1, this);
                    }else {
                        // Status bit 1 toggles each frame, so an action 8 effect spawns on every
                        // second frame of the fall.
                        if((this.status & 1) == 0) GameCore.allocUnit(this.worldX, this.worldY,8,-1,-1, 0, 0);
                        this.status ^= 1;
                    }
                    return 0;
                }
                // Slides back by the step worked out when the knockback ended, then snaps exactly.
                // >> 2 drops remainders, for example an offset of 1027 moves 1024 and the snap
                // takes the last 3.
                case 20 :{
                    this.worldX -= this.stepX;
                    this.worldY -= this.stepY;
                    this.timer--;
                    if(this.timer <= 0) {
                        this.worldX = this.snapToTileX(this.worldX);
                        this.worldY = this.snapToTileY(this.worldY);
                        this.chooseNextAction();
                        break;
                    }
                    break;
                }
                // Death: experience is twice maxHealth, i.e. four times the record byte, except in
                // game mode 9.
                case 21 :
                    status &= -5;
                    int slot = 0;
                    // For example maxHealth 20 (record byte 10) gives 40 experience.
                    if (GameCanvas.gameMode != 9) GameCore.player.addExperience(maxHealth * 2);
                    if ((typeFlags & 2) != 0) {
                        GameCore.stateFlags |= 512;
                        if((typeFlags & 2) != 0) {
                            // Slots 2..17 are scanned. Living units with actorKind 1, 10 or 11, except
                            // type 8 and this unit, are killed too.
                            for (int index = 0; index < 16; index++) {
                                slot = 2 + index;
                                Enemy enemy = (Enemy)GameCore.actors[slot];
                                if (enemy != this && (enemy.status & 16) != 0 && (enemy.actorKind == 1 || enemy.actorKind == 10 || enemy.actorKind == 11) && enemy.typeId != 8) {
                                    GameCore.applyStatus(-1, null);
                                    enemy.die(true, false);
                                }
                            }
                        }
                        // Boss death: raises player status bit 2, runs the 63-frame effect of
                        // state 13 and plays music 10 without looping.
                        GameCore.player.status |= 2;
                        setRenderFlags(this, 63, 0);
                        state = 13;
                        stateTimer = 0;
                        deathFrame = 1;
                        limit = 64;
                        status |= 4;
                        GameCore.playMusic(10, false);
                    } else if ((typeFlags & 262144) != 0) {
                        setRenderFlags(this, 63, 0);
                        state = 19;
                        stateTimer = 0;
                        deathFrame = 1;
                        limit = 64;
                        status |= 4;
                        fallSpeed = 6144;
                    }
                    else {
                        GameCore.applyStatus(-1, this);
                        // Type 17 dies without drops. Every other ordinary unit drops.
                        if (typeId != 17)
                            die(true, true);
                        else die(true, false);
                    }
                    break;

            }
            // quad 8..11 hold a contact box, and equal left and right edges mean there is
            // none. Touching it hands control to the player scene and skips the AI this frame.
            if((this.typeFlags & 32768) != 0 && this.quad[8] != this.quad[10]) {
                if(GameCore.player.worldX + GameCore.player.quad[2] >= this.worldX + this.quad[8] && GameCore.player.worldY + GameCore.player.quad[3] >= this.worldY + this.quad[9] && GameCore.player.worldX + GameCore.player.quad[0] <= this.worldX + this.quad[10] && GameCore.player.worldY + GameCore.player.quad[1] <= this.worldY + this.quad[11]) {
                    // GrapplePlayer.activateObject takes over for this frame, so the AI below does
                    // not run.
                    GrapplePlayer.activateObject(this);
                    return 0;
                }
            }
            // AI for living units (kinds 1 and 2 that are not dying). -769 clears the detected bit
            // 256 and the in-range bit 512 so they are worked out fresh each frame.
            if(((this.actorKind == 1 || this.actorKind == 2) && (this.status & 262144) == 0)) {
                this.status &= -769;
                int distX = Math.abs((this.worldX >> 8) - (GameCore.player.worldX >> 8));
                int distY = Math.abs((this.worldY >> 8) - (GameCore.player.worldY >> 8));
                // Squared pixel distance, compared with record byte 2 squared. For example dx 30
                // and dy 40 give 2500, inside a range of 60 (3600).
                int distance = distX * distX + distY * distY;
                int detectRange = GameCore.unitTypeTable[this.typeId * 16 + 2] & 255;
                if(distance < detectRange * detectRange) {
                    this.status |= 256;
                    // Attack range: with typeFlags 1024 the player must overlap the contact box in
                    // quad[8..11], otherwise the distance must be under record byte 3.
                    if((this.typeFlags & 1024) != 0) {
                        if(GameCore.player.worldX + GameCore.player.quad[2] >= this.worldX + this.quad[8] && GameCore.player.worldY + GameCore.player.quad[3] >= this.worldY + this.quad[9] && GameCore.player.worldX + GameCore.player.quad[0] <= this.worldX + this.quad[10] && GameCore.player.worldY + GameCore.player.quad[1] <= this.worldY + this.quad[11]) {
                            this.status |= 512;
                        }
                    }else {
                        int range = GameCore.unitTypeTable[this.typeId * 16 + 3] & 255;
                        if(distance < range * range) {
                            this.status |= 512;
                        }
                    }
                }

                if((this.status & 16384) != 0) {
                    this.status |= 512;
                }

                // The first detection sets status 64 for good. The unit becomes alerted and faces
                // the player through updateFrame.
                if((this.status & 256) // 检测到
                        !=0 && (this.status & 64) == 0) {
                    this.status |= 64;
                    this.updateFrame();
                }
                if(this.cooldown < 0) {
                    this.cooldown = 0;
                }



                // Idling: cooldown and stateTimer count down together. When the idle ends, status
                // 32768 makes chooseNextAction start walking.
                if(this.state == 1) {
                    this.cooldown--;
                    this.stateTimer--;
                    if(this.stateTimer <= 0) {
                        this.status |= 32768;
                        this.chooseNextAction();
                    }else if(this.cooldown <= 0) {
                        if((this.status & 512) != 0) {
                            // With stateFlags 2048 set, types flagged 134217728 attack only when
                            // their turn applies: a boss needs stateFlags 524288 clear and no
                            // selected units, a non-boss needs 524288 set.
                            if((GameCore.stateFlags & 2048) != 0) {
                                if((this.typeFlags & 134217728) == 0) {
                                    this.chooseAttack(seed);
                                } else if (((this.typeFlags & 2) != 0 && (GameCore.stateFlags & 524288) == 0 && GameCore.countSelectedUnits() == 0) || ((this.typeFlags & 2) == 0 && (GameCore.stateFlags & 524288) != 0)) {
                                    this.chooseAttack(seed);
                                }
                            }else {
                                this.chooseAttack(seed);
                            }
                        }
                    }
                }else if(this.state == 2) {
                    int skipIdle = 0;
                    // Walking stops while a knockback slide (status 32) is running.
                    if((this.status & 32) == 0) {
                        int dy = 0, dx = 0;
                        if (this.stunTimer > 0) {
                            // A stunned unit keeps walking its tile with a zero step.
                            this.stepX = stepY = 0;
                        } else this.stepY = this.stepX = (GameCore.unitTypeTable[this.typeId * 16 + 4] & 255) << 8;
                        // speed holds one bit per direction (1 << dir): bit 1 up, 2 right, 4 down,
                        // 8 left. This matches direction values 0 up, 1 right, 2 down, 3 left.
                        if ((this.speed & 1) != 0) dy = -this.stepY;
                        else if ((this.speed & 4) != 0) dy = this.stepY;
                        if ((this.speed & 8) != 0) dx = -this.stepX;
                        else if ((this.speed & 2) != 0) dx = this.stepX;

                        // stepX equals stepY here, so it counts down either axis. With 16 px tiles
                        // (4096) and speed byte 2 (512), the unit moves 8 frames and on the 9th
                        // snaps to the centre and decides again.
                        this.moveDistance -= this.stepX;
                        if (this.moveDistance < 0) {
                            this.worldX = this.snapToTileX(this.worldX);
                            this.worldY = this.snapToTileY(this.worldY);
                            this.moveDistance = 0;
                            skipIdle = 0;
                            // At each tile centre, a unit with the player in range tries to attack
                            // first.
                            if ((this.status & 512) != 0 && this.chooseAttack(seed))
                                this.chooseNextAction();
                            // A unit that is not alerted counts tiles in timer and, when they run
                            // out, idles for 0 to 8 frames.
                            if (skipIdle == 0 && (this.status & 64) == 0) {
                                this.timer--;
                                if (this.timer <= 0) {
                                    this.timer = GameCore.randomRange(2, 12);
                                    this.stateTimer = GameCore.randomRange(0, 8);
                                    this.state = 1;
                                }
                            }
                            // Still walking: choose the next tile, using the current direction's
                            // preference row.
                            if (this.state == 2) {
                                this.chooseDirection(direction * 4, seed, direction);
                            }
                        } else {
                            this.worldX += dx;
                            this.worldY += dy;
                            // Walkers are clamped to 0..map size, with layerInfo[4] and
                            // layerInfo[5] given in pixels.
                            if (this.worldX < 0) this.worldX = 0;
                            else if (this.worldX > GameCore.layerInfo[4] << 8)
                                this.worldX = GameCore.layerInfo[4] << 8;
                            if (this.worldY < 0) this.worldY = 0;
                            else if (this.worldY > GameCore.layerInfo[5] << 8)
                                this.worldY = GameCore.layerInfo[5] << 8;
                        }
                        // Keeps the walk row and facing current. updateFrame restarts the
                        // animation only when it changes.
                        this.updateFrame();
                    }
                }
                this.updateDepth();
                return 0;
            }
            this.updateDepth();
            return 0;
        }
    }

    /**
     * Gathers up to three options, one code per byte of packed: 2 summon, 3 ranged, 1 melee. seed
     * % count then picks one. For example summon and melee give packed 0x0102 and count 2, so seed
     * 5 picks byte 1, melee. The option fails if the unit has no animation row for it.
     */
    public boolean chooseAttack(int seed) {
        boolean chosen = false;
        int count = 0;
        int shift = 0;
        int packed = 0;
        boolean canAct = GameCore.hasFreeSlot();
        // Summon requires typeFlags 48, no selected units, a free slot and status 131072 clear.
        if((this.typeFlags & 48)!=0 && GameCore.countSelectedUnits() == 0 && canAct && (this.status & 131072) == 0) {
            packed |= (2 << shift);
            shift += 8;
            count++;
        }
        // Ranged requires typeFlags 448, a free slot and no live kind 10 or kind 11 projectile.
        if((this.typeFlags & 448)!=0 && GameCore.countUnitsOfType(10)==0 && GameCore.countUnitsOfType(11)==0 && canAct) {
            packed |= (3 << shift);
            shift += 8;
            count++;
        }
        // Melee is added last, so it needs no shift.
        if((this.typeFlags & 512)!=0) {
            packed |= (1 << shift);
            count++;
        }
        if(count > 0) {
            switch(packed >> ((seed % count) << 3) & 255) {
                case 1:
                    if(GameCore.directionAnims[this.dataOffset+12 + this.direction] != -1) {
                        this.state = 4;
                        chosen = true;
                    }
                    break;
                case 2:
                    if(GameCore.directionAnims[this.dataOffset+16 + this.direction] != -1) {
                        this.state = 6;
                        chosen = true;
                    }
                    break;
                case 3:
                    if(GameCore.directionAnims[this.dataOffset+16 + this.direction] != -1) {
                        this.state = 5;
                        chosen = true;
                    }
            }
        }

        if(chosen) {
            this.updateFrame();
            // Only a chosen attack reloads the cooldown (16 times record byte 7).
            this.cooldown = 16 * (GameCore.unitTypeTable[this.typeId * 16 + 7] & 255);
        }

        return chosen;
    }

    public void fireProjectile(int seed) {
        // Record bytes 14 and 15 give a signed muzzle offset in pixels. It is mirrored when flip
        // bit 2 is set and added to the hit box centre.
        int x = GameCore.unitTypeTable[this.typeId*16+14]<<8;
        int y = GameCore.unitTypeTable[this.typeId*16+15]<<8;
        int offsetX;
        int offsetY;
        if((this.flip & 2) != 0) x = -x;
        offsetX =  x + (this.quad[0]+this.quad[2]>>1);
        offsetY =  y + (this.quad[1]+this.quad[3]>>1);
        int spawnX = offsetX + this.worldX;
        int spawnY = offsetY + this.worldY;
        byte kind = 10;
        // Types with both a spread bit (64 or 128) and the homing bit 256 pick kind 10 or 11 by
        // the seed's low bit. Types with only 256 always home.
        if((this.typeFlags & 192)!=0  && (this.typeFlags & 256) != 0) {
            kind = (byte)((seed&1)!=0? 11:10);
        }else if((this.typeFlags & 256) != 0) {
            kind = 11;
        }

        byte bulletLow = GameCore.unitTypeTable[this.typeId*16+8];
        // Record byte 8 of -1 means the type has no bullet. Bytes 8, 9 and 10 become the kind,
        // speed and damage bytes of bulletData.
        if(bulletLow != -1) {
            int bulletData = (bulletLow & 255)|((GameCore.unitTypeTable[this.typeId*16+9] & 255)<<8)|((GameCore.unitTypeTable[this.typeId*16+10] & 255)<<16);
            int vecIndex;
            if(kind == 10) {
                // Aiming types choose a directionTable pair along the longer axis to the player:
                // 16 when the player is above, 28 below, 34 to the left, 22 to the right. Other
                // types always use 22.
                if((this.typeFlags & 524288) != 0) {
                    if(Math.abs(this.worldX - GameCore.player.worldX) < Math.abs(this.worldY - GameCore.player.worldY)) {
                        if(this.worldY - GameCore.player.worldY > 0) vecIndex = 16;
                        else vecIndex = 28;
                    }else if(this.worldX - GameCore.player.worldX > 0) vecIndex = 34;
                    else vecIndex = 22;
                }else {
                    vecIndex = 22;
                }
                // Packs x into the high 16 bits and y into the low 16 bits, as setAction case 10
                // unpacks them. & 0xffff keeps a negative y from borrowing into x.
                GameCore.allocUnit(spawnX, spawnY, 10,bulletData, (GameCore.directionTable[vecIndex + 0] << 16)+((short)GameCore.directionTable[vecIndex + 1]&0xffff),-1,0);
                // typeFlags 128 fires two more bullets using the next two pairs of the table.
                if((this.typeFlags & 128) != 0) {
                    GameCore.allocUnit(spawnX, spawnY, 10,bulletData, (GameCore.directionTable[vecIndex + 2] << 16)+((short)GameCore.directionTable[vecIndex + 3]&0xffff),-1,0);
                    GameCore.allocUnit(spawnX, spawnY, 10,bulletData, (GameCore.directionTable[vecIndex + 4] << 16)+((short)GameCore.directionTable[vecIndex + 5]&0xffff),-1,0);
                }
            }else {
                GameCore.allocUnit(spawnX, spawnY, 11,bulletData, 1,-1,0);
            }
        }

        // The cooldown reloads even when the type has no bullet.
        this.cooldown = 16 * (GameCore.unitTypeTable[this.typeId * 16 + 7] & 255);
    }

    public void spawnChild(int seed) {
        // At most 6 selected units may exist. At the cap the summoner only reloads its cooldown.
        int childCount = GameCore.countSelectedUnits();
        if(childCount >= 6) {
            this.cooldown = 16 * (GameCore.unitTypeTable[this.typeId * 16 + 7] & 255);
            return;
        }
        int offsetX = GameCore.unitTypeTable[this.typeId * 16 + 14];
        int offsetY = GameCore.unitTypeTable[this.typeId * 16 + 15];
        if((this.flip & 2) != 0) offsetX = -offsetX;
        offsetX <<= 8;
        offsetY <<= 8;
        // Kind 1 summoners other than type 12 spawn from their hit box centre, the others from
        // their origin plus the offset.
        if(this.actorKind == 1 && this.typeId != 12) {
            offsetX += (this.quad[0]+this.quad[2]>>1);
            offsetY += (this.quad[1]+this.quad[3]>>1);
        }
        offsetX += this.worldX;
        offsetY += this.worldY;
        // The spawn X is clamped inside the map width. Y is not clamped.
        if(offsetX < 0) {
            offsetX = 0;
        }else if(offsetX >= GameCore.layerInfo[4] << 8) {
            offsetX = (GameCore.layerInfo[4]-1) << 8;
        }
        // Spawns copies of this type until allocUnit returns -1, the total reaches 6, or the type
        // has typeFlags 16 (one child per summon). With 4 already present, at most 2 are added.
        for(int i = 0;i < 6;++i) {
            int result = GameCore.allocUnit(offsetX, offsetY,1,this.typeId,-1,0,1);
            if(result == -1) break;
            if(++childCount >= 6) break;
            if((this.typeFlags & 16) != 0) break;
        }

        this.cooldown = 16 * (GameCore.unitTypeTable[this.typeId * 16 + 7] & 255);
    }

    public void updateFrame() {
        int rowOffset = 0;
        // Row offsets match the dataOffset layout. States not listed use the base row.
        switch(this.state) {
            case 2:
            case 20:
                rowOffset = 4;
                break;
            case 3:
            case 21:
                rowOffset = 8;
                break;
            case 4:
                rowOffset = 12;
                break;
            case 5:
            case 6:
                rowOffset = 16;
                break;
            case 14:{
                rowOffset = 0;
                break;
            }
        }
        int dir = 0;
        // Alerted units face the player along the longer axis. y > 0 means the player is above, so
        // the unit faces up (0). typeFlags 536870912 always faces right, and 8192 keeps the
        // walking direction.
        if((this.status & 64) != 0 && (this.typeFlags & 8192) == 0 && (this.typeFlags & 536870912) == 0) {
            int x = this.worldX - GameCore.player.worldX;
            int y = this.worldY - GameCore.player.worldY;
            if(Math.abs(x) < Math.abs(y)) {
                if(y > 0) dir = 0;
                else dir = 2;
            }else {
                if(x > 0) dir = 3;
                else dir = 1;
            }
        }else if((this.typeFlags & 536870912) != 0) {
            dir = 1;
        }else {
            dir = this.direction;
        }
        // & 255 turns a -1 table byte into 255, the marker for a missing row.
        int animID = GameCore.directionAnims[this.dataOffset+rowOffset+dir] & 255;
        // 该状态没有动画时(-1)，退回基础动画
        if(animID == 255) {
            animID = GameCore.directionAnims[this.dataOffset+0+dir] & 255;
        }
        // The animation restarts only when the animation or the flip changes, so calling this
        // every frame does not reset it.
        if(this.getAnimation() != animID || this.flip != (GameCore.directionAnims[this.flipOffset+dir] & 255)) {
            this.playWithFlags(animID,this.speed, (byte)(GameCore.directionAnims[this.flipOffset+dir] & 255));
        }
    }

    /**
     * tableOffset selects a 4-byte preference row for idle wandering. fallbackDir is stored as
     * heading if no move is possible.
     */
    public void chooseDirection(int tableOffset, int seed, int fallbackDir) {
        byte targetDir = -1;
        byte option1 = 0;
        byte option2 = 0;
        // Each call refreshes the blocked directions and gives the unit a fresh tile-height
        // distance to walk.
        this.blockedMask = GameCore.getNeighbourMask(0,this.worldX, this.worldY,false);
        this.status &= -129;
        this.moveDistance = GameCore.layerInfo[7] << 8;
        if((this.status & 64) == 0) {
            // For seeds divisible by 6 (1 in 6) the row is rotated by one, so the second
            // preference is tried first. The first unblocked direction wins.
            byte start = (byte)(seed % 6 !=0  ? 0 : 1);
            option1 = GameCore.directionTable[tableOffset + (0 + start)%4];
            option2 = GameCore.directionTable[tableOffset + (1 + start)%4];
            byte option3 = GameCore.directionTable[tableOffset + (2 + start)%4];
            byte option4 = GameCore.directionTable[tableOffset + (3 + start)%4];
            if((this.blockedMask & 1 << option1)==0) targetDir = option1;
            else if((this.blockedMask & 1 << option2)==0) targetDir = option2;
            else if((this.blockedMask & 1 << option3)==0) targetDir = option3;
            else if((this.blockedMask & 1 << option4)==0) targetDir = option4;

        }else {
            // Centre of the player's tile, worked out as in snapToTileX.
            int tileAlignedPlayerX = (GameCore.player.worldX >> 8) / GameCore.layerInfo[6] * GameCore.layerInfo[6] + (GameCore.layerInfo[6] >> 1) << 8;
            int tileAlignedPlayerY = (GameCore.player.worldY >> 8) / GameCore.layerInfo[7] * GameCore.layerInfo[7] + (GameCore.layerInfo[7] >> 1) << 8;
            int absDX = Math.abs(this.worldX - tileAlignedPlayerX);
            int absDY = Math.abs(this.worldY - tileAlignedPlayerY);
            // Within one tile of the player on both axes, no direction is chosen, so the unit
            // stops and idles.
            if(absDX < this.moveDistance && absDY < this.moveDistance) {
                // 已到达玩家所在格，不再选择方向
            }else {
                int secondDir;
                int thirdDir;
                int firstDir;
                int lastDir;
                // When the horizontal gap is larger and the seed is even, the order is toward the
                // player horizontally, then toward vertically, away vertically, away horizontally.
                // Otherwise vertical comes first.
                if(absDX > absDY && ((seed & 1) == 0)) {
                    if(this.worldY < GameCore.player.worldY) {
                        secondDir = 2;
                        thirdDir = 0;
                    }else {
                        secondDir = 0;
                        thirdDir = 2;
                    }
                    if(this.worldX < GameCore.player.worldX) {
                        firstDir = 1;
                        lastDir = 3;
                    }else {
                        firstDir = 3;
                        lastDir = 1;
                    }
                }else {
                    if(this.worldX < GameCore.player.worldX) {
                        secondDir = 1;
                        thirdDir = 3;
                    }else {
                        secondDir = 3;
                        thirdDir = 1;
                    }
                    if(this.worldY < GameCore.player.worldY) {
                        firstDir = 2;
                        lastDir = 0;
                    }else {
                        firstDir = 0;
                        lastDir = 2;
                    }
                }

                if((this.blockedMask & 1 << firstDir) == 0) targetDir = (byte)firstDir;
                else if((this.blockedMask & 1 << secondDir) == 0) targetDir = (byte)secondDir;
                else if((this.blockedMask & 1 << thirdDir) == 0)targetDir = (byte)thirdDir;
                else if((this.blockedMask & 1 << lastDir) == 0)targetDir = (byte)lastDir;
            }
        }

        // Boxed in: status 128 is set and the unit idles for 10, 15 or 20 frames facing
        // fallbackDir.
        if(targetDir == -1) {
            this.status |= 128;
            this.moveDistance = 0;
            this.heading = fallbackDir;
            this.state = 1;
            this.stateTimer = 10+5*(seed % 3);
        }else {
            this.direction = targetDir;
            // speed keeps the direction as one bit, which update reads to move the unit.
            this.speed = (byte)(1 << targetDir);
        }
    }

    public boolean moveAndBounce() {
        int stopped = 0;
        int newSx = this.worldX;
        int newSy = this.worldY;
        // Velocity is clamped to ±4608, 18 px per frame.
        if(this.velocityX >= 4608) this.velocityX = 4608;
        else if(this.velocityX <= -4608) this.velocityX = -4608;
        if(this.velocityY >= 4608) this.velocityY = 4608;
        else if(this.velocityY <= -4608) this.velocityY = -4608;
        newSx = this.worldX + this.velocityX;
        newSy = this.worldY + this.velocityY;
        // && binds tighter than ||, so the left and right limits from layerInfo[10] and
        // layerInfo[12] only stop the unit when flag 268435456 is clear. An occupied cell always
        // stops it. When blocked, the unit keeps its old X and its X velocity is reversed.
        if(this.velocityX!=0 && (GameCore.getCellFlag(0,newSx, newSy)!=0 || (newSx>>8)<=GameCore.layerInfo[10] && (this.typeFlags & 268435456) == 0 || (newSx>>8)>=GameCore.layerInfo[10]+GameCore.layerInfo[12] && (this.typeFlags & 268435456) == 0)) {
            newSx = this.worldX;
            this.velocityX = -this.velocityX;
        }

        // Vertically, an occupied cell or leaving the band from 0 to viewHeight (skipped with
        // typeFlags 268435456) keeps the old Y and reverses the Y velocity.
        if(this.velocityY!=0 && (GameCore.getCellFlag(0,newSx, newSy)!=0 || newSy>=GameCore.viewHeight<<8 && (this.typeFlags & 268435456) == 0 || newSy<=0 && (this.typeFlags & 268435456) == 0)) {
            newSy = this.worldY;
            this.velocityY = -this.velocityY;
        }

        // Final clamp to the map, one pixel short of the far edges.
        if(newSx < 0) newSx = 0;
        else if(newSx >= GameCore.layerInfo[4] << 8) newSx = (GameCore.layerInfo[4]-1) << 8;
        if(newSy < 0) newSy = 0;
        else if(newSy >= GameCore.layerInfo[5] << 8) newSy = (GameCore.layerInfo[5]-1) << 8;

        this.worldX = newSx;
        this.worldY = newSy;

        // Friction works on one axis per call, X first. A speed of 256 or less stops and returns
        // true, one within 256 of 1536 drops to ±256, and any other loses 1536. For example a 3072
        // push moves 3072, 1536 and then 256, 19 px in total, and reports the stop on the third
        // call.
        if(this.velocityX!=0) {
            if(Math.abs(this.velocityX)<=256) {
                stopped = 1;
                this.velocityX = 0;
            }else if(Math.abs(this.velocityX)-1536 < 256){
                this.velocityX = this.velocityX <= 0? -256 : 256;
            }else {
                this.velocityX += this.velocityX<=0? 1536:-1536;
            }
        }else if(this.velocityY!=0) {
            if(Math.abs(this.velocityY)<=256) {
                stopped = 1;
                this.velocityY = 0;
            }else if(Math.abs(this.velocityY)-1536 < 256){
                this.velocityY = this.velocityY <= 0? -256:256;
            }else {
                this.velocityY += this.velocityY<=0? 1536:-1536;
            }
        }
        return stopped!=0;
    }

    /**
     * Moves up to speed (fixed point) toward the target and returns true when it arrives there or
     * leaves the map. Arrival snaps the minor axis to the target.
     */
    public boolean walkTo(int desX, int desY, int speed) {
        boolean arrived = false;
        int newX = this.worldX;
        int newY = this.worldY;
        int dx = desX - newX;
        int dy = desY - newY;
        byte signX = (byte)(dx>=0?1:-1);
        byte signY = (byte)(dy>=0?1:-1);
        int distX = Math.abs(dx);
        int distY = Math.abs(dy);
        if(distX==0 && distY==0) {
            arrived = true;
        }else if(distX < 8) {
            int step = Math.min(distY,speed>>1);
            if(distY != 0) {
                newY += (step*signY);
            }
        }else if(distY < 8) {
            int step = Math.min(distX,speed>>1);
            if(distX != 0) {
                newX += (step*signX);
            }
        }else {
            // 直线插值逐步逼近目标
            int curX = this.worldX;
            int curY = this.worldY;
            int incX = newX <= desX ? 256:-256;
            int incY = newY <= desY ? 256:-256;
            // Line stepping in whole pixels (256). Each major step costs 1 from budget = speed >>
            // 8, and each diagonal step costs 1 more.
            int budget = speed>>8;
            if(distX >= distY) {
                int errInc = distY<<1;
                int errDec = errInc-(distX<<1);
                int err = errInc-distX;
                while(distX >= 0 && budget > 0) {
                    // The position stored is the one before the step just taken, so the unit ends
                    // one step short of where the loop reached.
                    newX = curX;
                    newY = curY;
                    curX += incX;
                    --budget;
                    if(err > 0) {
                        curY += incY;
                        --budget;
                        err += errDec;
                    }else {
                        err += errInc;
                    }
                    --distX;
                }
                if(incX > 0) {
                    if(newX >= desX) {
                        arrived = true;
                        newY = desY;
                    }
                }else if(newX <= desX) {
                    arrived = true;
                    newY = desY;
                }
            }else {
                int errInc = distX<<1;
                int errDec = errInc-(distY<<1);
                int err = errInc-distY;
                while(distY >= 0 && budget > 0) {
                    newX = curX;
                    newY = curY;
                    curY += incY;
                    --budget;
                    if(err > 0) {
                        curX += incX;
                        --budget;
                        err += errDec;
                    }else {
                        err += errInc;
                    }
                    --distY;
                }
                if(incY > 0) {
                    if(newY >= desY) {
                        arrived = true;
                        newX = desX;
                    }
                }else if(newY <= desY) {
                    arrived = true;
                    newX = desX;
                }

            }
        }
        // At or past a map edge, arrival is reported. The position is stored without clamping.
        if(newX <= 0) {
            arrived = true;
        }else if(newX >= GameCore.layerInfo[4] << 8) {
            arrived = true;
        }
        if(newY <= 0) {
            arrived = true;
        }else if(newY >= GameCore.layerInfo[5] << 8) {
            arrived = true;
        }
        this.worldX = newX;
        this.worldY = newY;
        this.updateDepth();
        return arrived;
    }

    /**
     * Depth sets draw order from the screen row. Type 12 and state-14 effects use the centre of
     * their attack box instead of their origin.
     */
    public int updateDepth() {
        if(this.typeId != 12 && this.state != 14) this.depth = GameCore.toLocalY(0, this.worldY >> 8);
        else this.depth = GameCore.toLocalY(0, GameCore.originY + ((this.quad[5] + this.quad[7] >> 1) + this.posY >> 8));
        return this.depth;
    }

    public void paint(Graphics g) {
        int x = 0;
        int y = 0;
        // typeFlags 131072 draws a marker image over the attack box centre: always for kind 2,
        // while alive for other flagged types. Kind 11 projectiles with kind byte 3 get it too.
        boolean hasMarker = (this.typeFlags & 131072) != 0;

        if((this.status & 16) != 0) {
            if((this.actorKind == 2 && hasMarker) || (hasMarker && this.hitPoints > 0) || (this.actorKind == 11 && (this.bulletData & 255) == 3)) {
                x = GameCore.originX + ((this.quad[4] + this.quad[6] >> 1) + this.posX >> 8);
                y = GameCore.originY + ((this.quad[5] + this.quad[7] >> 1) + this.posY >> 8);
                // The image is anchored at its top left, so it is drawn 12 px left of and 7 px
                // above the attack-box centre.
                g.drawImage(GameCore.imageBanks[6].images[0],x-12,y-7,Graphics.TOP | Graphics.LEFT);
            }
            // Units draw from their type's image bank. Flagged items switch banks on stateFlags
            // 32768, using the slot that spawnAs found.
            if(this.actorKind == 1) {
                this.bank = GameCore.typeImages[this.typeId];
            }else if(this.actorKind == 3) {
                if((this.typeFlags & 33554432) != 0) {
                    if((GameCore.stateFlags & 32768) != 0)this.bank = GameCore.typeImages[(this.typeId + 63)];
                    else this.bank = GameCore.imageBanks[8 + this.slotIndex];
                }
            }
            super.paint(g);
            return;
        }
    }

    /**
     * Type 10 effects are used up by one hit. Type 11 effects persist. Units roll damage from the
     * same record byte that loadState doubles into maxHealth.
     */
    public int attackDamage(int modifier) {
        int damage;
        if(this.actorKind == 10) {
            this.deactivate();
            this.stateTimer = 0;
            GameCore.damageKind = 0;
            // Byte 2 of bulletData, which fireProjectile fills from record byte 10.
            damage = this.bulletData >> 16 & 255;
        }else if(this.actorKind == 11) {
            GameCore.damageKind = 0;
            damage = this.bulletData >> 16 & 255;
        }else {
            // Units pass record byte 6 (half their maxHealth) and unitInfo byte 2 to calcDamage,
            // with the boss flag.
            damage = GameCore.calcDamage(GameCore.unitTypeTable[this.typeId*16+6] & 255, GameCore.unitInfo[this.typeId*4 + 2], modifier, -1,(this.typeFlags & 2) != 0, 0,0,6);
        }
        return damage;
    }
}
