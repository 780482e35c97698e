/**
 * Unit that follows {@code GameCanvas.player}, walks waypoints and shoots at
 * nearby targets.
 */
final class Player extends Unit {

    // ── Player-specific fields ───────────────────────────────────────────────
    /** Distance to {@code GameCanvas.player}. */
    private int heroDistance = -1;

    /** Result of the last view-area test on this unit's bounds. */
    private boolean inView;

    /** Set once the current path has been finished. */
    private boolean pathFinished;

    /** True while looking for or shooting at a target. */
    boolean searching;

    /** True while waiting to head for the nearest type-5 waypoint. */
    boolean attacking;

    /** Allows {@link #attacking} to pick the type-5 waypoint. */
    boolean readyToAttack;

    /** When set, a reset keeps the unit searching for targets. */
    public static boolean lockedOn;

    /** Set to 1000 on death and counted down while dead. */
    private int deathTimer;

    /** Delay in ticks between health changes. */
    private int tickCounter;

    /** Speed class picked from the current animation: 5120 or 12800. */
    int currentSpeed;

    /**
     * Per-level tuning, indexed by {@code stats[13]}.
     * <ul>
     *   <li>{@code [0]} maximum of {@code counters[2]}, kept in
     *       {@code counters[10]}.</li>
     *   <li>{@code [1]} number of shooting ticks before a pause, kept in
     *       {@code counters[3]}.</li>
     *   <li>{@code [2]} length of that pause, kept in
     *       {@code counters[4]}.</li>
     * </ul>
     */
    private static int[][] levelStats = {
        {400, 100, 30},
        {400, 100, 30},
        {400, 100, 30}
    };

    /**
     * initFromData must fill stats first, because stopMoving(false) reads levelStats[stats[13]]
     * to load the shooting counters and puts the unit in state 0 before it is spawned.
     */
    public static Unit createInLayer(int posX, int posY, short[] unitStats) {
        Player p = new Player();
        p.initFromData(posX, posY, unitStats);
        p.stopMoving(false);
        Unit.spawnUnit(p, 0);
        return p;
    }

    /**
     * Player-specific per-tick update.
     */
    @Override
    final void update() {
        int scale;
        if (sprite != null) {
            scale = GameCanvas.frameDelta;
            // Speed scaling is skipped only while an expired text panel is shown; the companion
            // always gets the same scale as this unit.
            if (GameCanvas.textPanel == null || !GameCanvas.textPanel.isExpired()) {
                applySpeedScale(scale);
                if (companion != null) {
                    companion.update(scale);
                }
            }
        }

        // counters[10] holds the health maximum and is filled lazily here; tick divides by it when
        // drawing the health bar.
        if (counters[10] <= 0) {
            counters[10] = levelStats[stats[13]][0];
        }

        // Health: in mode it drains by 5 every 10 ticks; otherwise it
        // regenerates by 1 every 10 ticks while grounded and below the maximum.
        if (!GameCanvas.isEscortStage()) {
            if (tickCounter > 0) tickCounter--;
            // Regeneration needs counters[2] > 0, so a unit at zero health never comes back by
            // itself, and it stops at the maximum in counters[10].
            if (tickCounter <= 0 && isGrounded() && counters[2] > 0 && counters[2] < counters[10]) {
                tickCounter = 10;
                counters[2] = counters[2] + 1;
            }
        } else {
            if (tickCounter > 0) tickCounter--;
            if (tickCounter <= 0) {
                tickCounter = 10;
                // The drain does not stop at zero; the check after pickSpeedClass turns health of
                // zero or less into the death state.
                counters[2] = counters[2] - 5;
            }
        }

        // The running animation advances unless it is held with no shooting pause left, and never
        // while grounded in the death state 4.
        if (animation != null && (!animation.hold || counters[4] > 0) && (!isGrounded() || state != 4)) {
            animation.update(GameCanvas.frameDelta);
            stopMoving(false);

            // Keep shooting at the nearest target while a shooting animation plays
            boolean isAttackingAnim = false;
            // Animation ids 6 to 23 are the shooting animations; while one plays, the target is
            // picked again and fired at every tick.
            switch (animId) {
                case 6: case 7: case 8: case 9:
                case 10: case 11: case 12: case 13:
                case 14: case 15: case 16: case 17:
                case 18: case 19: case 20: case 21:
                case 22: case 23:
                    isAttackingAnim = true;
                    break;
            }
            if (isAttackingAnim) {
                target = Unit.findTarget(this);
                shootAtTarget();
            }

            // inShotPause counts counters[4] down as a side effect, so each call in one tick
            // shortens the pause; the hold is released only once it returns false.
            if (!inShotPause() && animation.hold) {
                setDirection(false);
                playAnimation(0, 1);
                animation.hold = false;
            }
            if (isAnimationEnd()) {
                playAnimation(animId, 1);
            }
            if (animation.isFinished()) {
                animation = null;
            }
        } else {
            switch (state) {

                case 0:
                    if (isGrounded() && !inShotPause()) {
                        if (attacking) {
                            // Head for the nearest type-5 waypoint once ready
                            // and no path is queued.
                            if (readyToAttack && pathWalker == null) {
                                attacking = false;
                                route = findWaypoint(5, true);
                                if (route != null) {
                                    int dist = Unit.distance(posX, posY,
                                            route.x, route.y);
                                    // Within 7 units the waypoint counts as reached, and the
                                    // path-finished handling runs at once instead of building a
                                    // path.
                                    if (dist < 7) {
                                        finishPath();
                                        break;
                                    } else {
                                        buildPath(posX, posY,
                                                route.x, route.y);
                                        moveTo(route.x, route.y);
                                        setState(3);
                                    }
                                }
                            }
                        } else {
                            pathFinished = false;
                        }

                        if (pathWalker == null) {
                            // counters[9] == 0 means the unit does not follow the player; it only
                            // checks whether it overlaps the blocked tiles.
                            if (counters[9] == 0) {
                                inView = Unit.overlaps(
                                        bounds, GameCanvas.cameraBounds);
                                if (counters[9] == 0 && !searching && inView) {
                                    updateState();
                                }
                            } else {
                                // Follow GameCanvas.player.
                                {
                                    heroDistance = Unit.distance(
                                            GameCanvas.player.posX,
                                            GameCanvas.player.posY,
                                            posX, posY);
                                    inView = Unit.isWithin(
                                            bounds, GameCanvas.mapBounds);
                                    if (inView) {
                                        if (isAnimationEnd()) {
                                            if (currentSpeed == 5120) {
                                                setAnimation(88);
                                            } else {
                                                setAnimation(0);
                                            }
                                        }
                                        // The unit only walks sideways toward the player when the
                                        // horizontal gap is at least 1024, and it stops when its
                                        // bounds block the player's.
                                        if (!searching && (velX != 0 || velY != 0)
                                                && Math.abs(posX - GameCanvas.player.posX) >= 1024) {
                                            if (Unit.overlaps(
                                                    bounds, GameCanvas.player.bounds)) {
                                                velX = 0;
                                                velY = 0;
                                                if (currentSpeed == 5120) {
                                                    setAnimation(88);
                                                } else {
                                                    setAnimation(0);
                                                }
                                            } else {
                                                if (posX < GameCanvas.player.posX) {
                                                    velX = 1024;
                                                    setDirection(false);
                                                } else {
                                                    velX = -1024;
                                                    setDirection(true);
                                                }
                                                setAnimation(2);
                                            }
                                        } else if (!searching) {
                                            if (currentSpeed == 5120) {
                                                setAnimation(88);
                                            } else {
                                                setAnimation(0);
                                            }
                                            velX = 0;
                                            velY = 0;
                                        }
                                    } else if (heroDistance <= 195) {
                                        pathFinished = false;
                                        moveTo(GameCanvas.player.posX,
                                                GameCanvas.player.posY);
                                        if (animId != 2 && animId != 5
                                                || isAnimationEnd()) {
                                            if (currentSpeed == 5120) {
                                                setAnimation(5);
                                            } else {
                                                setAnimation(2);
                                            }
                                        }
                                        // Copying the player's velocity keeps the unit moving at
                                        // the player's speed; 2048 is used only when the player
                                        // stands still.
                                        if (GameCanvas.player.velX != 0) {
                                            velX = GameCanvas.player.velX;
                                        } else if (posX < GameCanvas.player.posX) {
                                            velX = 2048;
                                        } else {
                                            velX = -2048;
                                        }
                                        if (Math.abs(posY
                                                - GameCanvas.player.posY) < 7680) {
                                            velY = 0;
                                        } else if (posY
                                                < GameCanvas.player.posY) {
                                            velY = 1024;
                                        } else {
                                            velY = -1024;
                                        }
                                    } else {
                                        pathFinished = false;
                                        moveTo(GameCanvas.player.posX,
                                                GameCanvas.player.posY);
                                        if (posX < GameCanvas.player.posX) {
                                            posX = GameCanvas.player.posX - 176 - 15;
                                        } else {
                                            posX = GameCanvas.player.posX + 176 + 15;
                                        }
                                        if (Math.abs(posY
                                                - GameCanvas.player.posY)
                                                >= 7680) {
                                            if (posY < GameCanvas.player.posY) {
                                                posY = GameCanvas.player.posY + 7680;
                                            } else {
                                                posY = GameCanvas.player.posY - 7680;
                                            }
                                        }
                                        velX = 0;
                                        velY = 0;
                                    }
                                    // The move is tried first to read the tile it lands on;
                                    // position and velocity are then restored and the move is made
                                    // again, possibly with zero velocity.
                                    if (velX != 0 || velY != 0) {
                                        // Probe the move first; on some tile states
                                        // re-path toward the player instead of moving.
                                        int savedX = posX;
                                        int savedY = posY;
                                        int savedVelX = velX;
                                        int savedVelY = velY;
                                        move();
                                        probeTiles();
                                        if (tileInfo[8] == 1) {
                                            if (isSlowAnim(animId)) { setAnimation(0); }
                                        } else if ((tileInfo[8] - 6) % 9 == 0
                                                && !isSlowAnim(animId)) {
                                            setAnimation(5);
                                        }
                                        // All six tests are the same condition, because the
                                        // offsets differ by multiples of 9; it holds for 1, 10,
                                        // 19, 28 and so on, and also for -8.
                                        boolean shouldFollow = (tileInfo[8] - 1) % 9 == 0
                                                    || (tileInfo[8] - 10) % 9 == 0
                                                    || (tileInfo[8] - 19) % 9 == 0
                                                    || (tileInfo[8] - 28) % 9 == 0
                                                    || (tileInfo[8] - 37) % 9 == 0
                                                    || (tileInfo[8] - 46) % 9 == 0;
                                        if (shouldFollow) {
                                            savedVelX = 0;
                                            savedVelY = 0;
                                            buildPath(savedX, savedY,
                                                    GameCanvas.player.posX,
                                                    GameCanvas.player.posY);
                                            if (pathWalker != null
                                                    && pathWalker.anchor
                                                       != null) {
                                                moveTo(pathWalker.anchor.x,
                                                        pathWalker.anchor.y);
                                                // State 3 makes the target handling below skip this
                                                // tick and walks the built path instead.
                                                setState(3);
                                            } else {
                                                moveTo(GameCanvas.player.posX,
                                                        GameCanvas.player.posY);
                                            }
                                        }
                                        posX = savedX;
                                        posY = savedY;
                                        velX = savedVelX;
                                        velY = savedVelY;
                                        move();
                                    }
                                }
                            }

                            if (state != 3) {
                                // A target that entered state three or left the blocked-tile area
                                // is dropped and a new one is searched for; if none is found,
                                // searching ends.
                                if (searching && target != null
                                        && (Unit.isStateThree(target)
                                        || !Unit.isWithin(target.bounds,
                                                GameCanvas.cameraBounds))) {
                                    target = Unit.findTarget(this);
                                    if (target == null) {
                                        searching = false;
                                        if (animation != null
                                                && animation.hold) {
                                            setDirection(false);
                                            playAnimation(0, 1);
                                            animation.hold = false;
                                        }
                                    }
                                }
                                if (searching && inView) {
                                    if (target == null) {
                                        target = Unit.findTarget(this);
                                    }
                                    if (target != null) {
                                        // A dead target is replaced with no shot fired this tick;
                                        // a live one resets movement and is faced and fired at.
                                        if (target.health <= 0) {
                                            target = Unit.findTarget(this);
                                        } else {
                                            reset();
                                            shootAtTarget();
                                        }
                                    } else {
                                        searching = false;
                                        if (currentSpeed == 5120) {
                                            playAnimation(88, -1);
                                        } else {
                                            playAnimation(0, -1);
                                        }
                                        if (animation != null
                                                && animation.hold) {
                                            setDirection(false);
                                            playAnimation(0, 1);
                                            animation.hold = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (animId != 2) {
                                setAnimation(2);
                            }
                            if (advancePath(2048)) {
                                finishPath();
                            }
                        }
                    }
                    break;

                case 1:
                    // This runs only on the first tick after entering state 1. counters[8] = 3
                    // makes the shooting check at the end of update wait three ticks.
                    if (prevState != 1) {
                        counters[8] = 3;
                        if (isAnimationEnd()) {
                            if (savedAnimId >= 0) {
                                if (savedAnimId == 86) {
                                    setAnimation(0);
                                }
                                // savedAnimId is read after the call above has run, and
                                // setAnimation stores the outgoing id there unless that id is 86.
                                setAnimation(savedAnimId);
                            }
                            if (!isGrounded()) {
                                setState(0);
                            } else if (counters != null && counters[2] > 0) {
                                if (pathWalker == null
                                        && prevState == 0
                                        && !pathFinished) {
                                    updateState();
                                }
                                // prevState is -1 when there is no earlier state to go back to, so
                                // the unit stays in state 1.
                                if (prevState != -1) {
                                    setState(prevState);
                                }
                            } else {
                                // HP empty on land — enter death state
                                setState(4);
                                setAnimation(26);
                                // Both death paths set deathTimer to 1000 and play animation 26;
                                // case 4 counts it down only while grounded.
                                deathTimer = 1000;
                            }
                        }
                    }
                    break;

                case 2:
                    if (isGrounded() && !inShotPause()) {
                        shootAtTarget();
                        if (isAnimationEnd()) {
                            setState(0);
                        }
                    }
                    break;

                case 3:
                    if (!isGrounded()) {
                        setState(0);
                    } else {
                        if (animId != 2 || isAnimationEnd()) {
                            setAnimation(2);
                        }
                        if (advancePath(2048)) {
                            // stopMoving(true) stops the walk animation before the waypoint's
                            // action animation replaces it.
                            stopMoving(true);
                            if (route != null && route.action > 0) {
                                if (isGrounded()) {
                                    lockedOn = false;
                                }
                                animation = new Animation();
                                animation.load(Animation.resolveId(route.action));
                                animation.play();
                                // A negative next index ends the waypoint chain; otherwise the
                                // next waypoint becomes the route for the following arrival.
                                if (route.next < 0) {
                                    route = null;
                                } else {
                                    route = Waypoint.get(route.next);
                                }
                            }
                            // State 6 subtracts frameDelta from this each tick; for example, with
                            // a frameDelta of 50 the unit waits 100 ticks before going back to
                            // state 0.
                            counters[0] = 5000;
                            setState(6);
                        } else if (pathWalker != null
                                && pathWalker.anchor != null) {
                            moveTo(pathWalker.anchor.x, pathWalker.anchor.y);
                        } else {
                            reset();
                        }
                    }
                    break;

                case 4:
                    if (GameCanvas.isEscortStage()) {
                        GameCanvas.playSound(15);
                    }
                    if (isGrounded()) {
                        deathTimer -= GameCanvas.frameDelta;
                    }
                    break;

                case 6:
                    reset();
                    setAnimation(0);
                    counters[0] -= GameCanvas.frameDelta;
                    if (counters[0] <= 0) {
                        counters[0] = 0;
                        setState(0);
                    }
                    break;

                case 7:
                    // State 7 returns before the idle, death and shooting handling below.
                    return;
            }
        }

        if (state != 4) {
            // Restart the idle animation after 150 idle ticks
            if (animation == null
                    && GameCanvas.cameraTargetPoint == null && isGrounded()) {
                // counters[5] counts idle ticks; at 150 the idle animation is started again, and
                // any other animation clears the count.
                if (animId == 0) {
                    counters[5]++;
                    if (counters[5] >= 150) {
                        setAnimation(0);
                        counters[5] = 0;
                    }
                } else {
                    counters[5] = 0;
                }
            }

            if (isGrounded() || animation != null) {
                // Picks currentSpeed from the animation id, which the
                // code below and inShotPause depend on.
                pickSpeedClass();

                if (counters[2] <= 0 && isGrounded()) {
                    // HP depleted — enter death state
                    deathTimer = 1000;
                    setAnimation(26);
                    setState(4);
                    return;
                }

                boolean skipShoot;
                // Animations 72, 75 and 83 bypass the shot delay and the auto-target check below.
                switch (animId) {
                    case 72:
                    case 75:
                    case 83:
                        skipShoot = true;
                        break;
                    default:
                        skipShoot = false;
                        break;
                }

                if (!skipShoot) {
                    if (counters[8] > 0) {
                        counters[8]--;
                        return;
                    }

                    // State 1, or state 0 with a path still being walked, must not pick up the
                    // player's target.
                    if (state == 1
                            || (state == 0 && pathWalker != null)) {
                        return;
                    }

                    if (state == 0 && animation == null && isGrounded()) {
                        // Within 90 of the player and with elapsed time running, the unit takes
                        // over the player's target.
                        if (GameCanvas.cameraX2 > 0 && inView && heroDistance <= 90) {
                            target = GameCanvas.player.target;
                            updateState();
                            setState(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the current path is finished: plays the route waypoint's
     * action, or else starts searching for a target.
     */
    private void finishPath() {
        // Runs when a path ends: clears the walk flags and either plays the route waypoint's
        // action or starts searching with no target.
        pathFinished = true;
        readyToAttack = false;
        if (isGrounded()) {
            lockedOn = false;
        }
        pathWalker = null;
        if (route != null && route.action > 0) {
            if (isGrounded()) {
                lockedOn = false;
            }
            animation = new Animation();
            animation.load(Animation.resolveId(route.action));
            animation.play();
            if (route.next < 0) {
                route = null;
            } else {
                route = Waypoint.get(route.next);
            }
        } else {
            searching = true;
            target = null;
        }
    }

    private void updateState() {
        // A type-6 waypoint must lie in the box beside the unit and within 11520 (180 * 64); when
        // it is missing, within 4 units or blocked, the unit searches for a target in place.
        route = findWaypoint(6, false);
        if (route == null || Unit.distance(posX, posY, route.x, route.y) <= 4
                || isBlocked(route.x, route.y, 1024)) {
            route = null;
            clearPath();
            searching = true;
            target = null;
            return;
        }
        moveTo(route.x, route.y);
    }

    private boolean isGrounded() {
        return stats[12] == 0;
    }

    /**
     * Clears movement state; with {@code stopAnimation} stops the running animation,
     * otherwise reloads the level's shooting counters and returns to idle.
     */
    private void stopMoving(boolean stopAnimation) {
        // Clears every walk and follow flag and stops the unit before deciding what happens to the
        // animation.
        pathWalker = null;
        pathFinished = false;
        attacking = false;
        readyToAttack = false;
        counters[5] = 0;
        velX = 0;
        velY = 0;
        if (stopAnimation && animation != null) {
            animation.stop();
            animation = null;
            if (isGrounded()) {
                lockedOn = false;
            }
        } else if (!stopAnimation) {
            // Reloads the number of shooting ticks for this level and ends any running pause.
            counters[3] = levelStats[stats[13]][1];
            counters[4] = 0;
            // The global lockedOn flag keeps the unit searching after the reset; every other case
            // drops the target.
            if (isGrounded() && lockedOn) {
                searching = true;
            } else {
                target = null;
                searching = false;
            }
            setState(0);
        }
    }

    /**
     * Player tick override: uses the base tick while playing, otherwise
     * updates the companion and draws the unit and, in mode, its health bar.
     */
    @Override
    public final void tick() {
        // While playing, the base tick is used and nothing below runs.
        if (GameCanvas.isQuickPlay()) {
            super.tick();
            return;
        }
        sprite.setEffect(7);
        if (GameCanvas.currentState == 10 && !isPaused() && sprite != null) {
            int scale = GameCanvas.frameDelta;
            applySpeedScale(scale);
            if (companion != null) {
                companion.update(scale);
            }
            pickTarget();
        }
        if (companion != null && !GameCanvas.isPaused) {
            companion.posX = projectX(posX, true);
            companion.posY = Unit.projectY(
                    bounds[1] - 2560, true);
            companion.draw();
        }
        if (aiController != null) {
            Unit.enqueue(aiController);
        }
        if (GameCanvas.hasBufferedEffect()) {
            sprite.setEffect(1);
        }
        updateScreenPosition();
        layer = 1;
        Unit.paletteLocked = true;
        // The health bar layer is used only for stats[10] in 1..254. The swap below must undo this
        // swap with the same arguments in reverse order.
        boolean hasHealthBar = stats[10] > 0 && stats[10] < 255;
        if (hasHealthBar) {
            sprite.swapPalettes(0, layer,
                    sprite.paletteCount - 1);
            sprite.setAlpha(layer, stats[10]);
        }
        // No shadow is drawn for animations listed in noShadowAnims or for the death animation 26.
        if (Unit.indexOf(animId, Unit.noShadowAnims) == -1 && animId != 26) {
            paintShadow();
        }
        paintLayers();
        if (hasHealthBar) {
            sprite.swapPalettes(0,
                    sprite.paletteCount - 1, layer);
        }
        Unit.paletteLocked = false;
        sprite.setEffect(-1);
        if (GameCanvas.isEscortStage()) {
            Unit.graphics.setColor(0xFFFFFF);
            GameCanvas.fillRectMirrored(Unit.graphics,
                    GameCanvas.toWorldX(posX) - 12,
                    GameCanvas.toWorldY(posY) - 45,
                    24, 4, true);
            Unit.graphics.setColor(0xFF0000);
            GameCanvas.fillRectMirrored(
                    Unit.graphics,
                    GameCanvas.toWorldX(posX) - 12 + 1,
                    GameCanvas.toWorldY(posY) - 45
                            + 1,
                    22 * counters[2]
                            / counters[10],
                    2, true);
        }
    }

    /**
     * Scans the waypoint table for entries with {@code type} and returns
     * the one closest to this unit.
     *
     * <p>When {@code ignoreDistance} is false a waypoint must pass
     * {@link #isBeside} and the result must lie within
     * {@code 180*64} of this unit.
     *
     * @param type            waypoint type to match.
     * @param ignoreDistance  false = apply distance and position checks.
     * @return the best matching waypoint, or {@code null} if none qualifies.
     */
    private Waypoint findWaypoint(int type, boolean ignoreDistance) {
        int bestIdx  = -1;
        int bestDist = -1;
        Waypoint playerAt = new Waypoint(posX, posY);

        // The scan stops at the first null entry, so waypoints after a gap are never seen.
        for (int i = 0; i < Waypoint.nodes.length && Waypoint.nodes[i] != null; i++) {
            if (Waypoint.nodes[i].type != type) continue;
            if (!ignoreDistance && !isBeside(Waypoint.nodes[i].x, Waypoint.nodes[i].y)) continue;

            int dist = Unit.distanceBetween(Waypoint.nodes[i], playerAt);
            // The first match seeds the best distance; only a strictly closer one replaces it, so
            // ties keep the earlier index.
            if (bestDist == -1) { bestDist = dist; bestIdx = i; }
            if (bestDist > dist) { bestDist = dist; bestIdx = i; }
        }

        // 180 * 64 = 11520. With ignoreDistance the nearest match is returned however far away it
        // is.
        if (bestIdx != -1 && (ignoreDistance || bestDist <= 180 * 64)) {
            return Waypoint.nodes[bestIdx];
        }
        return null;
    }

    /**
     * @return {@code true} if this unit lies in the {@code 180*64}-wide box
     *         beside {@code (x, y)}: on its left when flipped, else on its right.
     */
    public final boolean isBeside(int x, int y) {
        if (isFlipped()) {
            // The box is 11520 wide and 23040 tall, centered vertically on y.
            return Unit.contains(posX, posY,
                    x - 180 * 64, y - 180 * 64,
                    x,            y + 180 * 64);
        } else if (!isFlipped()) {
            return Unit.contains(posX, posY,
                    x,            y - 180 * 64,
                    x + 180 * 64, y + 180 * 64);
        } else {
            return false;
        }
    }

    /**
     * Animation ids that belong to the 5120 speed class.
     */
    private static boolean isSlowAnim(int animType) {
        switch (animType) {
            case 3: case 5: case 15:
            case 88: case 89: case 90: case 91:
            case 92: case 93: case 94: case 95: case 96: case 97:
            case 101: case 148: case 156:
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks the speed class from the current animation.
     */
    private void pickSpeedClass() {
        // Animations listed in isSlowAnim select the 5120 speed class, and all others select 12800.
        if (isSlowAnim(animId)) {
            currentSpeed = 5120;
        } else {
            currentSpeed = 12800;
        }
    }

    private void setState(int next) {
        prevState = state;
        state     = next;
    }

    /**
     * Decrements {@code counters[4]} (shooting pause); plays animation 101
     * if {@code currentSpeed == 64 * 10 * 8} (speed=5120), else 56.
     * Returns to idle once the counter expires.
     *
     * @return {@code true} if the pause is still running.
     */
    private boolean inShotPause() {
        if (counters[4] <= 0) return false;

        counters[4]--;

        if (animId != 56 && animId != 101) {
            // 64 * 10 * 8 is 5120, the speed class from pickSpeedClass.
            if (currentSpeed == 64 * 10 * 8) {
                setAnimation(101);
            } else {
                setAnimation(56);
            }
        }

        if (counters[4] == 0) {
            setState(0);
        } else if (isAnimationEnd()) {
            playAnimation(animId, 1);
        }

        return true;
    }

    /**
     * Faces the current {@link #target}, fires when possible and counts
     * down to the next shooting pause.
     */
    private void shootAtTarget() {
        setVelocity(1);
        if (target == null) {
            switch (animId) {
                case 7: case 16:
                    if (!isFlipped()) {}
                    break;
                case 14: case 23:
                    if (!isFlipped()) {}
                    break;
                default:
                    if (!isFlipped()) {}
                    break;
            }
        } else {
            moveTo(target.posX, target.posY);
            int angle = GameCanvas.angleOf(
                    target.posX - posX, target.posY - posY);
            pickSpeedClass();
            if (currentSpeed == 64 * 10 * 8) {
                setAnimation(Directions.slowAnims
                        [(angle + (Directions.angleStep >> 1)) / Directions.angleStep % Directions.fastAnims.length]);
            } else {
                setAnimation(Directions.fastAnims
                        [(angle + (Directions.angleStep >> 1)) / Directions.angleStep % Directions.fastAnims.length]);
            }
        }

        // A shot is fired only when canShoot(0) allows it; the bullet starts at the first
        // offset pair.
        if (canShoot(0)) {
            int bulletX = posX + Unit.offsets[0];
            Unit linkedTarget = null;
            // A target with FLAG_UNLINKED is not linked to the projectile, which is fired with no
            // target.
            if (target != null && !target.hasFlag(FLAG_UNLINKED)) {
                linkedTarget = target;
            }
            fireProjectile(linkedTarget, bulletX, posY,
                    -Unit.offsets[1], 1);
            spawnEffect();
        }

        // During a pause the shot count does not move. When counters[3] reaches zero, the current
        // animation is held and the pause starts; with the shown levelStats that means 100
        // shooting ticks, then a 30-tick pause.
        if (counters[4] <= 0) {
            counters[3]--;
            if (counters[3] <= 0) {
                savedAnimId = animId;
                if (animation != null) {
                    animation.hold = true;
                }
                counters[3] = levelStats[stats[13]][1];
                counters[4] = levelStats[stats[13]][2];
            }
        }
    }

    /**
     * Saves the outgoing animation ID into {@code savedAnimId} (so it can be
     * replayed later) before switching. Seq 86 never records.
     *
     * @param animId new animation sequence ID.
     */
    final void setAnimation(int animId) {
        // The outgoing id is kept in savedAnimId so case 1 can replay it; an outgoing 86 leaves
        // savedAnimId unchanged.
        switch (this.animId) {
            case 86:
                break;
            default:
                savedAnimId = this.animId;
                break;
        }
        playAnimation(animId, 1);
    }
}
