/*
 * Decodes one scripted step for an Actor from a byte array and then advances it one tick per
 * update() call until done becomes 1. create() pairs the owner with the bytes, and parse() must
 * run before update(): it reads a type byte and that type's fields, applies any immediate effect
 * to the owner, and may finish the step at once. Both methods switch on the same type and share
 * state only through the public fields, so each field belongs to the type that writes it in
 * parse(). update() changes the owner's draw position, heading and radius, or body position, or
 * registers new actors in Actor.world.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A single parsed sequence step.
 */
public final class ScriptAction {
    // -----------------------------------------------------------------------
    // State fields
    // -----------------------------------------------------------------------

    public Actor owner;
    /**
     * The encoded step that parse() reads from the start; shorts are big-endian, as
     * DataInputStream reads them.
     */
    public byte[] data;
    /**
     * Used only by type 3: true between the end of one burst and the start of the next, while
     * delayCounter runs down.
     */
    public boolean spawning;
    public byte type;
    /**
     * Set to 1 once the step has finished; update() then returns at once, and nothing in this
     * class sets it back to 0.
     */
    public byte done;
    public int targetHeading;
    public int headingStep;
    public int radiusStep;
    public int templateIndex;
    /**
     * Type 5 only: degrees swept so far, compared with 360 times rotations.
     */
    public int progress;
    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int targetRadius;
    public Actor target;
    public int rotations;
    public int turnSpeed;
    public int timeLeft;
    public int startAngle;
    public int angleStep;
    public int count;
    public int interval;
    public int initialRadius;
    public int repeatLimit;
    public int delay;
    public int spawnRadiusStep;
    public int ticks;
    public int delayCounter;
    public int currentRadius;
    public int mode;
    public int spawned;
    public int angleIncrement;
    public int angle;
    public int scaleX;
    public int scaleY;
    public int homeX;
    public int homeY;
    public int waitTicks;
    public int destX;
    public int destY;
    public int maxSpeed;
    public int speedDivisor;
    public int countdown;

    // -----------------------------------------------------------------------
    // Factory
    // -----------------------------------------------------------------------

    private ScriptAction(Actor owner, byte[] data) {
        this.owner = owner;
        this.data  = data;
    }

    /**
     * The only way to build an instance, since the constructor is private. Every step field stays
     * zero until parse() runs.
     */
    public static final ScriptAction create(Actor owner, byte[] data) {
        return new ScriptAction(owner, data);
    }

    /**
     * Fields read with read() are unsigned (0 to 255), and those read with readByte() are signed
     * (-128 to 127). If the data ends early, readShort() and readByte() throw EOFException, while
     * read() returns -1.
     */
    public final void parse() throws Exception {
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        type = s.readByte();
        switch (type) {

            // Move to absolute position
            case 0: {
                targetX = s.readShort();
                targetY = s.readShort();
                int frames = s.read();
                // The frame count for the Y axis, used the way frames is used for X.
                int axisY  = s.read();
                // A zero frame count snaps X at once. Otherwise stepX is the per-frame delta,
                // rounded toward zero by integer division. For example, moving from 10 to 100 over
                // 4 frames gives a step of 22, and update() clamps the last step onto targetX. A
                // distance shorter than the frame count moves one pixel a frame.
                if (frames == 0) {
                    owner.setDrawPos(targetX, owner.drawY);
                } else {
                    stepX = (targetX - owner.drawX) / frames;
                    if (stepX == 0 && targetX != owner.drawX) stepX = targetX > owner.drawX ? 1 : -1;
                }
                if (axisY == 0) {
                    owner.setDrawPos(owner.drawX, targetY);
                } else {
                    stepY = (targetY - owner.drawY) / axisY;
                    if (stepY == 0 && targetY != owner.drawY) stepY = targetY > owner.drawY ? 1 : -1;
                }
                // The step finishes here only when both axes were snapped. Otherwise update()
                // moves whichever axis still has a step.
                if (frames == 0 && axisY == 0) {
                    done = 1;
                }
                break;
            }

            // Orbit
            case 1: {
                // -1 marks a component that parse() has not snapped, and update() then steps it.
                int angle = -1, radius = -1;
                targetHeading = resolveAngle(s.readShort());
                headingStep   = s.readShort();
                // A zero heading step, or an owner already facing the target, snaps the heading.
                if (headingStep == 0 || targetHeading == owner.angle) angle = targetHeading;
                targetRadius  = s.readShort();
                int frames    = s.read();
                // A negative radius means keep the owner's current speed as the radius.
                if (targetRadius < 0) targetRadius = owner.speed;
                // Without a frame count, or when already at the radius, the radius is snapped
                // rather than stepped. A difference smaller than the frame count steps by one.
                if (frames != 0 && targetRadius != owner.speed) {
                    radiusStep = (targetRadius - owner.speed) / frames;
                    if (radiusStep == 0) radiusStep = targetRadius > owner.speed ? 1 : -1;
                } else radius = targetRadius;
                // Applies the snapped parts in one setHeading call and keeps the owner's current
                // value for any part still to be stepped.
                if (angle != -1 || radius != -1) {
                    int r = owner.speed, a = owner.angle;
                    if (angle  != -1) a = angle;
                    if (radius != -1) r = radius;
                    owner.setHeading(r, a);
                }
                if (angle != -1 && radius != -1) done = 1;
                break;
            }

            // Change sprite
            case 2: {
                byte startState = s.readByte();
                byte animFrom   = s.readByte();
                byte animTo     = s.readByte();
                boolean fixed   = s.readBoolean();
                byte endState   = s.readByte();
                // repeatCount comes from the first byte, while repeatDelay and timer both come
                // from the second. A state or frame of -1 leaves the owner's sequence or frame as
                // it is.
                owner.repeatCount = animFrom;
                owner.repeatDelay = animTo;
                owner.timer     = animTo;
                owner.temporary = fixed;
                if (startState != -1) owner.body.selectSequence(startState);
                if (endState   != -1) owner.body.setFrame(endState);
                done = 1;
                break;
            }

            // Spawn
            case 3:
                startAngle    = s.readShort();
                angleStep     = s.readShort();
                count         = s.readShort();
                interval      = s.readShort();
                templateIndex = s.readByte();
                // update() decrements countdown before testing it, so with interval 5 the first
                // unit appears on the fifth update.
                countdown     = interval;
                initialRadius = s.readShort();
                repeatLimit   = s.readByte();
                delay         = s.readByte();
                delayCounter  = delay;
                spawnRadiusStep = s.readShort();
                currentRadius = initialRadius;
                // The offset mode passed to owner.body.getOffset to find the spawn point.
                mode          = s.read();
                break;

            // Target nearest
            case 4: {
                int heading = resolveAngle(s.readShort());
                // A code of -1 passes through resolveAngle unchanged and means keep the current
                // heading.
                if (heading == -1) heading = owner.angle;
                turnSpeed = s.readShort();
                timeLeft  = s.readShort();
                owner.setHeading(owner.speed, heading);
                // Searches the registered actors of the other side: 1, or 2 when the owner is on
                // side 1. Only entries of role 0 count, ranked by Manhattan distance.
                int otherSide = 1;
                if (owner.kind == otherSide) otherSide = 2;
                Actor nearest = null;
                int   best    = Integer.MAX_VALUE;
                for (int i = 0; i < Actor.world.sides[otherSide].size(); i++) {
                    Actor a = (Actor) Actor.world.sides[otherSide].elementAt(i);
                    if (a.role == 0) {
                        int dist = Math.abs(a.fixedX - owner.fixedX) + Math.abs(a.fixedY - owner.fixedY);
                        if (dist < best) { best = dist; nearest = a; }
                    }
                }
                target = nearest;
                // With no candidate on the other side, the step finishes during parse.
                if (target == null) done = 1;
                break;
            }

            // Oscillate
            case 5: {
                scaleX = s.readShort();
                scaleY = s.readShort();
                int startAngle = s.readShort();
                angleIncrement = s.readShort();
                rotations      = s.readShort();
                // The home position is kept so that update() can restore it when the oscillation
                // ends.
                angle = startAngle;
                homeX = owner.drawX;
                homeY = owner.drawY;
                break;
            }

            // Wait
            case 6:
                // update() finishes when the decremented count reaches 0 or less, so 0 and 1 both
                // end on the first update and 3 ends on the third.
                waitTicks = s.readShort();
                break;

            // Remove child
            case 7: {
                // An unsigned index handed to owner.removeChild.
                int m = s.read();
                owner.removeChild(m);
                done = 1;
                break;
            }

            // Warp to absolute position
            case 8: {
                // The destination is stored shifted left by 10 bits (times 1024), the same
                // fixed-point scale as owner.fixedX and owner.fixedY.
                destX      = s.readShort() << 10;
                destY      = s.readShort() << 10;
                // A zero maxSpeed or speedDivisor snaps the owner at once. This also keeps
                // update() from dividing by a zero speedDivisor.
                maxSpeed   = s.readShort();
                speedDivisor = s.read();
                if (maxSpeed == 0 || speedDivisor == 0) {
                    owner.moveBody(destX, destY, true);
                    done = 1;
                }
                break;
            }
        }
        s.close();
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /**
     * Codes between -1360 and -640 are offsets from the angle towards
     * Actor.world.shooter; codes between -2360 and -1640 are offsets
     * from the owner's heading.
     */
    public final int resolveAngle(int code) {
        // The ranges are open intervals, so -1360, -640, -2360 and -1640 pass through unchanged.
        // For example, -1090 becomes the angle to the shooter minus 90, and -1970 becomes the
        // owner's heading plus 30.
        if (code > -1360 && code < -640) return code + 1000 + angleTo(Actor.world.shooter);
        if (code > -2360 && code < -1640) return code + 2000 + owner.angle;
        // Codes outside both ranges, including -1, are returned unchanged as absolute angles.
        return code;
    }

    /** Angle from owner to target in degrees. */
    public final int angleTo(Actor target) {
        // Passes owner minus target in X and target minus owner in Y, both on the fixedX/fixedY
        // scale. The result follows whatever convention Screen.atan2Deg uses for that pair.
        return Screen.atan2Deg(owner.fixedX - target.fixedX, target.fixedY - owner.fixedY);
    }

    // -----------------------------------------------------------------------
    // Per-frame dispatch
    // -----------------------------------------------------------------------

    public final void update() throws Exception {
        // Types 2 and 7 have no case below, because parse() already finished them.
        if (done == 1) return;
        switch (type) {

            case 0: { // MOVE_TO: advance toward (targetX, targetY)
                int nx = owner.drawX + stepX;
                // Each axis is clamped so that the last step lands exactly on the target. For
                // example, from 10 with step 22 toward 100, X goes 32, 54, 76, 98, and then 120
                // clamps to 100 on the fifth update.
                if      (stepX > 0) { if (nx > targetX) nx = targetX; }
                else if (stepX < 0) { if (nx < targetX) nx = targetX; }
                int ny = owner.drawY + stepY;
                if      (stepY > 0) { if (ny > targetY) ny = targetY; }
                else if (stepY < 0) { if (ny < targetY) ny = targetY; }
                owner.setDrawPos(nx, ny);
                if (nx == targetX && ny == targetY) done = 1;
                break;
            }

            case 1: { // ORBIT_TO: step heading and radius toward targets
                int heading = owner.angle, radius = owner.speed;
                // For example, from heading 0 with step 20 toward 30, the heading goes to 20, then
                // 40 crosses 30 and snaps to it. From 350 with step 20 toward 10, 370 does not
                // count as crossing, because prev (350) is not below 10, so it wraps to 10 and
                // matches anyway.
                if (heading != targetHeading) {
                    int prev = owner.angle;
                    heading  = owner.angle + headingStep;
                    // Snaps only when this step crosses the target in the step's direction.
                    // Otherwise the heading is wrapped into 0..359.
                    if ((headingStep > 0 && heading >= targetHeading && prev < targetHeading)
                     || (headingStep < 0 && heading <= targetHeading && prev > targetHeading)) {
                        heading = targetHeading;
                    } else if (heading >= 360) heading -= 360;
                    else if (heading < 0)     heading += 360;
                }
                // The radius overshoot is clamped the same way, but no wrapping applies.
                if (radius != targetRadius) {
                    radius = owner.speed + radiusStep;
                    if ((radiusStep > 0 && radius > targetRadius)
                     || (radiusStep < 0 && radius < targetRadius)) {
                        radius = targetRadius;
                    }
                }
                owner.setHeading(radius, heading);
                if (heading == targetHeading && radius == targetRadius) done = 1;
                break;
            }

            case 3: // SPAWN
                // Waits out the delay between bursts. With delay 2, delayCounter goes 1, 0, -1,
                // and the third update resets the burst state so that the next update spawns
                // again. The break skips the ticks count below.
                if (spawning) {
                    if (--delayCounter <= -1) {
                        spawned       = 0;
                        currentRadius = initialRadius;
                        delayCounter  = delay;
                        spawning      = false;
                    }
                    break;
                } else if (interval == 0) {
                    // instant burst — spawn all at once
                    Actor tmpl = owner.templates[templateIndex];
                    byte[] offset = owner.body.getOffset(mode, tmpl.body);
                    int sx = owner.body.posX + offset[0];
                    int sy = owner.body.posY + offset[1];
                    Actor a = null;
                    for (int i = 0; i < count; i++) {
                        a = new Actor(tmpl);
                        // resolveAngle runs again for each unit, so relative codes follow the
                        // current shooter position or owner heading. For example, start 90 with
                        // step -45 and count 4 gives 90, 45, 0, and -45, which becomes 315. Only
                        // one 360 is added, so values below -360 stay negative.
                        int ang = resolveAngle(startAngle) + i * angleStep;
                        if (ang < 0) ang += 360;
                        a.setHeading(currentRadius, ang);
                        a.placeAt(0, 0);
                        a.alignAndPlace(sx, sy, 20, true);
                        a.parent = owner;
                        a.register();
                        // Each later unit starts with a radius larger by spawnRadiusStep. This
                        // runs even when the step is zero or negative.
                        currentRadius += spawnRadiusStep;
                    }
                    // Only a kind-1 template, with fewer than 5 registered actors, gets a spark
                    // marker placed at the last unit spawned. With count 0 no unit was spawned.
                    if (a != null && tmpl.kind == 1 && Actor.world.actors.size() < 5) {
                        Actor icon = new Actor();
                        icon.body        = new Animation(Actor.world.sparkAnim);
                        icon.temporary   = true;
                        icon.repeatCount = 1;
                        icon.repeatDelay = 1;
                        icon.timer       = 1;
                        icon.type        = 5;
                        icon.placeAt(a.fixedX, a.fixedY);
                        icon.register();
                    }
                    // Marks the burst as complete in the same call, so the check below counts it.
                    spawning = true;
                } else if (--countdown <= 0) {
                    // one unit per tick
                    Actor tmpl = new Actor(owner.templates[templateIndex]);
                    // spawned indexes both the angle and, through currentRadius, the radius of the
                    // unit being spawned, so units come out in the same fan pattern as an instant
                    // burst, one every interval updates.
                    int ang = resolveAngle(startAngle) + spawned * angleStep;
                    if (ang < 0) ang += 360;
                    tmpl.setHeading(currentRadius, ang);
                    byte[] offset = owner.body.getOffset(mode, tmpl.body);
                    tmpl.placeAt(0, 0);
                    tmpl.alignAndPlace(owner.body.posX + offset[0],
                                owner.body.posY + offset[1], 20, true);
                    tmpl.parent = owner;
                    tmpl.register();
                    countdown = interval;
                    ++spawned;
                    currentRadius += spawnRadiusStep;
                    if (tmpl.kind == 1 && Actor.world.actors.size() < 5) {
                        Actor icon = new Actor();
                        icon.body        = new Animation(Actor.world.sparkAnim);
                        icon.temporary   = true;
                        icon.repeatCount = 1;
                        icon.repeatDelay = 1;
                        icon.timer       = 1;
                        icon.type        = 5;
                        icon.placeAt(tmpl.fixedX, tmpl.fixedY);
                        icon.register();
                    }
                    // Since this test comes after the spawn, a count of 0 or 1 still spawns one
                    // unit before the delay phase.
                    if (spawned >= count) spawning = true;
                }
                // ticks counts completed bursts. With repeatLimit 1, the step finishes right after
                // the first burst.
                if (spawning) {
                    ++ticks;
                    if (ticks >= repeatLimit) done = 1;
                }
                break;

            case 4: { // TARGET_NEAREST
                // A time limit of 0 or less means no limit. The step also ends once the target
                // leaves world.actors.
                if ((timeLeft > 0 && --timeLeft <= 0) || !Actor.world.actors.contains(target)) {
                    done = 1;
                    break;
                }
                int speed    = turnSpeed;
                int targetA  = angleTo(target);
                int diff     = targetA - owner.angle;
                // Picks the shorter turn direction. Owner 350 toward 10 gives diff -340, so the
                // turn stays positive. Owner 10 toward 350 gives diff 340, so it turns negative.
                if (diff > 0) { if (diff > 180)  speed = -speed; }
                else          { if (diff > -180) speed = -speed; }
                int heading  = owner.angle;
                int next     = owner.angle + speed;
                // Snaps to the target angle when this step reaches or passes it. Otherwise the
                // heading wraps past either end, and the current speed is kept as the radius.
                if ((speed > 0 && next >= targetA && (heading <= targetA))
                 || (speed < 0 && next <= targetA && (heading >= targetA))) {
                    next = targetA;
                } else if (next > 360) next -= 360;
                else if (next < 0)     next += 360;
                owner.setHeading(owner.speed, next);
                break;
            }

            case 5: { // MOVE_OSCILLATE: sine-wave oscillation
                // With angleIncrement 30 and rotations 2, progress reaches 720 after 24 updates,
                // and the 25th update restores the home position and finishes. A rotations value
                // of 0 ends the step on the first update.
                if (progress >= 360 * rotations) {
                    owner.setDrawPos(homeX, homeY);
                    done = 1;
                    break;
                }
                progress += angleIncrement;
                // a0 is reduced below 360 for non-negative angles, but a1 may reach 360 or more
                // and is passed to Screen.sin as it is. Both axes use dX, the difference of sine
                // between the two angles.
                int a0   = angle % 360;
                int a1   = a0 + angleIncrement;
                int oX   = Screen.sin(a0);
                int oY   = Screen.sin(a1);
                int dX   = oY - oX;
                int ox   = owner.drawX;
                // A positive scale sets that axis to dX times the scale, while a zero or negative
                // scale leaves that axis at its current draw position.
                if (scaleX > 0) ox = dX * scaleX;
                int oy   = owner.drawY;
                if (scaleY > 0) oy = dX * scaleY;
                owner.setDrawPos(ox, oy);
                // The unreduced a1 is stored, and the next update reduces it again with % 360.
                angle    = a1;
                break;
            }

            case 6: // WAIT
                if (--waitTicks <= 0) done = 1;
                break;

            case 8: { // MOVE_TO_VELOCITY: damped approach to absolute position
                // Both differences are on the fixed-point scale that parse() gave destX and destY.
                int dx   = destX - owner.fixedX;
                int dy   = destY - owner.fixedY;
                // The fixed-point distance to the destination is applied through setMotion. The
                // radius test below relies on owner.speed after that call.
                owner.setMotion(dx, dy);
                if (owner.speed <= 512) {
                    // close enough — snap and finish
                    owner.setHeading(0, owner.angle);
                    owner.moveBody(destX, destY, false);
                    done = 1;
                } else {
                    // Each tick the speed shrinks by the divisor and is capped at maxSpeed. For
                    // example, speed 4096, divisor 4 and maxSpeed 800 give 1024, which is capped
                    // to 800. setHeading runs only when the value changes.
                    int speed = owner.speed / speedDivisor;
                    if (speed > maxSpeed) speed = maxSpeed;
                    if (speed != owner.speed) owner.setHeading(speed, owner.angle);
                }
                break;
            }
        }
    }
}
