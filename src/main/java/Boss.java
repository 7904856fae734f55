/**
 * Runs three boss variants selected by bossKind, each a per-update state machine that ends by
 * calling the inherited Actor update. Kind 0 registers seven separate segment actors, reveals them
 * one by one, and tracks the first six through alive, dying and dead states. Once all are shown
 * and off-screen, it moves the body to the next of six animations. Kind 1 tracks two arms and a
 * part in children[3] that breaks off and falls. Kind 2 has two arms and then two more forms taken
 * from sprites[5] and sprites[7]. In every kind, state 1 is a shaking death phase that spawns
 * bursts through spawnBurst and spawnEffect until timer2 reaches 0. All animation swaps index the
 * sprites table by fixed positions.
 */
public final class Boss extends Actor {
    public Actor[] armSprites;
    /**
     * Per arm: 0 alive, 1 dying, 2 dead. Kind 2 starts each arm at 3 so that its first update
     * gives it an animation.
     */
    public byte[] armStates;
    /**
     * Dying countdown per arm, starting at 12.
     */
    public byte[] armTimers;
    /**
     * Kind 0 only: updates spent with everything off-screen before the body changes sequence. It
     * resets to 20.
     */
    public int moveTimer;
    /**
     * Counts down kind 1's opening wait from 50, then every death phase from 16 or 24. Bursts
     * spawn on even remaining values.
     */
    public int timer2;
    /**
     * Starts as children[3] in kind 1. It is then replaced by a registered copy that falls on its
     * own, and is cleared once that copy's bursts end.
     */
    public Actor projectile;
    public byte bossKind;
    public Actor[] sprites;
    /**
     * Kind 1: 0 while the part is attached, 1 while the detached copy bursts, 2 afterwards, when
     * nothing more happens.
     */
    public int projectilePhase;
    public int projectileTimer;
    public int activeSegment;  // index of the next segment to reveal
    public Actor core;        // first child, re-animated on each sequence change
    /**
     * Kind 2 form: 0 with arms, then 1 and 2 after each death phase.
     */
    public int stage;
    public int delay;          // frames between segment reveals
    public Actor[] segments;
    public Actor[] segmentParts;
    /**
     * Per segment: 0 alive, 1 dying, 2 dead.
     */
    public byte[] segmentStates;
    public byte[] segmentTimers;
    /**
     * In kind 0, the index of the body template, cycling 4 to 9. In kind 2's later forms, the
     * position within the form's animation pairs.
     */
    public int sequence;
    /**
     * Shake amounts passed to setDrawPos during dying and death phases.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Starts at 3. Only kind 1 treats 3 as an opening wait before switching to 0. Kinds 0 and 2
     * treat any value other than 1 as active.
     */
    public byte state;

    /**
     * The boss starts as a copy of templates[0], so its children come from that template. Each
     * kind then takes its arms, part or segments from those children or from further templates.
     */
    public Boss(byte kind, Actor[] templates) {
        super(templates[0]);

        this.moveTimer = 20;
        this.state = 3;
        this.timer2 = 50;

        this.bossKind = kind;
        this.sprites = templates;

        // Kind 2 hides its own body and starts with arms taken from children 0 and 1, each with
        // five times its health.
        if (kind == 2) {
            this.body.visible = false;

            this.armSprites = new Actor[2];
            this.armStates = new byte[2];
            this.armTimers = new byte[2];

            for (int i = 0; i < 2; i++) {
                this.armSprites[i] = this.children[i];
                this.armSprites[i].dieOnZero = false;
                this.armSprites[i].health *= 5;
                this.armStates[i] = 3;
            }

            return;
        } else if (kind == 1) {
            // Kind 1 keeps its body visible. Both arms and the part in children[3] get five times
            // their health.
            this.armSprites = new Actor[2];
            this.armStates = new byte[2];
            this.armTimers = new byte[2];

            for (int i = 0; i < 2; i++) {
                this.armSprites[i] = this.children[i];
                this.armSprites[i].dieOnZero = false;
                this.armSprites[i].health *= 5;
            }

            this.projectile = this.children[3];
            this.projectile.health *= 5;
            return;
        } else if (kind != 0) {
            return;
        }

        this.segments = new Actor[7];
        this.segmentParts = new Actor[7];
        this.segmentStates = new byte[7];
        this.segmentTimers = new byte[7];

        for (int i = 0; i < 7; i++) {

            if (i == 6) {
                // final segment uses a different template
                this.segments[i] = new Actor(templates[1]);
                this.segmentParts[i] = this.segments[i].children[0];
                this.segmentParts[i].body.visible = false;
            } else {
                this.segments[i] = new Actor(templates[2]);
                this.segmentParts[i] = this.segments[i].children[0];
                this.segmentParts[i].health *= 5;
                this.segments[i].body.visible = false;
            }

            this.segmentParts[i].dieOnZero = false;
            // Coordinates are fixed point shifted by 10 bits, so this puts each segment at pixel
            // (-200,-200) until it is revealed.
            this.segments[i].placeAt(0 - 200 * 1024, 0 - 200 * 1024);
            this.segments[i].register();
            this.segmentParts[i] = this.segments[i].children[0];
        }

        // Kind 0 always begins with body template 4 and reveals the first segment after 7 updates.
        this.sequence = 4;
        this.copyAnimation(templates[this.sequence]);

        this.delay = 7;
        this.core = this.children[0];
    }

    /**
     * True when target's box reaches into x range [0, world.width) and y range [0,
     * world.height). A 16-wide box at posX -16 still counts (-16 + 16 = 0), but at -17 it does
     * not.
     */
    public final boolean isInBounds(Actor target) {
        return target.body.posX < this.world.width && target.body.posX + target.body.width >= 0
                && target.body.posY < this.world.height && target.body.posY + target.body.height >= 0;
    }

    public final void update() throws Exception {
        switch (this.bossKind) {

            case 0:
                if (this.state == 1) {

                    // death rumble: bursts on the core and the last segment

                    if (--this.timer2 % 2 == 0) {
                        this.spawnBurst(this.core);
                        this.spawnBurst(this.segments[6]);
                        this.offsetX = GameCanvas.random() % 3;
                        this.offsetY = GameCanvas.random() % 2;
                        this.setDrawPos(this.offsetX, this.offsetY);

                    }

                    if (this.timer2 == 0) {
                        // Each of the seven segments leaves an effect of template 1 at its
                        // position before it is destroyed and its slot cleared. The boss itself
                        // goes last.
                        for (int i = 0; i < 7; i++) {

                            this.spawnEffect(this.segments[i].fixedX, this.segments[i].fixedY, (byte) 1);
                            this.segments[i].destroy();
                            this.segments[i] = null;
                        }

                        this.destroy();
                    }

                } else {
                    boolean allDead = true;

                    int i;

                    // Only segments 0 to 5 count towards allDead; segment 6 never changes state.
                    for (i = 0; i < 6; i++) {
                        if (this.segmentStates[i] != 2) {
                            allDead = false;
                        }

                        switch (this.segmentStates[i]) {

                            case 0:
                                // alive state: start dying when health runs out
                                if (this.segmentParts[i].health != -100 && this.segmentParts[i].health <= 0) {
                                    this.segmentStates[i] = 1;
                                    this.segmentTimers[i] = 12;
                                }
                                break;

                            case 1:
                                // dying state: trigger death tremble, transition to dead
                                this.offsetX = GameCanvas.random() % 4;
                                this.offsetY = GameCanvas.random() % 3;

                                // From 12, bursts fall on 10, 8, 6, 4, 2 and 0, six in all. At 0
                                // the part becomes the wreck template sprites[3].
                                if (--this.segmentTimers[i] % 2 == 0) {
                                    this.spawnBurst(this.segmentParts[i]);
                                }

                                if (this.segmentTimers[i] <= 0) {
                                    this.offsetX = 0;
                                    this.offsetY = 0;

                                    // Saved before copyFrom and restored afterwards so that the
                                    // part keeps its animId through the swap.
                                    byte savedAnimId = this.segmentParts[i].animId;

                                    this.segmentParts[i].copyFrom(this.sprites[3]);
                                    this.segmentParts[i].placeAt(0, 0);

                                    this.segmentParts[i].animId = savedAnimId;
                                    this.segmentStates[i] = 2;
                                }

                                this.segments[i].setDrawPos(this.offsetX, this.offsetY);
                            case 2:
                        }
                    }

                    if (allDead) {
                        this.state = 1;
                        this.timer2 = 16;
                    } else if (this.activeSegment < 7) {
                        // The first reveal comes 7 updates after a sequence change, and each later
                        // one 6 updates after the previous.
                        if (--this.delay <= 0) {
                            this.segments[this.activeSegment].copyAnimation(this.sprites[this.sequence]);
                            this.segments[this.activeSegment].placeAt(0, 0);
                            this.segments[this.activeSegment].moveBody(this.segments[this.activeSegment].fixedX,
                                    this.segments[this.activeSegment].fixedY, true);

                            if (this.segmentStates[this.activeSegment] == 0) {
                                // Living parts of segments 0 to 5 get templates 19 to 24, which
                                // follow body sequences 4 to 9. Dead parts keep their wreck.
                                // Segment 6's part is only repositioned.
                                if (this.activeSegment != 6) {
                                    this.segmentParts[this.activeSegment]
                                            .copyAnimation(this.sprites[19 + this.sequence - 4]);
                                }

                                this.segmentParts[this.activeSegment].placeAt(this.segmentParts[this.activeSegment].fixedX,
                                        this.segmentParts[this.activeSegment].fixedY);
                            }

                            this.activeSegment++;
                            this.delay = 6;
                        }

                    }
                    // all segments revealed — wait for everything to be off-screen, then switch to
                    // the next sequence
                    else {
                        // The sequence changes only when the boss body and all seven segments lie
                        // outside the world rectangle.
                        boolean allOffscreen = !this.isInBounds(this);

                        if (allOffscreen) {
                            for (i = 0; i < 7; i++) {
                                if (this.isInBounds(this.segments[i])) {
                                    allOffscreen = false;
                                    break;
                                }
                            }
                        }

                        // Because of short-circuiting, moveTimer is decremented only on off-screen
                        // updates. It is not reset when something comes back on screen, so it
                        // counts 20 off-screen updates in total.
                        if (allOffscreen && --this.moveTimer == 0) {
                            // Cycles 4 to 9. For example, 9 gives 4 + (5+1)%6 = 4.
                            this.sequence = 4 + (this.sequence - 4 + 1) % 6;
                            this.copyAnimation(this.sprites[this.sequence]);
                            this.placeAt(0, 0);

                            this.activeSegment = 0;
                            this.moveTimer = 20;
                            this.delay = 7;

                            // The core follows with templates 13 to 18 for sequences 4 to 9.
                            this.core.copyAnimation(this.sprites[13 + this.sequence - 4]);
                            this.core.placeAt(this.fixedX, this.fixedY);
                        }
                    }
                }
                break;

            case 1:
                if (this.state == 1) {

                    // death rumble

                    this.offsetX = GameCanvas.random() % 5;
                    this.offsetY = GameCanvas.random() % 3;
                    this.setDrawPos(this.offsetX, this.offsetY);

                    if (--this.timer2 % 2 == 0) {
                        this.spawnBurst(this);
                    }

                    if (this.timer2 == 0) {
                        this.destroy();
                    }

                } else {

                    // two arms plus a detachable projectile part

                    if (this.state == 3 && --this.timer2 <= 0) {
                        this.state = 0;
                    }

                    switch (this.projectilePhase) {
                        case 0:
                            // When the attached part's health runs out, a registered copy of type
                            // 5 takes over at the same spot and moves with motion (0,1024). The
                            // original child is removed, and children[2] becomes template 11 with
                            // five times its health.
                            if (this.projectile.health <= 0) {
                                this.projectilePhase = 1;
                                this.projectileTimer = 20;
                                this.projectile = new Actor(this.projectile);
                                this.projectile.type = 5;
                                this.projectile.animId = -1;
                                this.projectile.kind = 0;
                                this.projectile.flickerTimer = 20;
                                this.projectile.placeAt(this.children[3].fixedX, this.children[3].fixedY);
                                this.projectile.register();
                                this.projectile.setMotion(0, 1024);

                                this.removeChild(3);
                                this.children[2].copyFrom(this.sprites[11]);
                                this.children[2].health *= 5;
                                this.children[2].placeAt(this.fixedX, this.fixedY);
                            }
                            break;

                        case 1:
                            // From 20 there are ten bursts. After that only the reference is
                            // dropped, and phase 2 does nothing more.
                            if (--this.projectileTimer % 2 == 0) {
                                this.spawnBurst(this.projectile);
                            }

                            if (this.projectileTimer <= 0) {
                                this.projectile = null;
                                this.projectilePhase = 2;
                            }
                    }

                    for (int i = 0; i < this.armStates.length; i++) {
                        switch (this.armStates[i]) {
                            case 0:
                                // alive state: start dying when the arm's health runs out
                                if (this.armSprites[i].health <= 0) {
                                    this.armStates[i] = 1;
                                    this.armTimers[i] = 12;
                                }
                                break;

                            case 1:
                                // dying state: tremble, then swap in the destroyed arm
                                this.offsetX = GameCanvas.random() % 5;
                                this.offsetY = GameCanvas.random() % 3;

                                if (--this.armTimers[i] % 2 == 0) {
                                    this.spawnBurst(this.armSprites[i]);
                                }

                                if (this.armTimers[i] <= 0) {
                                    this.offsetX = 0;
                                    this.offsetY = 0;
                                    this.armStates[i] = 2;

                                    byte savedAnimId = this.children[i].animId;

                                    // A dead arm becomes template 12 or 13 according to its index,
                                    // keeping its animId.
                                    this.children[i].copyFrom(this.sprites[12 + i]);
                                    this.children[i].placeAt(0, 0);
                                    this.children[i].animId = savedAnimId;
                                }

                                this.setDrawPos(this.offsetX, this.offsetY);
                        }
                    }

                    // The death phase needs both arms dead and children[2] removed. That child
                    // exists only after the part has broken off.
                    if (this.armStates[0] == 2 && this.armStates[1] == 2 && this.children[2].removed) {
                        this.state = 1;
                        this.timer2 = 24;
                    }

                }
                break;

            case 2:
                if (this.state == 1) {

                    // death rumble — the first two deaths change form, the last one destroys

                    this.offsetX = GameCanvas.random() % 5;
                    this.offsetY = GameCanvas.random() % 3;

                    // On odd values during stage 0, the burst goes to the second arm instead of
                    // the body.
                    if (--this.timer2 % 2 == 0) {
                        this.spawnBurst(this);
                    } else if (this.stage == 0) {
                        this.spawnBurst(this.armSprites[1]);
                    }

                    if (this.timer2 == 0) {
                        // Reset so that the next form's animation cycle starts at its first pair.
                        this.sequence = 0;

                        // The new form is placed using offset slot 3 (and slot 1 for the second
                        // change) of the current frame, measured against the new body. Its
                        // top-left is then set with anchor 20 (top-left), and its first child gets
                        // five times its health.
                        if (this.stage == 0) {
                            Actor newSprite = this.sprites[5];
                            byte[] offset = this.body.getOffset(3, newSprite.body);
                            int savedX = this.body.posX;
                            int savedY = this.body.posY;

                            this.copyFrom(newSprite);
                            this.placeAt(0, 0);
                            this.alignAndPlace(savedX + offset[0], savedY + offset[1], 20, true);
                            this.register();
                            this.children[0].health *= 5;

                            this.stage = 1;
                            this.state = 0;
                        } else if (this.stage == 1) {
                            Actor newSprite = this.sprites[7];
                            byte[] offset = this.body.getOffset(1, newSprite.body);
                            int savedX = this.body.posX;
                            int savedY = this.body.posY;

                            this.copyFrom(newSprite);
                            this.placeAt(0, 0);
                            this.alignAndPlace(savedX + offset[0], savedY + offset[1], 20, true);
                            this.register();
                            this.children[0].health *= 5;

                            this.stage = 2;
                            this.state = 0;
                        } else {
                            this.destroy();
                        }

                        this.setDrawPos(0, 0);
                    } else {
                        this.setDrawPos(this.offsetX, this.offsetY);
                    }

                    // Ends this kind's update for the death phase; super.update still runs.
                    break;
                }

                if (this.stage == 0) {

                    // first form: both arms have to be destroyed

                    for (int i = 0; i < this.armStates.length; i++) {
                        switch (this.armStates[i]) {
                            case 0:
                                // alive: start dying when the arm's health runs out
                                if (this.armSprites[i].health <= 0) {
                                    this.armStates[i] = 1;
                                    this.armTimers[i] = 12;
                                }
                                break;

                            case 1:
                                // dying: tremble, then attach a wreck effect to the arm
                                this.offsetX = GameCanvas.random() % 5;
                                this.offsetY = GameCanvas.random() % 3;

                                if (--this.armTimers[i] % 2 == 0) {
                                    this.spawnBurst(this.armSprites[i]);
                                }

                                if (this.armTimers[i] <= 0) {
                                    this.offsetX = 0;
                                    this.offsetY = 0;
                                    this.armStates[i] = 2;

                                    // The dead arm gains a registered child effect from template 3
                                    // or 4 with animId 2. Setting health to -100 after that keeps
                                    // it from being treated as a fresh death.
                                    Actor effectSprite = new Actor(this.sprites[3 + i]);

                                    effectSprite.animId = 2;
                                    effectSprite.register();
                                    this.armSprites[i].addChild(effectSprite);
                                    this.armSprites[i].health = -100;
                                    this.armSprites[i].placeAt(this.armSprites[i].fixedX, this.armSprites[i].fixedY);
                                }

                                // reset is called on every dying update as well as on the final
                                // one.
                                this.armSprites[i].reset();
                                this.setDrawPos(this.offsetX, this.offsetY);
                                break;

                            // First update for each arm: it gets template 14 or 15 and becomes
                            // alive.
                            case 3:
                                this.armSprites[i].copyAnimation(this.sprites[14 + i]);
                                this.armSprites[i].placeAt(this.armSprites[i].fixedX, this.armSprites[i].fixedY);
                                this.armStates[i] = 0;
                        }
                    }

                    // With both arms dead, the body switches to template 16 and a 24-update death
                    // phase starts.
                    if (this.armStates[0] == 2 && this.armStates[1] == 2) {
                        this.copyAnimation(this.sprites[16]);
                        this.placeAt(this.fixedX, this.fixedY);
                        this.state = 1;
                        this.timer2 = 24;
                    }

                } else {
                    // Runs whenever frame reads -1. Stage 1 alternates body templates 17 and 18
                    // with child templates 19 and 20. Stage 2 cycles bodies 21 to 23 with children
                    // 24 to 26.
                    if (this.frame == -1) {

                        // later forms: cycle through the form's pairs of animations

                        int startIdx = 0;
                        int endIdx = 0;
                        int count = 0;

                        if (this.stage == 1) {
                            startIdx = 17;
                            endIdx = 19;
                            count = 2;
                        } else {
                            startIdx = 21;
                            endIdx = 24;
                            count = 3;
                        }

                        this.copyAnimation(this.sprites[startIdx + this.sequence]);
                        this.children[0].copyAnimation(this.sprites[endIdx + this.sequence]);
                        this.placeAt(this.fixedX, this.fixedY);

                        this.sequence = (this.sequence + 1) % count;
                    }

                    // when the first child is removed, start the death rumble

                    if (this.children[0].removed) {
                        this.copyAnimation(this.sprites[16]);
                        this.placeAt(this.fixedX, this.fixedY);
                        this.state = 1;
                        this.timer2 = 24;
                    }
                }

            default:
        }

        super.update();
    }

    /**
     * Spawns two effects at random points near the target: the first uses template 1 or 5, chosen
     * at random, and the second uses template 6. Each offset is random() % (half the size) pixels,
     * shifted into fixed point. For example, a 32-wide target gives an x offset of magnitude below
     * 16 pixels.
     */
    public final void spawnBurst(Actor target) {
        for (int i = 0; i < 2; i++) {
            int type = 0;
            if (i == 0) {
                if (GameCanvas.random() % 2 == 0) {
                    type = 1;
                } else {
                    type = 5;
                }
            } else {
                type = 6;
            }

            this.spawnEffect(target.fixedX + ((GameCanvas.random() % (target.body.width / 2)) << 10),
                    target.fixedY + ((GameCanvas.random() % (target.body.height / 2)) << 10), (byte) type);
        }

    }

    /**
     * type indexes world.spriteTemplates. The effect gets type 4 and the shared template table.
     */
    public final void spawnEffect(int posX, int posY, byte type) {
        Actor effect = new Actor(this.world.spriteTemplates[type]);
        effect.templates = this.world.spriteTemplates;
        effect.type = 4;
        // posX and posY are fixed-point values on the same scale as fixedX, as passed by
        // spawnBurst and the segment teardown.
        effect.placeAt(posX, posY);
        effect.register();
    }
}
