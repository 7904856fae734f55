/*
 * Models one game object: a sprite with a fixed-point position and velocity, a scripted animation
 * program, optional attached children, and hit handling that awards score and spawns effects. The
 * static world must be set before any Actor is built, because the constructors read it. Once
 * registered, the world is expected to call update each tick to move the actor, advance its frames
 * and scripts, and bounce, flicker or cull it. It is also expected to call draw. Children are
 * positioned, registered and destroyed through their parent. When this actor hits something, onHit
 * on the other actor applies the damage, score and effects.
 */
import javax.microedition.lcdui.Graphics;

public class Actor
{
    public static Game world;
    public Actor parent;
    public byte kind;
    public byte role;
    public byte type;
    public Actor[] templates;
    public byte facing;
    public int health;
    public int speed;
    public int dx;
    public int dy;
    /**
     * Position in 176x208 logical units with ten fractional bits; body.posX/posY hold the matching
     * screen pixels.
     */
    public int fixedX;
    public int fixedY;
    public int angle;
    public int level;
    public Animation body;
    public Actor source;
    public int ownerIndex;
    public int extraShots;
    public byte animId;
    public int repeatCount;
    public int repeatDelay;
    public int timer;
    public boolean removed;
    /**
     * Bits 0x1, 0x2, 0x4 and 0x8 enable culling past the top, bottom, left and right edge
     * respectively.
     */
    public int bounceMask;
    /**
     * Script program: each entry is parsed into a ScriptAction, nextFrames gives the following
     * entry (-1 ends), and loopFlags value 1 makes the next entry start at once alongside it.
     */
    public byte[][] frameSequences;
    public byte[] nextFrames;
    public byte[] loopFlags;
    public ScriptAction[] activeBehaviors;
    public Actor[] children;
    public int frame;
    public int startFrame;
    public boolean temporary;
    public boolean recyclable;
    public byte team;
    public boolean dieOnZero;
    public int drawX;
    public int drawY;
    /**
     * -1 means off; a positive value toggles visibility each update and destroys the actor when it
     * counts down to zero.
     */
    public int flickerTimer;
    public boolean hitFlag;
    /**
     * Number of edge reflections left; each reflection in update uses one.
     */
    public int turnsLeft;
    
    public Actor() {
        this.type = 0;
        this.facing = -1;
        this.ownerIndex = -1;
        // Reading Actor.world here throws a NullPointerException if the static world has not been
        // assigned yet.
        this.templates = Actor.world.mapActors;
        this.level = 1;
        this.health = 1;
        this.frameSequences = new byte[0][];
        this.nextFrames = new byte[0];
        this.loopFlags = new byte[0];
        this.activeBehaviors = new ScriptAction[0];
        this.frame = -1;
        this.startFrame = -1;
        this.children = new Actor[0];
        this.animId = -1;
        this.recyclable = true;
        this.repeatCount = -1;
        this.removed = false;
        this.dieOnZero = true;
        this.flickerTimer = -1;
    }
    
    /**
     * Builds a copy of a template actor; the field defaults must be set first because copyFrom
     * walks the current children array.
     */
    public Actor(final Actor actor) {
        this.type = 0;
        this.facing = -1;
        this.ownerIndex = -1;
        this.templates = Actor.world.mapActors;
        this.level = 1;
        this.health = 1;
        this.frameSequences = new byte[0][];
        this.nextFrames = new byte[0];
        this.loopFlags = new byte[0];
        this.activeBehaviors = new ScriptAction[0];
        this.frame = -1;
        this.startFrame = -1;
        this.children = new Actor[0];
        this.animId = -1;
        this.recyclable = true;
        this.repeatCount = -1;
        this.removed = false;
        this.dieOnZero = true;
        this.flickerTimer = -1;
        this.copyFrom(actor);
    }
    
    /**
     * Recyclable children of this actor are destroyed before they are replaced. The script arrays
     * are taken from the template's source when it has one, and the same array references are
     * shared, not cloned. Each child is rebuilt with the copy constructor, so child trees are
     * copied recursively.
     */
    public final void copyFrom(final Actor actor) {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].recyclable) {
                this.children[i].destroy();
            }
        }
        this.animId = actor.animId;
        this.team = actor.team;
        this.recyclable = actor.recyclable;
        // animId, team and recyclable always come from the given actor itself, even when the rest
        // is read from its source.
        Actor origin = actor;
        if (actor.source != null) {
            origin = actor.source;
        }
        this.frameSequences = origin.frameSequences;
        this.nextFrames = origin.nextFrames;
        this.loopFlags = origin.loopFlags;
        this.startFrame = origin.startFrame;
        this.kind = origin.kind;
        this.bounceMask = origin.bounceMask;
        this.level = origin.level;
        this.health = origin.health;
        this.type = origin.type;
        this.role = origin.role;
        this.facing = origin.facing;
        this.extraShots = origin.extraShots;
        this.body = new Animation(origin.body);
        this.children = new Actor[origin.children.length];
        for (int j = 0; j < origin.children.length; ++j) {
            this.children[j] = new Actor(origin.children[j]);
        }
    }
    
    public final void reset() {
        this.activeBehaviors = new ScriptAction[0];
        this.frame = -1;
        this.startFrame = -1;
        this.frameSequences = new byte[0][];
        this.nextFrames = new byte[0];
        this.loopFlags = new byte[0];
    }
    
    /**
     * Takes another actor's script arrays and clears running behaviors; frame stays -1 until
     * resetAnimation or placeAt restarts it from startFrame.
     */
    public void copyAnimation(final Actor actor) {
        this.activeBehaviors = new ScriptAction[0];
        this.frame = -1;
        this.frameSequences = actor.frameSequences;
        this.nextFrames = actor.nextFrames;
        this.loopFlags = actor.loopFlags;
        this.startFrame = actor.startFrame;
    }
    
    /**
     * Positions first so that script actions parsed by resetAnimation see the new location and
     * body.
     */
    public final void placeAt(final int x, final int y) {
        this.moveBody(x, y, true);
        this.resetAnimation();
    }
    
    /**
     * Restarts children before this actor. An exception raised while parsing the script is
     * swallowed, which leaves the animation partly started.
     */
    private void resetAnimation() {
        try {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].resetAnimation();
            }
            this.frame = this.startFrame;
            this.runAnimation();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Starts script entries from the current frame. An action that completes during parse (done ==
     * 1) is skipped by following nextFrames. Any other action is appended to activeBehaviors.
     * Chaining continues only while loopFlags marks the entry as concurrent. Otherwise update
     * waits for every active action to finish before advancing.
     */
    public final void runAnimation() throws Exception {
        if (this.frame == -1) {
            return;
        }
        while (true) {
            final ScriptAction parse;
            (parse = ScriptAction.create(this, this.frameSequences[this.frame])).parse();
            if (parse.done == 1) {
                this.frame = this.nextFrames[this.frame];
                if (this.frame == -1) {
                    return;
                }
                continue;
            }
            // Grows the array by one on every append; it is cleared again only when all actions
            // finish in update.
            final ScriptAction[] activeBehaviors = new ScriptAction[this.activeBehaviors.length + 1];
            System.arraycopy(this.activeBehaviors, 0, activeBehaviors, 0, this.activeBehaviors.length);
            activeBehaviors[this.activeBehaviors.length] = parse;
            this.activeBehaviors = activeBehaviors;
            final byte next;
            if ((next = this.nextFrames[this.frame]) == -1 || this.loopFlags[this.frame] != 1) {
                return;
            }
            this.frame = next;
        }
    }
    
    /**
     * Each tick runs in this order: free movement and culling, sprite frame timing, script
     * actions, edge bouncing, then flicker.
     */
    public void update() throws Exception {
        // Only actors with animId -1 move themselves; attached children are positioned by their
        // parent's moveBody. destroy sets animId to -1 on non-recyclable children, so those then
        // move on their own.
        if (this.animId == -1) {
            this.moveBody(this.fixedX + this.dx, this.fixedY + this.dy, false);
            final int posX = this.body.posX;
            final int posY = this.body.posY;
            // Culled only when fully past the edge and moving toward it, or always for role 1.
            // Example: posY = -12 with height 12 gives 0 <= 0, so the actor is destroyed once dy
            // <= 0.
            if ((this.bounceMask & 0x1) != 0x0 && (this.role == 1 || this.dy <= 0) && posY + this.body.height <= 0) {
                this.destroy();
                return;
            }
            if ((this.bounceMask & 0x2) != 0x0 && (this.role == 1 || this.dy >= 0) && posY >= Actor.world.height) {
                this.destroy();
                return;
            }
            if ((this.bounceMask & 0x4) != 0x0 && (this.role == 1 || this.dx <= 0) && posX + this.body.width <= 0) {
                this.destroy();
                return;
            }
            if ((this.bounceMask & 0x8) != 0x0 && (this.role == 1 || this.dx >= 0) && posX >= Actor.world.width) {
                this.destroy();
                return;
            }
        }
        // repeatCount -1 loops the sprite forever. A positive count drops each time the frame
        // index wraps back to 0, and at zero the sprite holds its last frame. A temporary actor is
        // destroyed at that point.
        if (--this.timer <= 0) {
            if (this.repeatCount == -1 || this.repeatCount > 0) {
                this.body.nextFrame();
            }
            this.timer = this.repeatDelay;
            if (this.repeatCount > 0 && this.body.frameIndex == 0) {
                --this.repeatCount;
                if (this.repeatCount <= 0) {
                    this.body.setFrame(this.body.getFrameCount() - 1);
                    if (this.temporary) {
                        this.destroy();
                    }
                }
            }
        }
        // When every running action reports done, the script moves to the next entry and
        // runAnimation starts it; a next entry of -1 makes runAnimation return at once.
        if (this.frame != -1) {
            boolean allDone = true;
            for (int count = this.activeBehaviors.length, i = 0; i < count; ++i) {
                final ScriptAction scriptAction;
                if ((scriptAction = this.activeBehaviors[i]).done != 1) {
                    scriptAction.update();
                    if (scriptAction.done != 1) {
                        allDone = false;
                    }
                }
            }
            if (allDone) {
                this.activeBehaviors = new ScriptAction[0];
                this.frame = this.nextFrames[this.frame];
                this.runAnimation();
            }
        }
        // Sets the velocity component to point back inside the screen at whichever edge is
        // touched. A turn is spent only when this changes the velocity, so sitting on an edge
        // while already moving inward costs nothing.
        if (this.turnsLeft > 0) {
            final int posX2 = this.body.posX;
            final int posY2 = this.body.posY;
            int dx = this.dx;
            int dy = this.dy;
            if (posX2 <= 0) {
                dx = Math.abs(this.dx);
            }
            else if (posX2 + this.body.width > Actor.world.width) {
                dx = -Math.abs(this.dx);
            }
            if (posY2 <= 0) {
                dy = Math.abs(this.dy);
            }
            else if (posY2 + this.body.height > Actor.world.height) {
                dy = -Math.abs(this.dy);
            }
            if (dx != this.dx || dy != this.dy) {
                this.setMotion(dx, dy);
                --this.turnsLeft;
            }
        }
        if (this.flickerTimer > 0) {
            this.body.visible = !this.body.visible;
            if (--this.flickerTimer <= 0) {
                this.destroy();
            }
        }
    }
    
    /**
     * Updates only when speed or heading change. Team 0 children turn to the new heading and the
     * others are given the previous angle. Children get speed 0 because their parent moves them.
     */
    public final void setHeading(final int speed, final int heading) {
        if (speed != this.speed || heading != this.angle) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i].team == 0) {
                    this.children[i].setHeading(0, heading);
                }
                else {
                    this.children[i].setHeading(0, this.angle);
                }
            }
            this.angle = heading;
            this.speed = speed;
            // The product is shifted right by ten bits to drop the fraction from the Screen
            // trigonometry result; the minus signs make heading 0 point toward negative y.
            this.dy = -this.speed * Screen.cos(this.angle) >> 10;
            this.dx = -this.speed * Screen.sin(this.angle) >> 10;
            this.body.setDirection(heading);
        }
    }
    
    /**
     * Derives speed and heading from a velocity. When one component is zero, speed is simply the
     * absolute value of the other, which avoids the square root.
     */
    public final void setMotion(final int dx, final int dy) {
        this.dx = dx;
        this.dy = dy;
        if (dx == 0) {
            this.speed = Math.abs(dy);
        }
        else if (dy == 0) {
            this.speed = Math.abs(dx);
        }
        else {
            // Squares are summed in long so large fixed-point components do not overflow int.
            this.speed = (int)Screen.sqrt((long)dx * dx + (long)dy * dy >> 10);
        }
        final int heading = Screen.atan2Deg(-dx, dy);
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].team == 0) {
                this.children[i].setHeading(0, heading);
            }
            else {
                this.children[i].setHeading(0, this.angle);
            }
        }
        this.angle = heading;
        this.body.setDirection(this.angle);
    }
    
    /**
     * Takes fixed-point logical coordinates and converts them to screen pixels. In scaled mode the
     * 176x208 logical space is stretched to the world size. Example: width 352 and x = 5120 give
     * 5120*352/176 = 10240, and 10240 >> 10 = 10. Unscaled, 5120 >> 10 = 5.
     */
    public final void moveBody(final int x, final int y, final boolean force) {
        int screenX;
        int screenY;
        if (Game.scaled) {
            screenX = x * Actor.world.width / 176 >> 10;
            screenY = y * Actor.world.height / 208 >> 10;
        }
        else {
            screenX = x >> 10;
            screenY = y >> 10;
        }
        // Children are placed before body.setPosition, so children using the old position (team !=
        // 0 without force) follow the body's previous pixel location, one move behind.
        for (int i = 0; i < this.children.length; ++i) {
            final byte[] offset = this.body.getOffset(this.children[i].animId, this.children[i].body);
            if (this.children[i].team != 0 && !force) {
                this.children[i].alignAndPlace(this.body.posX + offset[0], this.body.posY + offset[1], 20, force);
            }
            else {
                this.children[i].alignAndPlace(screenX - this.body.width / 2 + offset[0], screenY - this.body.height / 2 + offset[1], 20, force);
            }
        }
        this.fixedX = x;
        this.fixedY = y;
        this.body.setPosition(screenX, screenY);
    }
    
    /**
     * Reverse of moveBody: takes screen pixels and stores fixed-point logical coordinates.
     * Example: width 352 and x = 10 give 10*176/352 = 5, and 5 << 10 = 5120. Integer division can
     * lose precision on the way back.
     */
    public final void setPositionTo(final int x, final int y, final boolean force) {
        for (int i = 0; i < this.children.length; ++i) {
            final byte[] offset = this.body.getOffset(this.children[i].animId, this.children[i].body);
            if (this.children[i].team != 0 && !force) {
                this.children[i].alignAndPlace(this.body.posX + offset[0], this.body.posY + offset[1], 20, force);
            }
            else {
                this.children[i].alignAndPlace(x - this.body.width / 2 + offset[0], y - this.body.height / 2 + offset[1], 20, force);
            }
        }
        if (Game.scaled) {
            this.fixedX = x * 176 / Actor.world.width << 10;
            this.fixedY = y * 208 / Actor.world.height << 10;
        }
        else {
            this.fixedX = x << 10;
            this.fixedY = y << 10;
        }
        this.body.setPosition(x, y);
    }
    
    /**
     * Anchor bits shift the point before placing: 0x4 and 0x10 add half the width or height, while
     * 0x8 and 0x20 subtract half rounded up. Example: width 7 with 0x8 subtracts 3 + 1 = 4. Anchor
     * 20 (0x4|0x10) adds half of each dimension. Anchor 3 sets none of these bits, so the point is
     * used as given.
     */
    public final void alignAndPlace(int x, int y, final int anchor, final boolean force) {
        if ((anchor & 0x4) != 0x0) {
            x += this.body.width >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= (this.body.width >> 1) + this.body.width % 2;
        }
        if ((anchor & 0x10) != 0x0) {
            y += this.body.height >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= (this.body.height >> 1) + this.body.height % 2;
        }
        this.setPositionTo(x, y, force);
    }
    
    /**
     * Propagates the draw position to the whole child tree so that parent and children paint in
     * the same place.
     */
    public final void setDrawPos(final int drawX, final int drawY) {
        this.drawX = drawX;
        this.drawY = drawY;
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].setDrawPos(drawX, drawY);
        }
    }
    
    /**
     * Applies the other actor's hit to this one. Health -100 or -50 here, or -50 on the other
     * actor, makes the hit ignored. Role 2 actors are never damaged unless this is a ShooterStage.
     * Role 1 meeting role 3 is destroyed outright with a spark effect and does not take damage.
     */
    public void onHit(final Actor actor) {
        if (this.health == -100 || this.health == -50 || actor.health == -50) {
            return;
        }
        if (!(this instanceof ShooterStage)) {
            if (this.role == 2) {
                return;
            }
            if (actor.kind == 1) {
                if (actor instanceof ShooterStage && ((ShooterStage)actor).flashing) {
                    return;
                }
            }
            if (this.role == 1 && actor.role == 3) {
                this.destroy();
                // Effects are spawned only while fewer than five actors exist, which caps effect
                // spam.
                if (Actor.world.actors.size() < 5) {
                    final Actor effect;
                    (effect = new Actor()).body = new Animation(Actor.world.sparkAnim);
                    effect.temporary = true;
                    effect.repeatCount = 1;
                    effect.repeatDelay = 1;
                    effect.timer = 1;
                    effect.type = 5;
                    effect.moveBody(this.fixedX, this.fixedY, true);
                    effect.register();
                }
                actor.hitFlag = true;
                return;
            }
            // Zero or negative level deals no damage and skips everything below.
            if (actor.level <= 0) {
                return;
            }
            this.health -= actor.level;
            // Score counts only the damage actually absorbed. Example: health 3 hit by level 5
            // leaves -2, so level becomes 5 - 2 = 3 and the score is 15.
            if (this.kind == 2) {
                int level = actor.level;
                if (this.health < 0) {
                    level += this.health;
                }
                final int points = 5 * level;
                if (actor.parent != null) {
                    ((ShooterStage)actor.parent).addScore(points);
                }
            }
            if (this.health <= 0) {
                // With dieOnZero false the actor survives at zero health, yet the effects and
                // rewards below still run.
                if (this.dieOnZero) {
                    this.destroy();
                }
                if (this.kind == 1 && !(this instanceof ShooterStage)) {
                    if (Actor.world.actors.size() < 5) {
                        final Actor effect;
                        (effect = new Actor()).body = new Animation(Actor.world.sparkAnim);
                        effect.temporary = true;
                        effect.repeatCount = 1;
                        effect.repeatDelay = 1;
                        effect.timer = 1;
                        effect.type = 5;
                        effect.alignAndPlace(this.body.posX + this.body.width / 2, actor.body.posY + actor.body.height, 3, true);
                        effect.register();
                    }
                }
                else {
                    if (this.kind != 2) {
                        return;
                    }
                    // The debris template is picked by this actor's level: 1 or below, 3 or above,
                    // or exactly 2.
                    Actor debris;
                    if (this.level <= 1) {
                        debris = new Actor(Actor.world.spriteTemplates[6]);
                    }
                    else if (this.level >= 3) {
                        debris = new Actor(Actor.world.spriteTemplates[5]);
                    }
                    else {
                        debris = new Actor(Actor.world.spriteTemplates[1]);
                    }
                    debris.templates = Actor.world.spriteTemplates;
                    debris.placeAt(this.fixedX, this.fixedY);
                    debris.register();
                    // Kill rewards go to role 0 only. The ShooterStage is the other actor itself
                    // or its parent, and shots without one give no reward.
                    if (this.role == 0) {
                        ShooterStage shooterStage = null;
                        int bonus = 0;
                        if (actor instanceof ShooterStage) {
                            shooterStage = (ShooterStage)actor;
                        }
                        else if (actor.parent instanceof ShooterStage) {
                            shooterStage = (ShooterStage)actor.parent;
                        }
                        if (shooterStage != null) {
                            shooterStage.addScore(100);
                            ++shooterStage.killCount;
                            // When every member of this actor's group is at zero health, a group
                            // orb spawns. A positive multiplier also gives group size times 100
                            // times the multiplier. Example: a group of 4 with multiplier 2 gives
                            // 800, shown as a floating label.
                            if (this.ownerIndex != -1 && Actor.world.hasEntered(this.ownerIndex)) {
                                boolean groupDead = true;
                                for (int i = 0; i < Actor.world.groups[this.ownerIndex].length; ++i) {
                                    if (Actor.world.groups[this.ownerIndex][i].health > 0) {
                                        groupDead = false;
                                        break;
                                    }
                                }
                                if (groupDead) {
                                    this.spawnOrb(Actor.world.spawnTypes[this.ownerIndex]);
                                    final byte multiplier;
                                    if ((multiplier = Actor.world.bonusValues[this.ownerIndex]) > 0) {
                                        bonus = Actor.world.groups[this.ownerIndex].length * 100 * multiplier;
                                        shooterStage.addScore(bonus);
                                        this.spawnLabel(bonus, this.fixedX, this.fixedY);
                                    }
                                }
                            }
                            // extraShots gives one type 1 orb per kill, added on top of any group
                            // reward.
                            for (int j = 0; j < this.extraShots; ++j) {
                                this.spawnOrb((byte)1);
                            }
                        }
                    }
                }
            }
            else {
                this.hitFlag = true;
            }
        }
    }
    
    /**
     * Spawns a floating number. It starts from template 4, its body is replaced by a text
     * animation of the value, and it is kept on screen with clampAndPlace.
     */
    public final void spawnLabel(final int value, final int x, final int y) {
        Actor spawn;
        (spawn = new Actor(Actor.world.spriteTemplates[4])).templates = Actor.world.spriteTemplates;
        spawn.body = Animation.create(new StringBuffer().append("").append(value).toString(), (byte)1);
        spawn.type = 6;
        spawn.placeAt(x, y);
        this.clampAndPlace(spawn);
        spawn.register();
    }
    
    /**
     * Clamps horizontally inside the screen. Vertically it only keeps y at least one body height,
     * with no bottom clamp. It then re-places with anchor 20.
     */
    public final void clampAndPlace(final Actor actor) {
        int x = actor.body.posX;
        int y = actor.body.posY;
        if (x < 0) {
            x = 0;
        }
        else if (x + actor.body.width > Actor.world.width) {
            x = Actor.world.width - actor.body.width;
        }
        if (y < actor.body.height) {
            y = actor.body.height;
        }
        actor.alignAndPlace(x, y, 20, true);
    }
    
    /**
     * Negative types and type 2 return null without spawning. Type 0 moves diagonally at 45
     * degrees plus a multiple of 90, or a fixed 45 when aim is locked, and can bounce off edges
     * six times. Type 1 inherits half of this actor's horizontal velocity and keeps its template's
     * vertical speed.
     */
    public final Actor spawnOrb(final byte orbType) {
        if (orbType < 0 || orbType == 2) {
            return null;
        }
        Actor actor = null;
        switch (orbType) {
            case 0: {
                actor = new Actor(Actor.world.spriteTemplates[9]);
                if (Actor.world.aimLocked) {
                    actor.setHeading(4096, 45);
                }
                else {
                    actor.setHeading(4096, 45 + 90 * GameCanvas.random(4));
                }
                actor.turnsLeft = 6;
                break;
            }
            case 1: {
                actor = new Actor(Actor.world.spriteTemplates[0]);
                break;
            }
        }
        actor.role = 2;
        actor.facing = orbType;
        actor.kind = 2;
        // placeAt runs the orb's script and lays out its children before its size is used for the
        // random placement inside this actor's bounds.
        actor.placeAt(0, 0);
        actor.alignAndPlace(this.body.posX + GameCanvas.random(this.body.width - actor.body.width), this.body.posY + GameCanvas.random(this.body.height - actor.body.height), 20, true);
        if (orbType == 1) {
            actor.setMotion(this.dx >> 1, actor.dy);
        }
        actor.register();
        return actor;
    }
    
    /**
     * Positions the child at this body's offset for it and appends it. The returned index stays
     * valid only until removeChild removes an earlier child.
     */
    public final int addChild(final Actor actor) {
        final byte[] offset = this.body.getOffset(actor.animId, actor.body);
        actor.alignAndPlace(this.body.posX + offset[0], this.body.posY + offset[1], 20, true);
        final int index;
        final Actor[] grown = new Actor[(index = this.children.length) + 1];
        System.arraycopy(this.children, 0, grown, 0, index);
        grown[index] = actor;
        this.children = grown;
        return index;
    }
    
    /**
     * Out-of-range indices are ignored. Later children shift down by one, and the removed child is
     * destroyed along with its own recyclable children.
     */
    public final void removeChild(final int index) {
        if (index < 0 || index >= this.children.length) {
            return;
        }
        final Actor actor = this.children[index];
        final Actor[] children = new Actor[this.children.length - 1];
        System.arraycopy(this.children, 0, children, 0, index);
        System.arraycopy(this.children, index + 1, children, index, children.length - index);
        this.children = children;
        actor.destroy();
    }
    
    /**
     * Recyclable children die with the parent. Non-recyclable ones stay and get animId -1, so
     * their own update moves them from then on. The removed flag is set after removal from the
     * world.
     */
    public final void destroy() {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].recyclable) {
                this.children[i].destroy();
            }
            else {
                this.children[i].animId = -1;
            }
        }
        Actor.world.removeActor(this);
        this.removed = true;
    }
    
    /**
     * Adds this actor and then each child recursively to the world's actor list.
     */
    public final void register() {
        Actor.world.addActor(this);
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].register();
        }
    }
    
    /**
     * After a hit, the hit look is shown for one draw only, because the flag is cleared here. Role
     * 3 paints a fixed frame, and other roles paint sequence 1.
     */
    public final void draw(final Graphics graphics) {
        if (this.hitFlag) {
            this.hitFlag = false;
            if (this.role == 3) {
                this.body.paintFrame(graphics, 0, 5, this.drawX, this.drawY, 0);
                return;
            }
            this.body.paintSequence(graphics, 1, this.drawX, this.drawY, 0);
        }
        else {
            this.body.paint(graphics, this.drawX, this.drawY);
        }
    }
}
