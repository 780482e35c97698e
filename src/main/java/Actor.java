/**
 * The hero: the unit that the player moves ({@code GameCanvas.player}, also {@code Unit.player}).
 * The level script makes it from a record of opcode 6 or 28 ({@link #create}); GameCanvas reads
 * its state for the camera and the HUD buttons, and its statics for the HUD, the timers and the
 * menus.
 *
 * <p>Each tick ({@link #update}) it reads the keys that GameCanvas latched (isKeyHeld for held
 * keys, isKeyPressed for keys pressed this tick, with the canvas's key masks) and the touch zones
 * of the HUD buttons ({@code TouchInput.active.isPressed(zone)}; a zone also presses the key of the
 * same number, but the canvas drops held keys while a finger is down, so a held button is read as
 * its zone), then walks, turns, jumps, climbs, falls onto the collision grid of the level
 * ({@code GameCanvas.tileAt}, 40-pixel cells) and attacks or talks. Its death leads to the
 * mission-failed menu (state 15) through {@code GameCanvas.updateFailGrayscale}, and reaching the
 * stage's end leads to stage clear (state 16) through {@code GameCanvas.atLevelExit} and
 * {@code GameCanvas.stageClearPending}.
 *
 * <p>Positions are world units of 1/256 pixel, posX/posY at the hero's feet; speeds are world
 * units per tick of 66 ms and are scaled by the tick's real length (applySpeedScale).
 */
final class Actor extends Unit {

    // ── Hero states (Unit.state) ─────────────────────────────────────────────────────────────
    /** Standing on the ground. */
    static final int STAND = 2;
    /** Walking or running on the ground. */
    static final int WALK = 3;
    /** Dead: Unit's dead state, so isAlive and isInteractive are false from then on. */
    static final int DEAD = 4;
    /** In the air: jumping or falling. */
    static final int AIR = 6;
    /** Knocked back by a hit. */
    static final int HURT = 7;
    /** Attacking or acting; the camera keeps the facing lead on type-3 stages. */
    static final int ATTACK = 11;
    /** Map view: the canvas shows screen 9 (the map with four scroll arrows). */
    static final int MAP = 69;
    /** Climbing a wall: the canvas shows screen 10, the four arrows as a direction pad. */
    static final int CLIMB = 70;
    /** Leaving the stage at its end; the canvas hides the exit button. */
    static final int LEAVE = 72;

    // ── Animations on the hero's sheet (GameCanvas.images[params[4]]) ────────────────────────
    static final int ANIM_STAND = 0;
    static final int ANIM_WALK = 1;
    static final int ANIM_RUN = 2;
    static final int ANIM_JUMP = 3;
    static final int ANIM_FALL = 4;
    static final int ANIM_ATTACK = 5;
    static final int ANIM_HURT = 6;
    static final int ANIM_DIE = 7;
    static final int ANIM_CLIMB = 8;

    // ── Key masks (GameCanvas.keyToMask) and touch zones (the HUD buttons) ───────────────────
    /** LEFT or 4. */
    private static final int KEY_LEFT = 4112;
    /** RIGHT or 6. */
    private static final int KEY_RIGHT = 8256;
    /** UP or 2. */
    private static final int KEY_UP = 1028;
    /** DOWN or 8. */
    private static final int KEY_DOWN = 2304;
    /** The key codes 1009 and 1010 that the facing buttons (zones 15 and 16) press. */
    private static final int KEY_FACE_LEFT = 1 << 20;
    private static final int KEY_FACE_RIGHT = 1 << 21;
    /** FIRE or 5, the canvas's confirm. */
    private static final int KEY_ACTION = 16416;
    /** The context button (drawActionButton). */
    private static final int ZONE_CONTEXT = 0;
    /** The up, left, right and down arrows of screens 9 to 11. */
    private static final int ZONE_UP = 2;
    private static final int ZONE_LEFT = 4;
    private static final int ZONE_RIGHT = 6;
    private static final int ZONE_DOWN = 8;
    /** The action button, HUD row 1 (and row 16 on screens 9 and 10). */
    private static final int ZONE_ACTION = 5;
    /** The side button, HUD row 2, drawn while stats[42] is not 0. */
    private static final int ZONE_SIDE = 11;
    /** The facing buttons, HUD rows 5 (hero faces left) and 6 (hero faces right). */
    private static final int ZONE_FACE_LEFT = 15;
    private static final int ZONE_FACE_RIGHT = 16;

    // ── Motion (world units per tick) and sizes (pixels) ─────────────────────────────────────
    private static final int WALK_SPEED = 6 << 8;
    private static final int RUN_SPEED = 10 << 8;
    /** Ticks of walking one way before the walk becomes a run. */
    private static final int RUN_AFTER = 12;
    private static final int GRAVITY = 2 << 8;
    private static final int JUMP_SPEED = 20 << 8;
    private static final int MAX_FALL = 20 << 8;
    private static final int CLIMB_SPEED = 4 << 8;
    /** Half the hero's width and its height, in pixels. */
    private static final int HALF_W = 16;
    private static final int BODY_H = 64;
    /** The collision grid's cell (GameCanvas.tileAt). */
    private static final int CELL = 40;
    /** How far in front of the hero its attack and its talk reach, in pixels. */
    private static final int REACH = 48;
    /** Health at the start of a stage. */
    private static final int MAX_HEALTH = 100;
    private static final int ATTACK_TICKS = 6;
    private static final int HURT_TICKS = 6;
    /** Ticks after death before the fail message may close. */
    private static final int DEATH_TICKS = 20;
    /** Ticks of walking out at the stage's end before stage clear. */
    private static final int LEAVE_TICKS = 20;
    /**
     * The length of a scrolling stage's run in world units: stage four starts its backward run
     * there (GameCanvas.startLevel), the others run from 0 up to it.
     */
    private static final int RUN_LENGTH = 2343936;
    /** Key presses that free the hero from a grab. */
    private static final int ESCAPE_PRESSES = 5;

    // ── Statics read and set by GameCanvas ───────────────────────────────────────────────────
    /**
     * The escort companion (the Player unit that Unit.create makes for its record) while the
     * level has one; the camera frames both when it strays off the view.
     */
    static Unit companion;
    /** Set when the hero took damage since the level started; the canvas clears it at a start. */
    static boolean tookDamage;
    /** The hero is in play and answers input; set by create, cleared by the canvas at unload. */
    static boolean enabled;
    /** The escort stage's timer is drawn (GameCanvas paint) while the hero is alive in play. */
    static boolean hudVisible;
    /**
     * The hero's special charges (stats[42]) capped to 0..4, which picks the icon, frames 5 to 9,
     * in the canvas's message box; -1 before the first tick.
     */
    static int iconIndex = -1;
    /** 0 on foot, 6 while the hero rides a vehicle (the canvas then hides the facing buttons). */
    static int mode;
    /** Ticks since the last script task started (the canvas zeroes it when one starts). */
    static int scriptTicks;
    /** Tell the hero (setAction(3)) when the stage timer runs out: only on scrolling stages. */
    static boolean notifyEnabled;
    /** The side panel is open: the action button uses a special charge (stats[42]). */
    static boolean panelOpen;
    /** The hero's stage phase: 0 in play, 1 dead (mission failing), 6 leaving (stage clear). */
    static int phase;
    /** The furthest pixel the hero has reached on this stage. */
    static int furthestX;
    /**
     * Milliseconds the hero's weapon takes to recharge after an attack; GameCanvas.startLevel sets
     * it per stage type and difficulty.
     */
    static int rechargeTime;

    // ── The hero ─────────────────────────────────────────────────────────────────────────────
    /** How far the camera moves this tick in its mode 7: the hero's own move. */
    int cameraVelX;
    int cameraVelY;
    /** The unit the hero acts for; the hero itself. */
    Actor focus;
    /** Let the camera pan against the hero's motion (while it is knocked back or dead). */
    boolean freeCamera;
    /** The unit holding the hero, or null; the hero follows it until it breaks free. */
    Unit grabbedBy;
    /** The hero's level: one more per stage; its attack deals 10 per level. */
    int level;
    /** Where the camera keeps the running hero, in pixels from the left of the view; 0 none. */
    int lookAhead;
    /** 2 when the hero faces left, 4 when it faces right, 0 in the air or climbing. */
    int lookDirection;
    /** The hero's mount on stage seven, or null. */
    Actor mount;
    /** The area in front of the hero that its attack and its talk reach (l, t, r, b). */
    int[] senseBounds = new int[4];
    /** The level is dark around the hero (the canvas masks all but a spotlight on it). */
    boolean spotlight;
    /** The vehicle the hero rides, or null; the hero sits at its place. */
    Unit vehicle;
    /** The hero's weapon: the hero itself keeps its recharge (isCharged). */
    Actor weapon;

    /** Standing on the collision grid after this tick's move. */
    private boolean grounded;
    /** lockInput was called: the hero is being dropped and answers nothing more. */
    private boolean inputLocked;
    /** Ticks spent walking the same way, for the run. */
    private int walkTicks;
    /** Ticks in the current attack, hurt, death or leave. */
    private int stateTicks;
    /** The attack of this swing has landed. */
    private boolean hitDone;
    /** The special charge is used by this swing (three times the damage, all units in reach). */
    private boolean specialSwing;
    /** Milliseconds until the weapon is charged again. */
    private int rechargeMs;
    /** Health at the end of the last tick, to see damage dealt by other units. */
    private int lastHealth;
    /** The hero fell out of the level. */
    private boolean fellOut;
    /** Stage clear was asked for. */
    private boolean clearSent;
    /** Presses toward breaking a grab. */
    private int escapePresses;
    /** Touch zones held at the last tick (bit per zone), for presses. */
    private int lastZones;
    /** Touch zones held at this tick. */
    private int zones;

    /**
     * Makes the hero from its level record (opcode 6 or 28): the record is read as for every unit
     * (Unit.initRecord: [2] x and [3] y in pixels, [4] sheet), the hero stands there with full
     * health and is added to the level's units.
     */
    static Unit create(short op, int type, short[] args) {
        Actor a = new Actor();
        a.initRecord(op, type, args);
        a.health = MAX_HEALTH;
        a.lastHealth = MAX_HEALTH;
        a.height = BODY_H << 8;
        a.level = GameCanvas.currentStage + 1;
        a.weapon = a;
        a.focus = a;
        a.state = STAND;
        a.playAnimation(ANIM_STAND, -1);
        enabled = true;
        panelOpen = false;
        phase = 0;
        mode = 0;
        furthestX = 0;
        add(a);
        return a;
    }

    // ── Each tick ────────────────────────────────────────────────────────────────────────────

    /** Reads the input, moves, fights and dies; Unit.update(0) calls it once per tick. */
    void update() {
        int startX = posX;
        int startY = posY;
        applySpeedScale(GameCanvas.frameDelta);
        scriptTicks++;
        readZones();
        if (rechargeMs > 0) {
            rechargeMs -= GameCanvas.frameDelta;
        }
        if (health < lastHealth && isAlive()) {
            tookDamage = true;
            hurt();
        } else if (health <= 0 && state != DEAD) {
            die();
        }
        lastHealth = health;

        switch (state) {
            case DEAD:
                updateDeath();
                break;
            case LEAVE:
                updateLeave();
                break;
            case HURT:
                if (++stateTicks >= HURT_TICKS && grounded) {
                    land();
                }
                move(true);
                break;
            case ATTACK:
                updateAttack();
                move(true);
                break;
            case CLIMB:
                updateClimb();
                break;
            case MAP:
                // The canvas scrolls its map with the arrows (camera mode 1); the action button
                // closes it and gives the camera back to the hero.
                velX = 0;
                if (canControl() && (GameCanvas.isKeyPressed(KEY_ACTION) || isZonePressed(ZONE_ACTION))) {
                    GameCanvas.setCameraMode(0);
                    land();
                }
                move(true);
                break;
            case STAND:
            case WALK:
            case AIR:
                updateControl();
                break;
            default:
                // A state that a script gave the hero: it stands where it is until the script
                // changes the state; a new hero (state 0) takes control at once.
                if (state == 0) {
                    land();
                }
                velX = 0;
                move(true);
                break;
        }

        if (vehicle != null) {
            posX = vehicle.posX;
            posY = vehicle.posY;
        } else if (grabbedBy != null) {
            posX = grabbedBy.posX;
            posY = grabbedBy.posY;
        }
        mode = vehicle != null ? 6 : 0;
        checkBounds();
        if (GameCanvas.isScrollStage()) {
            updateRun();
        }
        updateBounds(0);
        bounds[1] = posY - height;
        senseBounds[0] = flipped ? bounds[0] - (REACH << 8) : bounds[0];
        senseBounds[1] = bounds[1];
        senseBounds[2] = flipped ? bounds[2] : bounds[2] + (REACH << 8);
        senseBounds[3] = bounds[3];
        cameraVelX = posX - startX;
        cameraVelY = posY - startY;
        freeCamera = state == HURT || state == DEAD;
        lookDirection = !grounded || state == CLIMB ? 0 : flipped ? 2 : 4;
        lookAhead = isMovingFast() ? (flipped ? 640 : 160) : 0;
        notifyEnabled = isAlive() && GameCanvas.isScrollStage();
        hudVisible = enabled && isAlive();
        iconIndex = Math.min(Math.max(stats[42], 0), 4);
        if (posX >> 8 > furthestX) {
            furthestX = posX >> 8;
        }
        advanceAnimation();
    }

    /** Walking, turning, jumping, climbing and acting, on the ground or in the air. */
    private void updateControl() {
        int dir = 0;
        if (canControl() && grabbedBy == null && vehicle == null) {
            if (GameCanvas.isKeyHeld(KEY_LEFT | KEY_FACE_LEFT) || isZoneHeld(ZONE_LEFT) || isZoneHeld(ZONE_FACE_LEFT)) {
                dir = -1;
            } else if (GameCanvas.isKeyHeld(KEY_RIGHT | KEY_FACE_RIGHT) || isZoneHeld(ZONE_RIGHT)
                    || isZoneHeld(ZONE_FACE_RIGHT)) {
                dir = 1;
            }
        }
        if (panelOpen) {
            // The panel holds the hero still.
            dir = 0;
        }
        if (dir != 0) {
            if (flipped != (dir < 0)) {
                walkTicks = 0;
            }
            setDirection(dir < 0);
            walkTicks++;
            velX = dir * (walkTicks > RUN_AFTER ? RUN_SPEED : WALK_SPEED);
        } else {
            walkTicks = 0;
            velX = 0;
        }

        if (canControl()) {
            if (isZonePressed(ZONE_SIDE) && stats[42] != 0) {
                panelOpen = !panelOpen;
            }
            boolean act = GameCanvas.isKeyPressed(KEY_ACTION) || isZonePressed(ZONE_ACTION)
                    || isZonePressed(ZONE_CONTEXT);
            boolean up = GameCanvas.isKeyPressed(KEY_UP) || isZonePressed(ZONE_UP);
            if (grabbedBy != null) {
                // Pressing the action key or button again and again breaks free.
                if (act && ++escapePresses >= ESCAPE_PRESSES) {
                    grabbedBy = null;
                    escapePresses = 0;
                }
            } else if (act) {
                if (GameCanvas.atLevelExit && grounded) {
                    leave();
                    return;
                }
                if (isCharged() || panelOpen) {
                    attack();
                    move(true);
                    return;
                }
            } else if ((GameCanvas.isKeyHeld(KEY_UP) || isZoneHeld(ZONE_UP)) && wallAhead() && vehicle == null) {
                state = CLIMB;
                velX = 0;
                velY = 0;
                playAnimation(ANIM_CLIMB, -1);
                return;
            } else if (up && grounded && vehicle == null) {
                velY = -JUMP_SPEED;
                grounded = false;
            } else if (GameCanvas.isKeyPressed(KEY_DOWN) && grounded && vehicle == null
                    && !GameCanvas.isScrollStage()) {
                // DOWN opens the map view (a scrolling stage keeps its own camera).
                state = MAP;
                velX = 0;
                GameCanvas.setCameraMode(1);
                playOnce(ANIM_STAND, -1);
                return;
            }
        }

        move(true);
        if (!grounded) {
            if (state != AIR) {
                state = AIR;
            }
            playOnce(velY < 0 ? ANIM_JUMP : ANIM_FALL, -1);
        } else if (velX != 0) {
            state = WALK;
            playOnce(Math.abs(velX) > WALK_SPEED ? ANIM_RUN : ANIM_WALK, -1);
        } else {
            state = STAND;
            playOnce(ANIM_STAND, -1);
        }
    }

    /** On a wall: UP and DOWN move along it, the hero pulls up at its top and lets go at will. */
    private void updateClimb() {
        if (!canControl()) {
            velY = 0;
            return;
        }
        boolean away = flipped ? GameCanvas.isKeyHeld(KEY_RIGHT | KEY_FACE_RIGHT) || isZoneHeld(ZONE_RIGHT)
                : GameCanvas.isKeyHeld(KEY_LEFT | KEY_FACE_LEFT) || isZoneHeld(ZONE_LEFT);
        if (GameCanvas.isKeyPressed(KEY_ACTION) || isZonePressed(ZONE_ACTION) || away) {
            // Jumping off turns the hero away from the wall.
            setDirection(!flipped);
            velX = flipped ? -WALK_SPEED : WALK_SPEED;
            velY = away ? 0 : -JUMP_SPEED / 2;
            state = AIR;
            move(true);
            return;
        }
        velX = 0;
        if (GameCanvas.isKeyHeld(KEY_UP) || isZoneHeld(ZONE_UP)) {
            velY = -CLIMB_SPEED;
        } else if (GameCanvas.isKeyHeld(KEY_DOWN) || isZoneHeld(ZONE_DOWN)) {
            velY = CLIMB_SPEED;
        } else {
            velY = 0;
        }
        move(false);
        if (!wallAhead()) {
            // The wall ends below the hero's middle: it pulls up onto the wall's top when its
            // feet are still at the wall, and lets go otherwise.
            int dir = flipped ? -1 : 1;
            int front = (posX >> 8) + dir * (HALF_W + 2);
            int feet = posY >> 8;
            if (isSolid(front, feet)) {
                int top = groundTop(feet);
                posY = top << 8;
                posX = (front + dir * HALF_W) << 8;
                grounded = true;
            }
            velY = 0;
            land();
        } else if (grounded && velY > 0) {
            land();
        }
    }

    /** One swing: the hit lands on the third tick, the swing ends after ATTACK_TICKS. */
    private void updateAttack() {
        if (grounded) {
            velX = 0;
        }
        if (++stateTicks == 3 && !hitDone) {
            hitDone = true;
            strike();
        }
        if (stateTicks >= ATTACK_TICKS) {
            specialSwing = false;
            if (grounded) {
                land();
            } else {
                state = AIR;
            }
        }
    }

    /** Dead: the fail message runs, then closes into the mission-failed menu. */
    private void updateDeath() {
        velX = 0;
        if (fellOut) {
            velY = 0;
        } else {
            move(true);
        }
        stateTicks++;
        // The canvas's fail message needs 20 painted frames before it closes into state 15; each
        // call before that keeps it showing.
        if (GameCanvas.gameState != 15) {
            GameCanvas.updateFailGrayscale(stateTicks >= DEATH_TICKS);
        }
    }

    /** Walking out at the stage's end, then stage clear. */
    private void updateLeave() {
        velX = flipped ? -WALK_SPEED : WALK_SPEED;
        velY = 0;
        posX += (int) ((long) velX * scale >> 16);
        playOnce(ANIM_WALK, -1);
        if (++stateTicks >= LEAVE_TICKS && !clearSent) {
            clearSent = true;
            enabled = false;
            GameCanvas.stageClearPending = true;
        }
    }

    // ── What happens to the hero ─────────────────────────────────────────────────────────────

    /** Back on its feet: standing, or walking on the next tick. */
    private void land() {
        state = grounded ? STAND : AIR;
        stateTicks = 0;
        playOnce(grounded ? ANIM_STAND : ANIM_FALL, -1);
    }

    /** Starts a swing (the special one while the panel is open); the weapon starts recharging. */
    private void attack() {
        // The first swing answers the notice that the canvas shows over the level until then.
        GameCanvas.swingNoticeShown = false;
        state = ATTACK;
        stateTicks = 0;
        hitDone = false;
        specialSwing = panelOpen && stats[42] > 0;
        if (specialSwing) {
            stats[42]--;
        }
        panelOpen = false;
        rechargeMs = rechargeTime;
        playAnimation(ANIM_ATTACK, 1);
    }

    /**
     * The swing lands: a unit in front that has something to say starts talking; otherwise the
     * live enemies in reach lose health (the nearest one only, or all of them for a special).
     */
    private void strike() {
        Unit near = findNearby(this, (REACH + HALF_W) << 8, true, true);
        if (near != null && near.talkable && !near.talking && near.bubble == null
                && GameCanvas.textPanel == null && !specialSwing) {
            near.talking = true;
            target = near;
            return;
        }
        int damage = 10 * level * (specialSwing ? 3 : 1);
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u == this || !u.isTargetable() || !overlaps(senseBounds, u.bounds)) {
                continue;
            }
            if (specialSwing) {
                hit(u, damage);
                target = u;
            } else {
                int d = Math.abs(u.posX - posX);
                if (d < bestDist) {
                    bestDist = d;
                    best = u;
                }
            }
        }
        if (best != null) {
            hit(best, damage);
            target = best;
        }
    }

    /** A unit takes the hero's hit; the results screen counts hits and kills. */
    private static void hit(Unit u, int damage) {
        u.health -= damage;
        Settings.hits++;
        if (u.health <= 0) {
            Settings.kills++;
        }
    }

    /** Another unit's hit: knocked back away from where the hero faces, or dead. */
    private void hurt() {
        if (health <= 0) {
            die();
            return;
        }
        if (state == LEAVE) {
            return;
        }
        state = HURT;
        stateTicks = 0;
        panelOpen = false;
        velX = flipped ? WALK_SPEED : -WALK_SPEED;
        velY = -(6 << 8);
        grounded = false;
        playAnimation(ANIM_HURT, 1);
    }

    /** The hero dies: the fail message starts (updateDeath). */
    private void die() {
        // the results screen counts the deaths of the stage (Settings.deaths)
        Settings.deaths++;
        health = 0;
        lastHealth = 0;
        state = DEAD;
        stateTicks = 0;
        phase = 1;
        velX = 0;
        panelOpen = false;
        target = null;
        grabbedBy = null;
        GameCanvas.atLevelExit = false;
        playAnimation(ANIM_DIE, 1);
    }

    /** The stage's end is taken: the hero walks out and stage clear follows. */
    private void leave() {
        state = LEAVE;
        stateTicks = 0;
        phase = 6;
        panelOpen = false;
        playAnimation(ANIM_WALK, -1);
    }

    /**
     * A scrolling stage is a run: while the hero is alive and in play the view advances at the
     * stage's speed (GameCanvas.runSpeed, backward on stage four), which camera mode 3 adds to
     * GameCanvas.runDistance through runStep; the run's end (RUN_LENGTH) is the stage's end.
     */
    private void updateRun() {
        boolean running = isAlive() && state != LEAVE && enabled && GameCanvas.currentState == 10
                && GameCanvas.sceneTask == null;
        GameCanvas.runStep = running ? GameCanvas.runSpeed : 0;
        if (running && (GameCanvas.isStageFour() ? GameCanvas.runDistance <= 0 : GameCanvas.runDistance >= RUN_LENGTH)) {
            leave();
        }
    }

    /** Keeps the hero in the level: the stage's end, the view of a scrolling stage, a fall. */
    private void checkBounds() {
        if (state == LEAVE || state == DEAD) {
            return;
        }
        int px = posX >> 8;
        if (GameCanvas.isScrollStage()) {
            // A scrolling stage keeps its camera at the origin: the hero stays in the view, and
            // the stage ends with the run (updateRun).
            if (px < HALF_W) {
                posX = HALF_W << 8;
            } else if (px > 800 - HALF_W) {
                posX = (800 - HALF_W) << 8;
            }
        } else {
            int right = worldRight();
            if (px < HALF_W) {
                posX = HALF_W << 8;
            } else if (px + HALF_W >= right) {
                posX = (right - HALF_W) << 8;
                GameCanvas.atLevelExit = true;
            } else if (px + HALF_W < right - 2 * CELL) {
                GameCanvas.atLevelExit = false;
            }
        }
        if (hasGrid() && (posY >> 8) - BODY_H > GameCanvas.gridInfo[1]) {
            fellOut = true;
            die();
        }
    }

    /**
     * Moves by the velocity against the collision grid: walls stop the hero, the ground and the
     * ceiling stop its fall and its jump; with gravity the fall speeds up to MAX_FALL.
     */
    private void move(boolean gravity) {
        int dx = (int) ((long) velX * scale >> 16);
        if (dx != 0) {
            int nx = posX + dx;
            int edge = (nx >> 8) + (dx > 0 ? HALF_W : -HALF_W);
            int feet = posY >> 8;
            if (isSolid(edge, feet - 4) || isSolid(edge, feet - BODY_H + 4)) {
                int cell = floorDiv(edge, CELL);
                nx = (dx > 0 ? cell * CELL - HALF_W - 1 : (cell + 1) * CELL + HALF_W) << 8;
                velX = 0;
            }
            posX = nx;
        }
        if (gravity) {
            velY = Math.min(velY + GRAVITY, MAX_FALL);
        }
        int dy = (int) ((long) velY * scale >> 16);
        int ny = posY + dy;
        int left = (posX >> 8) - HALF_W + 2;
        int right = (posX >> 8) + HALF_W - 2;
        grounded = false;
        if (dy >= 0) {
            int feet = ny >> 8;
            if (isSolid(left, feet) || isSolid(right, feet)) {
                ny = groundTop(feet) << 8;
                grounded = true;
                if (velY > 0) {
                    velY = 0;
                }
            }
        } else {
            int head = (ny >> 8) - BODY_H;
            if (isSolid(left, head) || isSolid(right, head)) {
                ny = ((floorDiv(head, CELL) + 1) * CELL + BODY_H) << 8;
                velY = 0;
            }
        }
        posY = ny;
    }

    // ── Input ────────────────────────────────────────────────────────────────────────────────

    /** The hero answers input: in play, not locked by the canvas, a script, a box or a task. */
    private boolean canControl() {
        return enabled && !inputLocked && !locked && stats[27] == 0 && GameCanvas.textPanel == null
                && GameCanvas.sceneTask == null && scriptTicks > 1 && GameCanvas.currentState == 10;
    }

    /** Notes which HUD touch zones are held this tick. */
    private void readZones() {
        lastZones = zones;
        zones = 0;
        if (TouchInput.active == null) {
            return;
        }
        for (int z = 0; z <= ZONE_FACE_RIGHT; z++) {
            if (TouchInput.active.isPressed(z)) {
                zones |= 1 << z;
            }
        }
    }

    private boolean isZoneHeld(int zone) {
        return (zones & 1 << zone) != 0;
    }

    /** The zone was touched this tick and not at the last one. */
    private boolean isZonePressed(int zone) {
        return (zones & 1 << zone) != 0 && (lastZones & 1 << zone) == 0;
    }

    // ── The level ────────────────────────────────────────────────────────────────────────────

    /**
     * Is the pixel (px, py) solid: a filled cell of the collision grid, or below the floor line
     * where the level has no grid (a scrolling stage has none; its enemies walk on
     * Config.groundLine, so the hero does too).
     */
    private static boolean isSolid(int px, int py) {
        if (!hasGrid()) {
            return py >= floorLine();
        }
        return GameCanvas.tileAt(px, py) != 0;
    }

    /** The top of the solid ground the pixel row py lies in. */
    private static int groundTop(int py) {
        if (!hasGrid()) {
            return floorLine();
        }
        return floorDiv(py, CELL) * CELL;
    }

    /**
     * The level has a collision grid: GameCanvas loads one (the /10 entry) for every stage but the
     * scrolling ones, whose entry is -1.
     */
    private static boolean hasGrid() {
        return GameCanvas.gridInfo != null && !GameCanvas.isScrollStage();
    }

    /** The floor without a grid, in pixels: the ground line, or the bottom of the world. */
    private static int floorLine() {
        if (GameCanvas.isScrollStage()) {
            return Config.groundLine >> 8;
        }
        return worldBounds[3] >> 8;
    }

    /** The level's right edge in pixels: the grid's width, or the world bounds without a grid. */
    private static int worldRight() {
        if (GameCanvas.gridInfo != null) {
            return GameCanvas.gridInfo[0];
        }
        return worldBounds[2] >> 8;
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** A wall in front of the hero at the height of its middle. */
    private boolean wallAhead() {
        int front = (posX >> 8) + (flipped ? -HALF_W - 2 : HALF_W + 2);
        return isSolid(front, (posY >> 8) - BODY_H / 2);
    }

    /** Plays an animation unless it is already playing. */
    private void playOnce(int anim, int loopCount) {
        if (animId != anim) {
            playAnimation(anim, loopCount);
        }
    }

    // ── What the canvas asks ─────────────────────────────────────────────────────────────────

    /**
     * The hero is in the middle of something that the HUD waits for: a swing, a hit, a climb, a
     * jump, its death or its way out.
     */
    static boolean isBusy() {
        Actor p = GameCanvas.player;
        if (p == null) {
            return false;
        }
        int s = p.state;
        return s == ATTACK || s == HURT || s == CLIMB || s == AIR || s == DEAD || s == LEAVE;
    }

    /**
     * The hero's statuses that the camera asks for: 0 on the ground, 11 attacking, 12 knocked
     * back, 37 climbing, 50 in the air, 60 dead.
     */
    boolean hasStatus(int status) {
        switch (status) {
            case 0:
                return grounded;
            case 11:
                return state == ATTACK;
            case 12:
                return state == HURT;
            case 37:
                return state == CLIMB;
            case 50:
                return !grounded && state != CLIMB;
            case 60:
                return !isAlive();
            default:
                return false;
        }
    }

    /** Climbing a wall (state 70). */
    boolean isClimbing() {
        return state == CLIMB;
    }

    /** Rising from a jump: the camera eases instead of following. */
    boolean isLaunched() {
        return !grounded && velY < 0 && state != CLIMB;
    }

    /** Knocked back by a hit. */
    boolean isStunned() {
        return state == HURT;
    }

    /** Walking out of the stage, where the camera lets it go. */
    boolean isWarping() {
        return state == LEAVE;
    }

    /** Running: faster than a walk. */
    boolean isMovingFast() {
        return Math.abs(velX) > WALK_SPEED;
    }

    /** The weapon has recharged since the last swing (see rechargeTime). */
    boolean isCharged() {
        return rechargeMs <= 0;
    }

    /** The hero belongs to the player: it is GameCanvas.player. */
    boolean isPlayerOwned() {
        return this == GameCanvas.player;
    }

    /** The hero has used its action: its weapon is still recharging. */
    boolean hasActed() {
        return !isCharged();
    }

    /** The mount can carry the hero now: alive, on the ground and not busy with a swing or hit. */
    boolean isReady() {
        return isAlive() && grounded && state != ATTACK && state != HURT;
    }

    /**
     * The screens of states 69 and 70 (the map view and the direction pad) are drawn to the back
     * buffer, and so is the hit flash then.
     */
    boolean usesBackBuffer() {
        return state == MAP || state == CLIMB;
    }

    /**
     * Focus targets must touch the hero's body while it is in the air, climbing or dead; on its
     * feet they may be anywhere in its reach (senseBounds).
     */
    boolean usesBodyBounds() {
        return !grounded || state == CLIMB || state == DEAD;
    }

    /**
     * Sets the hero's action for the camera (Unit.action). Action 3 comes when the stage timer runs
     * out on a scrolling stage (notifyEnabled): the run is over, so the hero walks out to stage
     * clear; the camera centres on it meanwhile.
     */
    void setAction(int a) {
        action = a;
        if (a == 3 && isAlive() && state != LEAVE) {
            velX = 0;
            leave();
        }
    }

    /**
     * The hero is being dropped (level restart or unload): it stops, lets go of everything it
     * holds and answers no input any more.
     */
    void lockInput() {
        inputLocked = true;
        velX = 0;
        velY = 0;
        target = null;
        grabbedBy = null;
        vehicle = null;
        mount = null;
        focus = null;
        companion = null;
        panelOpen = false;
    }
}
