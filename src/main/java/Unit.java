import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The entity table: every unit of the level, of the screen layout and of the effects lives in
 * {@link #entities}, tagged by {@link #layer}. A unit is made from one script record (see
 * {@link #create(short, int, short[])}), which it keeps as {@link #params}; the hero (Actor), the
 * escort companion (Player) and the zones (ZoneEntity) extend it.
 *
 * <p>Positions are world units of 1/256 pixel for level units and screen pixels shifted by 8 for
 * layout units, so {@code posX >> 8} is a pixel either way.
 */
class Unit {

    // ── Flags (see setFlags/hasFlag) ─────────────────────────────────────────────────────────
    /**
     * Live: drawn every frame over the cached picture (draw(true), and the units the loading
     * screen paints each frame); a unit without it is drawn into the cache (draw(false)).
     */
    static final int FLAG_LIVE = 64;
    /** Left out of the busy-screen test (isIgnored). */
    static final int FLAG_IGNORED = 32;
    /** The active zone (ZoneEntity with params[12] == 0). */
    static final int FLAG_ZONE = 128;
    /** An enemy: the companion shoots at it (record flag, see findTarget). */
    static final int FLAG_ENEMY = 256;
    /** Shot at without being linked to the projectile (Player.shootAtTarget). */
    static final int FLAG_UNLINKED = 16384;
    /** Hidden: deactivated, or a removed menu slot and its label (removeMenuItemAndLinks). */
    static final int FLAG_HIDDEN = 131072;

    /** Layers: the level, the screen layout, the spawned effects and the HUD. */
    static final int LAYER_LEVEL = 0;
    static final int LAYER_SCREEN = 1;
    static final int LAYER_EFFECTS = 2;
    static final int LAYER_HUD = 3;

    /** The record opcode that makes the escort companion (Player), see create. */
    static final int OP_COMPANION = 129;

    // ── The table ────────────────────────────────────────────────────────────────────────────
    /** Every unit, in drawing order once sortByDepth has run; the first count are used. */
    static Unit[] entities = new Unit[256];
    static int count;
    /** The HUD rows (records of type 3): [2] x, [3] y, [4] width, [5] height, [6] frame. */
    static short[][] rects = new short[64][];

    /** The hero, made by Actor.create for opcodes 6 and 28. */
    static Actor player;
    /** The zone whose params[12] is 0. */
    static ZoneEntity activeZone;
    /** The last screen unit (opcode 17) spawned in the level; restore() puts it back. */
    static Unit current;
    /** In a level the unit the hero stands at (trackFocus); on a screen the selected item. */
    static Unit focused;
    /** The unit touching the hero; it gets signal(64) when the hero leaves it. */
    static Unit focusTarget;
    /** The hero's locked-on target while it is alive. */
    static Unit lockedTarget;
    /** The sprite the zoom view centres on (applyBoost). */
    static Sprite cameraTarget;
    /** Index in entities of the unit the zoom view follows, -1 for none. */
    static int boostTarget = -1;
    /** The unit whose speech bubble is open (GameCanvas shows the dialog HUD, screen 5). */
    static Unit pendingDialog;
    /** Units waiting in the queue that drawLayer paints after the level (enqueue). */
    static Unit[] queue = new Unit[32];
    static int queueCount;

    /** The graphics the units draw on, taken from GameCanvas.graphics by prepareLayers. */
    static Graphics graphics;
    /** Muzzle offsets of the last canShoot: [0] x from posX, [1] height above the feet. */
    static int[] offsets = new int[2];
    /** Animation ids that draw no shadow under a Player (airborne and lying ones). */
    static int[] noShadowAnims = {};
    /** Level bounds in world units [left, top, right, bottom], taken from the active zone. */
    static int[] worldBounds = {0, 0, 204800, 122880};

    static int cameraX;
    static int cameraY;
    static boolean cameraFollow = true;
    /** Ticks until onCountdownEnd; set by a unit's signal(32) from its params[17]. */
    static int countdown;
    /** Number of level units that can be shot at (findTarget), counted by update(0). */
    static int activeCount;
    static boolean frozen;
    static boolean directMode;
    static boolean fullRedraw;
    static boolean locked;
    /** Set while a unit draws with its palettes swapped (Player.tick). */
    static boolean paletteLocked;
    static boolean suspended;
    static boolean messagePending;
    static boolean inputLocked;
    static boolean dialogOpen;
    static boolean phaseDone;
    static int phaseTimer;
    static int bossPhase;
    static int fadeLevel = 15;
    static int renderMode;
    static Image bannerImage;
    static Image overlayImage;
    static Vector tempList;
    static Hashtable tempTable;
    /** The two sheets that setSprite picks for the spawned effects: [0] enemies, [1] escort. */
    static Font[] slotSprites = new Font[2];

    // ── One unit ─────────────────────────────────────────────────────────────────────────────
    /** The record the unit was made from; [0] is the opcode (see create). */
    short[] params;
    /** The record opcode (params[0]), or the kind given to spawn. */
    int kind;
    /**
     * The list the unit was made for (LAYER_LEVEL, LAYER_SCREEN, LAYER_EFFECTS, LAYER_HUD, or the
     * layer given to spawn). GameCanvas reads it as {@code layer == 1} for the screen layout;
     * Player reuses layer as the palette layer of its health bar, so the lists go by list.
     */
    int layer;
    /** The list the table keeps the unit in; layer starts equal to it. */
    int list;
    int state;
    int prevState = -1;
    int posX;
    int posY;
    int velX;
    int velY;
    int depth;
    int spriteId;
    int flags;
    int renderFlags;
    int action;
    int height;
    int health = 1;
    int savedAnimId = -1;
    int scale = 65536;
    /** The unit's sheet, GameCanvas.images[params[4]]. */
    Font sprite;
    int animId = -1;
    int frame;
    /** Loops left for the animation, -1 for ever. */
    int loops = -1;
    boolean flipped;
    /** Set on a played-out effect; step() takes it out of the table. */
    boolean removed;
    /** Where the unit is drawn, in screen pixels (updateScreenPosition). */
    int drawX;
    int drawY;
    /** Left, top, right, bottom in the unit's units (updateBounds). */
    int[] bounds = new int[4];
    int[] stats = new int[64];
    int[] vars = new int[48];
    int[] counters = new int[16];
    /** The four corners x, y of a kind-95 block, world units (the collision outline). */
    int[] shapePoints = new int[8];
    int[] tileInfo = new int[9];
    Unit target;
    Unit partner;
    Unit aiController;
    Waypoint route;
    /** The path walker that buildPath made (its anchor is the next node); null when none. */
    Waypoint pathWalker;
    /** The nodes of the path, the goal last. */
    Waypoint[] path;
    int pathIndex;
    Sprite companion;
    Animation animation;
    /** The zone's own script task (params[19]). */
    Animation script;
    /** The speech bubble, a TextPanel with this unit as owner. */
    TextPanel bubble;
    boolean talkable;
    boolean talking;
    boolean highlighted;
    String hint;

    /** A unit with empty state; create and spawn fill it. */
    Unit() {
    }

    // ── Making units ─────────────────────────────────────────────────────────────────────────

    /**
     * Makes the unit for one script record and adds it to the table. {@code type} is the list
     * that GameCanvas.loadScript fills: 0 the level, 1 a screen layout.
     *
     * <p>The record (N shorts) becomes params. The indexes read:
     * [0] opcode = kind; [1] spriteId; [2] x and [3] y in pixels; [4] sheet in GameCanvas.images
     * (-1 none); [5] label palette; [6] frame (-1 to play the animation [7]); [7] animation;
     * [8] flags (see setFlags); [9] depth; [11] text id of a label (kind 1); [12] menu slot of a
     * kind-43 unit, zone number of a ZoneEntity; [14] &gt; 0 on a kind-1 slot that takes a menu
     * item; [15] first and [16] last text line a unit says when talked to (-1 or missing: not
     * talkable); [17] ticks of the countdown it starts when the hero reaches it; [19] script of a
     * zone. Kinds 11 and 95 keep a four-corner shape in [7]..[14] (95 also in shapePoints, in
     * world units); kind 94 is a box given by its bounds.
     *
     * <p>Opcode 129 (OP_COMPANION) makes the escort companion through Player.createInLayer; its
     * record is the Player's stats: [10] health-bar palette layer (1..254), [11] starting health,
     * [12] 0 on the ground, [13] row of Player's tuning table, [14] 1 when it follows the hero
     * (Player's counters[9]; 0 holds its place and makes for its cover points).
     */
    static Unit create(short op, int type, short[] args) {
        if (op == OP_COMPANION) {
            Unit p = Player.createInLayer(get(args, 2) << 8, get(args, 3) << 8, args);
            p.layer = type;
            p.list = type;
            // the camera keeps the companion in view (GameCanvas.updateCamera)
            Actor.companion = p;
            return p;
        }
        Unit u = new Unit();
        u.initRecord(op, type, args);
        add(u);
        return u;
    }

    /** Reads params[i], or -1 past the end of a short record. */
    static int get(short[] args, int i) {
        return args != null && i < args.length ? args[i] : -1;
    }

    /** Fills the unit from a record, as create describes. */
    final void initRecord(int op, int type, short[] args) {
        params = args;
        kind = op;
        layer = type;
        list = type;
        spriteId = get(args, 1);
        posX = get(args, 2) << 8;
        posY = get(args, 3) << 8;
        int sheet = get(args, 4);
        if (sheet >= 0 && GameCanvas.images != null && sheet < GameCanvas.images.length) {
            sprite = GameCanvas.images[sheet];
        }
        animId = get(args, 7);
        flags = Math.max(get(args, 8), 0);
        depth = get(args, 9);
        talkable = get(args, 15) >= 0;
        if (op == 95) {
            // a kind-95 block keeps its four corners (pixels) in [7]..[14], like kind 11
            for (int i = 0; i < 8; i++) {
                shapePoints[i] = get(args, 7 + i) << 8;
            }
        }
        state = 0;
        updateBounds(0);
    }

    /**
     * Makes a unit while a level runs: at (x, y) in world units, with sheet GameCanvas.images[sheet]
     * (-1 none), a fixed frame (-1 to animate), animation anim (also its kind), in the given layer
     * and depth.
     */
    static Unit spawn(int x, int y, int sheet, int frame, int anim, int layer, int depth) {
        Unit u = new Unit();
        u.params = new short[] {(short) anim, -1, (short) (x >> 8), (short) (y >> 8), (short) sheet,
                0, (short) frame, (short) anim, FLAG_LIVE, (short) depth};
        u.kind = anim;
        u.layer = layer;
        u.list = layer;
        u.posX = x;
        u.posY = y;
        if (sheet >= 0 && GameCanvas.images != null && sheet < GameCanvas.images.length) {
            u.sprite = GameCanvas.images[sheet];
        }
        u.frame = frame < 0 ? 0 : frame;
        u.animId = frame < 0 ? anim : -1;
        u.flags = FLAG_LIVE;
        u.depth = depth;
        add(u);
        return u;
    }

    /**
     * Makes an effect unit of the given kind from a record (GameCanvas.initEffects); kind 17 is
     * the level's screen unit and becomes current. The sheet comes from setSprite's slot [13]
     * when the record names none.
     */
    static void spawn(int kind, short[] args) {
        Unit u = new Unit();
        u.initRecord(kind, LAYER_EFFECTS, args);
        int slot = get(args, 13);
        if (u.sprite == null && slot >= 0 && slot < slotSprites.length) {
            u.sprite = slotSprites[slot];
        }
        add(u);
        if (kind == 17) {
            current = u;
        }
    }

    /** Adds a unit made elsewhere (Player.createInLayer) to the given layer. */
    static void spawnUnit(Unit u, int layer) {
        u.layer = layer;
        u.list = layer;
        add(u);
    }

    /** Appends to the table, which grows when full. */
    static void add(Unit u) {
        if (count == entities.length) {
            Unit[] grown = new Unit[count * 2];
            System.arraycopy(entities, 0, grown, 0, count);
            entities = grown;
        }
        entities[count++] = u;
    }

    /** Takes the unit out of the table and drops every static reference to it. */
    final void destroy() {
        for (int i = 0; i < count; i++) {
            if (entities[i] == this) {
                System.arraycopy(entities, i + 1, entities, i, count - i - 1);
                entities[--count] = null;
                break;
            }
        }
        if (focused == this) focused = null;
        if (focusTarget == this) focusTarget = null;
        if (lockedTarget == this) lockedTarget = null;
        if (current == this) current = null;
        if (bubble != null) {
            bubble.clear();
            bubble = null;
        }
    }

    /** Stops drawing the unit; it stays in the table. */
    final void deactivate() {
        flags |= FLAG_HIDDEN;
    }

    /** Fills the unit as the companion record says (see create); the record becomes stats. */
    final void initFromData(int x, int y, short[] unitStats) {
        params = unitStats;
        kind = get(unitStats, 0);
        posX = x;
        posY = y;
        for (int i = 0; i < stats.length && i < unitStats.length; i++) {
            stats[i] = unitStats[i];
        }
        counters[2] = Math.max(get(unitStats, 11), 1);
        counters[9] = Math.max(get(unitStats, 14), 0);
        health = counters[2];
        int sheet = get(unitStats, 4);
        if (sheet >= 0 && GameCanvas.images != null && sheet < GameCanvas.images.length) {
            sprite = GameCanvas.images[sheet];
        }
        flags = FLAG_LIVE;
        updateBounds(0);
    }

    /** After a script: the sheets of units whose record gave none fall back to setSprite's. */
    static void finishLoading() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.sprite == null && u.list == LAYER_EFFECTS && slotSprites[0] != null) {
                u.sprite = slotSprites[0];
            }
        }
    }

    /**
     * After a script of the given type: a screen layout picks its focus; a level takes the world
     * bounds of its first zone (or of its base tile layer) and is sorted by depth.
     */
    static void onLoaded(int type) {
        if (type == LAYER_SCREEN) {
            pickMenuFocus();
        } else if (type == LAYER_LEVEL) {
            if (activeZone != null) {
                activeZone.updateBounds(0);
                for (int i = 0; i < 4; i++) {
                    worldBounds[i] = activeZone.bounds[i];
                }
            } else if (Sprite.layerInfo != null && Sprite.layerInfo[0] != null) {
                // no zone: the base tile layer's size in pixels ([5], [6])
                worldBounds[0] = 0;
                worldBounds[1] = 0;
                worldBounds[2] = Sprite.layerInfo[0][5] << 8;
                worldBounds[3] = Sprite.layerInfo[0][6] << 8;
            }
            sortByDepth();
        }
    }

    /** First update of a level unit: starts its animation from the beginning. */
    void init() {
        frame = 0;
        if (animId >= 0) {
            playAnimation(animId, -1);
        }
        updateBounds(0);
    }

    /** Puts the unit back to where its record placed it (the level restore). */
    final void restore() {
        if (params != null) {
            posX = get(params, 2) << 8;
            posY = get(params, 3) << 8;
        }
        velX = 0;
        velY = 0;
        prevState = state;
        state = 0;
        flags &= ~FLAG_HIDDEN;
    }

    // ── Clearing ────────────────────────────────────────────────────────────────────────────

    /** Empties the whole table (level end, level restart) and forgets every focus, zone and queue. */
    static void clearAll() {
        for (int i = 0; i < count; i++) {
            if (entities[i].bubble != null) {
                entities[i].bubble.clear();
            }
            entities[i] = null;
        }
        count = 0;
        queueCount = 0;
        focused = focusTarget = lockedTarget = current = null;
        activeZone = null;
        player = null;
        cameraTarget = null;
        boostTarget = -1;
        countdown = 0;
        activeCount = 0;
        pendingDialog = null;
    }

    /**
     * Removes the units of one list, keeping the order of the others: 1 drops the screen layout
     * (a new screen, and the loading screen when the level starts).
     */
    static void clear(int layer) {
        int n = 0;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list != layer) {
                entities[n++] = u;
            } else if (focused == u) {
                focused = null;
            }
        }
        for (int i = n; i < count; i++) {
            entities[i] = null;
        }
        count = n;
    }

    /** Level start: no talk, no focus, no countdown. */
    static void resetState() {
        focused = focusTarget = lockedTarget = null;
        countdown = 0;
        queueCount = 0;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            u.talking = false;
            u.highlighted = false;
            if (u.bubble != null) {
                u.bubble.clear();
                u.bubble = null;
            }
        }
    }

    // ── Each tick ───────────────────────────────────────────────────────────────────────────

    /** Before a level pass: the queue of the last frame is emptied. */
    static void prepareUpdate() {
        queueCount = 0;
    }

    /** Runs update() on every unit of one list; a screen (list 1) also follows the selection. */
    static void update(int layer) {
        step(layer);
        if (layer == LAYER_SCREEN) {
            pickMenuFocus();
        }
    }

    /**
     * Runs update() on every unit of one list, counts the level's live enemies and then drops
     * the effects that have played out.
     */
    static void step(int layer) {
        if (frozen) {
            return;
        }
        int alive = 0;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == layer) {
                u.update();
                if (layer == LAYER_LEVEL && u.isTargetable()) {
                    alive++;
                }
            }
        }
        if (layer == LAYER_LEVEL) {
            activeCount = alive;
        }
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (!entities[i].removed) {
                entities[n++] = entities[i];
            }
        }
        for (int i = n; i < count; i++) {
            entities[i] = null;
        }
        count = n;
    }

    /** Runs update() on every unit of every layer. */
    static void updateAll() {
        if (frozen) {
            return;
        }
        for (int i = 0; i < count; i++) {
            entities[i].update();
        }
    }

    /** Steps the spawned effect units. */
    static void updateEffects() {
        step(LAYER_EFFECTS);
    }

    /** Steps the HUD units. */
    static void updateHud() {
        step(LAYER_HUD);
    }

    /** Steps the screen layout drawn over the level (the hero's focus stays as trackFocus set it). */
    static void updateUi() {
        step(LAYER_SCREEN);
    }

    /** The scrolling-level background units (layer 20, the backdrop pairs) are advanced. */
    static void updateBackground() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list != LAYER_LEVEL && u.list != LAYER_SCREEN && u.list != LAYER_EFFECTS
                    && u.list != LAYER_HUD) {
                u.advanceAnimation();
            }
        }
    }

    /**
     * After the level pass: the zone the hero has walked into becomes the active zone (flag 128,
     * taken from the zone before) and gives the camera its bounds; the script the zone started
     * when the level loaded (script, params[19]) becomes the canvas's running task, if none runs.
     */
    static void runTriggers() {
        if (player == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u instanceof ZoneEntity && u != activeZone
                    && contains(player.posX, player.posY, u.bounds[0], u.bounds[1], u.bounds[2], u.bounds[3])) {
                if (activeZone != null) {
                    activeZone.flags &= ~FLAG_ZONE;
                }
                activeZone = (ZoneEntity) u;
                activeZone.setFlags(FLAG_ZONE);
                if (u.script != null && GameCanvas.sceneTask == null) {
                    GameCanvas.sceneTask = u.script;
                    u.script = null;
                }
                for (int k = 0; k < 4; k++) {
                    worldBounds[k] = u.bounds[k];
                }
                return;
            }
        }
    }

    /** The zoom view follows the unit at boostTarget. */
    static void applyBoost() {
        if (boostTarget < count) {
            Unit u = entities[boostTarget];
            if (u.companion == null && u.sprite != null) {
                u.companion = new Sprite(u.sprite, 0, 0);
            }
            if (u.companion != null) {
                u.companion.posX = u.projectX(u.posX, true);
                u.companion.posY = projectY(u.posY, true);
            }
            cameraTarget = u.companion;
        }
    }

    /** When the countdown runs out, the focus the countdown was for is released. */
    static void onCountdownEnd() {
        if (focusTarget != null) {
            focusTarget.signal(64);
        }
        focusTarget = null;
        focused = null;
    }

    /** Per-tick behaviour of a plain unit: animation, motion, talk; dead, it stops drawing. */
    void update() {
        advanceAnimation();
        if (velX != 0 || velY != 0) {
            move();
        }
        updateBounds(0);
        updateTalk();
        if (!isAlive()) {
            deactivate();
        }
    }

    /** The unit's per-frame draw hook; Player overrides it. */
    public void tick() {
        draw();
    }

    /**
     * Starts the bubble once the hero talked to the unit (GameCanvas sets talking), and ends the
     * talk once the bubble has closed: it shows the lines params[15]..params[16].
     */
    final void updateTalk() {
        if (talking && bubble == null && params != null) {
            bubble = new TextPanel();
            int first = get(params, 15);
            int last = Math.max(get(params, 16), first);
            bubble.start(this, GameCanvas.images[1], first, last, 0, 0);
            pendingDialog = this;
        }
        if (bubble != null) {
            bubble.update();
            if (!bubble.ready) {
                talking = false;
                if (pendingDialog == this) {
                    pendingDialog = null;
                }
            }
        }
    }

    // ── Drawing ─────────────────────────────────────────────────────────────────────────────

    /**
     * Keeps the canvas's render mode: 1 from leaving the title and while the loading screen is
     * captured, 2 once it is left. No drawing here depends on it.
     */
    static void setRenderMode(int mode) {
        renderMode = mode;
    }

    /**
     * Sorts the table by depth, deeper first, keeping the order of equal depths (so a slot and
     * its label stay next to each other).
     */
    static void sortByDepth() {
        for (int i = 1; i < count; i++) {
            Unit u = entities[i];
            int j = i - 1;
            while (j >= 0 && entities[j].depth < u.depth) {
                entities[j + 1] = entities[j];
                j--;
            }
            entities[j + 1] = u;
        }
    }

    /**
     * Draws the screen layout: with {@code dynamic} false the units that go into the cached
     * picture, with true the live ones (flag 64) drawn over it every frame. Hidden units are
     * skipped.
     */
    static void draw(boolean dynamic) {
        graphics = GameCanvas.graphics;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_SCREEN && u.isDrawn() && u.hasFlag(FLAG_LIVE) == dynamic) {
                u.draw();
            }
        }
    }

    /** Draws every unit of one layer. */
    static void render(int layer) {
        graphics = GameCanvas.graphics;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == layer && u.isDrawn()) {
                u.draw();
            }
        }
    }

    /**
     * Before the level is drawn: units draw on the current GameCanvas graphics, and on a stage
     * with tile layers the composed layers (Sprite.layerImages[0][0], in the device frame like
     * the back buffer) go down first as the background.
     */
    static void prepareLayers() {
        graphics = GameCanvas.graphics;
        if (graphics != null && Sprite.layerImages != null && Sprite.layerImages[0] != null
                && Sprite.layerImages[0][0] != null) {
            graphics.drawImage(Sprite.layerImages[0][0], 0, 0, 0);
        }
    }

    /** Draws the level units of the layer except the overlays (renderFlags 128), then the queue. */
    static void drawLayer(int layer) {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == layer && u.isDrawn() && (u.renderFlags & 128) == 0) {
                u.tick();
            }
        }
        for (int i = 0; i < queueCount; i++) {
            queue[i].draw();
        }
        queueCount = 0;
    }

    /** Draws the overlay units (renderFlags 128) over the level. */
    static void drawOverlay(Graphics g) {
        graphics = g;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if ((u.renderFlags & 128) != 0 && u.isDrawn()) {
                u.draw();
            }
        }
    }

    /** After the level: the speech bubbles go on top of every unit. */
    static void finishLayers() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.bubble != null) {
                u.bubble.render();
            }
        }
    }

    /** Draws the spawned effect units. */
    static void drawEffects(Graphics g) {
        graphics = g;
        render(LAYER_EFFECTS);
    }

    /** Draws the HUD units. */
    static void drawHud() {
        render(LAYER_HUD);
    }

    /** Draws the screen layout over the level. */
    static void drawUi() {
        render(LAYER_SCREEN);
    }

    /** Queues a unit to be drawn after the level units (Player's aiController). */
    static void enqueue(Unit u) {
        if (queueCount == queue.length) {
            Unit[] grown = new Unit[queueCount * 2];
            System.arraycopy(queue, 0, grown, 0, queueCount);
            queue = grown;
        }
        queue[queueCount++] = u;
    }

    final boolean isDrawn() {
        return (flags & FLAG_HIDDEN) == 0;
    }

    /**
     * Draws the unit at its place: level units relative to the camera, layout units at their
     * pixel place. A kind-1 unit is a label and draws its text.
     */
    void draw() {
        Graphics g = GameCanvas.graphics != null ? GameCanvas.graphics : graphics;
        if (g == null) {
            return;
        }
        if (kind == 1 && list == LAYER_SCREEN) {
            drawLabel(g, get(params, 5) < 0 ? 0 : get(params, 5), null);
            return;
        }
        if (sprite == null) {
            return;
        }
        updateScreenPosition();
        int flip = flipped ? 1 : 0;
        if (animId >= 0) {
            sprite.drawAnimFrame(g, animId, frame, drawX, drawY, flip, 0, 0);
        } else {
            sprite.drawFrame(g, Math.max(get(params, 6), 0), drawX, drawY, flip, 0, 0);
        }
    }

    /**
     * Draws a label: its picture (frame params[6]) and, for a kind-1 unit, the text params[11]
     * or {@code text} when given, in the given palette of font GameCanvas.images[1], centred.
     */
    final void drawLabel(Graphics g, int palette, String text) {
        int x = posX >> 8;
        int y = posY >> 8;
        if (sprite != null && get(params, 6) >= 0) {
            sprite.drawFrame(g, get(params, 6), x, y, 0, 0, 0);
        }
        if (text == null && kind == 1 && labelId() >= 0) {
            text = GameCanvas.getLine(labelId());
        }
        if (text != null) {
            Font font = GameCanvas.images[1];
            font.setCurrentPalette(highlighted || this == focused ? palette + 1 : palette);
            font.drawString(g, text, x, y, 17);
            font.restorePalette();
        }
    }

    /**
     * The text id a label shows: params[11], which assignSlots fills with the menu's first items.
     * On the second half of the stage page (bit 7 of the last byte of GameCanvas.stagePage, which
     * the page turn sets) a slot label ([14] > 0) shows the item GameCanvas.scrollOffset further
     * on, and nothing (-1) past the last item, an empty entry (0) as TouchInput reads it.
     */
    final int labelId() {
        byte[] page = GameCanvas.stagePage;
        if (get(params, 14) > 0 && page != null && (page[page.length - 1] & 128) != 0) {
            int item = get(params, 14) - 1 + GameCanvas.scrollOffset;
            return item < GameCanvas.menuItems.length && GameCanvas.menuItems[item] != 0
                    ? GameCanvas.menuItems[item] & 0xFFFFFFF : -1;
        }
        return get(params, 11);
    }

    /** Sets the sheet the spawned effects of a slot use (0 enemies, 1 escort). */
    static void setSprite(Font sheet, int slot) {
        slotSprites[slot] = sheet;
    }

    /** Spawned effects: each takes the sheet of its slot and becomes drawn. */
    static void prepare() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_EFFECTS) {
                int slot = get(u.params, 13);
                if (slot >= 0 && slot < slotSprites.length && slotSprites[slot] != null) {
                    u.sprite = slotSprites[slot];
                }
                u.init();
            }
        }
    }

    /** Puts the spawned effects back in state 0 at their record place. */
    static void resetSlots() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_EFFECTS) {
                u.restore();
            }
        }
    }

    /** Boss levels: the phase the level starts in. */
    static void setBossPhase(int phase) {
        bossPhase = phase;
    }

    /** Boss levels: every enemy of the level goes to the state of the current phase. */
    static void initPhase() {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_LEVEL && u.hasFlag(FLAG_ENEMY)) {
                u.prevState = u.state;
                u.state = bossPhase;
            }
        }
    }

    /** After a menu slot was hidden: the visible slots close up, one slot pitch each. */
    static void relayout() {
        int pitch = 0;
        int shift = 0;
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list != LAYER_SCREEN || u.kind != 43) {
                continue;
            }
            int y = get(u.params, 3) << 8;
            if (lastY != Integer.MIN_VALUE && pitch == 0) {
                pitch = y - lastY;
            }
            lastY = y;
            if ((u.flags & FLAG_HIDDEN) != 0) {
                shift += pitch;
            }
            u.posY = y - shift;
            if (i + 1 < count && entities[i + 1].kind == 1) {
                entities[i + 1].posY = (get(entities[i + 1].params, 3) << 8) - shift;
            }
        }
    }

    /** The screen's focus is the label that holds the selected menu item (assignSlots). */
    static void pickMenuFocus() {
        if (GameCanvas.selectedIndex < 0 || GameCanvas.selectedIndex >= GameCanvas.menuItems.length) {
            return;
        }
        short item = (short) GameCanvas.menuItems[GameCanvas.selectedIndex];
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_SCREEN && u.kind == 1 && get(u.params, 14) > 0
                    && u.labelId() == item) {
                focused = u;
                return;
            }
        }
    }

    // ── Camera and focus ────────────────────────────────────────────────────────────────────

    /** Screen x of a world x (world) or of a pixel x (not world). */
    final int projectX(int x, boolean world) {
        return world ? GameCanvas.deltaX(x) : x - GameCanvas.roundFixed(GameCanvas.cameraX);
    }

    /** Screen y of a world y (world) or of a pixel y (not world). */
    static int projectY(int y, boolean world) {
        return world ? GameCanvas.deltaY(y) : y - GameCanvas.roundFixed(GameCanvas.cameraY);
    }

    /**
     * Picks the focus near the hero: the interactive level unit whose bounds touch the hero's
     * becomes focusTarget and focused (it gets signal(32)); the hero's live target is locked.
     */
    static void trackFocus() {
        if (player == null) {
            return;
        }
        if (focusTarget == null) {
            for (int i = 0; i < count; i++) {
                Unit u = entities[i];
                if (u.list == LAYER_LEVEL && u != player && u.sprite != null && u.isInteractive()
                        && overlaps(player.bounds, u.bounds)) {
                    focusTarget = u;
                    u.signal(32);
                    break;
                }
            }
        }
        focused = focusTarget;
        if (lockedTarget == null && player.target != null && player.target.isAlive()) {
            lockedTarget = player.target;
        }
    }

    /**
     * Camera mode 1, the free look: the held direction keys drag the camera 8 pixels a tick
     * (LEFT/4 4112, RIGHT/6 8256, UP/2 1028, DOWN/8 2304); GameCanvas clamps it afterwards.
     */
    static void dragCamera() {
        int step = 8 << 8;
        if (GameCanvas.isKeyHeld(4112)) {
            GameCanvas.cameraX -= step;
        } else if (GameCanvas.isKeyHeld(8256)) {
            GameCanvas.cameraX += step;
        }
        if (GameCanvas.isKeyHeld(1028)) {
            GameCanvas.cameraY -= step;
        } else if (GameCanvas.isKeyHeld(2304)) {
            GameCanvas.cameraY += step;
        }
    }

    /** Camera mode 4: the camera centres on this unit (the hero's vehicle). */
    final void steerCamera() {
        GameCanvas.cameraX = posX - 102400;
        GameCanvas.cameraY = posY - 61440;
    }

    /**
     * A unit is told something: 32 the hero reached it (the camera shows it for params[17] ticks),
     * 64 the hero left it (it stops highlighting and its talk ends).
     */
    final void signal(int what) {
        if (what == 32) {
            if (get(params, 17) > 0) {
                // the camera shows the unit until the countdown ends (GameCanvas mode 5)
                countdown = get(params, 17);
                GameCanvas.setEntityTarget(this);
            }
        } else if (what == 64) {
            highlighted = false;
            hint = null;
            talking = false;
        }
    }

    // ── Queries ─────────────────────────────────────────────────────────────────────────────

    static boolean hasFlag(int bits, int mask) {
        return (bits & mask) != 0;
    }

    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /** Adds flags (32 ignored, 64 live, 128 the active zone, 256 enemy, 131072 hidden). */
    void setFlags(int f) {
        flags |= f;
    }

    final boolean isInState(int s) {
        return state == s;
    }

    /** Not deactivated or hidden. */
    final boolean isActive() {
        return (flags & FLAG_HIDDEN) == 0;
    }

    /** Its record (flag 32) leaves it out of the busy-screen test. */
    final boolean isIgnored() {
        return (flags & FLAG_IGNORED) != 0;
    }

    /** Shown and not dead (state 4). */
    boolean isInteractive() {
        return isActive() && state != 4;
    }

    boolean isAlive() {
        return state != 4 && health > 0;
    }

    /** A level unit that the companion can shoot at: a shown, live enemy (flag 256). */
    final boolean isTargetable() {
        return list == LAYER_LEVEL && hasFlag(FLAG_ENEMY) && isAlive() && isDrawn();
    }

    boolean isFlipped() {
        return flipped;
    }

    /** Whole-number distance between two points (Euclidean). */
    static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int distanceBetween(Waypoint a, Waypoint b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    /** Do the rectangles [l, t, r, b] touch? */
    static boolean overlaps(int[] a, int[] b) {
        return a != null && b != null && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Does rectangle a lie within rectangle b? */
    static boolean isWithin(int[] a, int[] b) {
        return a != null && b != null && a[0] >= b[0] && a[2] <= b[2] && a[1] >= b[1] && a[3] <= b[3];
    }

    /** Is (x, y) inside left..right, top..bottom? */
    static boolean contains(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    static boolean isStateThree(Unit u) {
        return u.state == 3;
    }

    /** Index of value in table, -1 when missing. */
    static int indexOf(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The nearest live level unit the shooter can hit, or null. */
    static Unit findTarget(Unit shooter) {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list == LAYER_LEVEL && u != shooter && u.isTargetable()) {
                int d = distance(shooter.posX, shooter.posY, u.posX, u.posY);
                if (d < bestDist) {
                    bestDist = d;
                    best = u;
                }
            }
        }
        return best;
    }

    /**
     * The nearest level unit to the hero within range (world units, -1 any), optionally only
     * interactive ones and only ones in front of the hero.
     */
    static Unit findNearby(Actor hero, int range, boolean interactive, boolean inFront) {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u.list != LAYER_LEVEL || u == hero || (interactive && !u.isInteractive())) {
                continue;
            }
            if (inFront && (hero.isFlipped() ? u.posX > hero.posX : u.posX < hero.posX)) {
                continue;
            }
            int d = distance(hero.posX, hero.posY, u.posX, u.posY);
            if ((range < 0 || d <= range) && d < bestDist) {
                bestDist = d;
                best = u;
            }
        }
        return best;
    }

    // ── Motion, animation and paths ─────────────────────────────────────────────────────────

    /** Recomputes bounds from the current frame around posX/posY; {@code pad} pixels more. */
    void updateBounds(int pad) {
        int half = 16 << 8;
        int top = 32 << 8;
        if (sprite != null) {
            int f = animId >= 0 ? frame : Math.max(get(params, 6), 0);
            int w = animId >= 0 ? 0 : sprite.getFrameWidth(f);
            if (w > 0) {
                half = w << 7;
            }
        }
        bounds[0] = posX - half - (pad << 8);
        bounds[1] = posY - top - (pad << 8);
        bounds[2] = posX + half + (pad << 8);
        bounds[3] = posY + (pad << 8);
    }

    /** One step along the velocity, scaled by the unit's scale (16.16). */
    void move() {
        posX += (int) ((long) velX * scale >> 16);
        posY += (int) ((long) velY * scale >> 16);
    }

    /** Sets the velocity toward (x, y), keeping the speed of the larger component. */
    final void moveTo(int x, int y) {
        int speed = Math.max(Math.abs(velX), Math.abs(velY));
        if (speed == 0) {
            speed = 1024;
        }
        int dx = x - posX;
        int dy = y - posY;
        int d = distance(0, 0, dx, dy);
        if (d == 0) {
            velX = velY = 0;
            return;
        }
        velX = (int) ((long) dx * speed / d);
        velY = (int) ((long) dy * speed / d);
        setDirection(dx < 0);
    }

    final void setDirection(boolean left) {
        flipped = left;
    }

    /** Sets the speed of the current heading: 0 stops, n is n * 1024 per tick. */
    final void setVelocity(int speed) {
        int s = speed * 1024;
        velX = velX < 0 ? -s : velX > 0 ? s : 0;
        velY = velY < 0 ? -s : velY > 0 ? s : 0;
    }

    /** Stops the unit and drops its path. */
    void reset() {
        velX = 0;
        velY = 0;
        clearPath();
    }

    /** Scales the next moves (16.16 fixed point, from GameCanvas.frameDelta in ms). */
    final void applySpeedScale(int delta) {
        scale = (delta << 16) / 66;
    }

    /** Scales the drawing and moves (16.16, 65536 is 1). */
    final void setScale(int s) {
        scale = s;
    }

    /** Starts animation id for the given loops (-1 for ever); the unit's kind of motion follows. */
    void playAnimation(int id, int loopCount) {
        animId = id;
        frame = 0;
        loops = loopCount;
    }

    /** Shows one frame of an animation, or of the sheet when anim is -1. */
    final void setFrame(int f, int anim) {
        frame = f;
        animId = anim;
        if (params != null && params.length > 6 && anim < 0) {
            params[6] = (short) f;
        }
    }

    /** Advances the animation one frame, counting loops down at its end. */
    final void advanceAnimation() {
        if (animId < 0 || sprite == null) {
            return;
        }
        int n = sprite.getFrameCount(animId);
        if (n <= 0) {
            return;
        }
        if (frame + 1 < n) {
            frame++;
        } else if (loops != 0) {
            if (loops > 0) {
                loops--;
            }
            if (loops != 0) {
                frame = 0;
            } else if (list == LAYER_EFFECTS) {
                // a one-shot effect (spawnEffect) leaves the table once played
                removed = true;
            }
        }
    }

    /** The animation is on its last frame with no loop left. */
    final boolean isAnimationEnd() {
        if (animId < 0 || sprite == null) {
            return true;
        }
        return frame >= sprite.getFrameCount(animId) - 1 && loops <= 1;
    }

    /**
     * Builds a path of waypoints from (x0, y0) to (x1, y1): the waypoints nearer the goal than the
     * start, walked from the farthest, then the goal itself. pathWalker is the walker: it stands
     * where the unit is and its anchor is the node it heads for; null when no waypoint helps.
     */
    final void buildPath(int x0, int y0, int x1, int y1) {
        clearPath();
        if (Waypoint.nodes == null) {
            return;
        }
        Waypoint goal = new Waypoint(x1, y1);
        int dStart = distance(x0, y0, x1, y1);
        Waypoint[] found = new Waypoint[Waypoint.nodes.length];
        int n = 0;
        for (int i = 0; i < Waypoint.nodes.length && Waypoint.nodes[i] != null; i++) {
            if (distanceBetween(Waypoint.nodes[i], goal) < dStart) {
                found[n++] = Waypoint.nodes[i];
            }
        }
        if (n == 0) {
            return;
        }
        // farther from the goal first, so the walk closes in on it
        for (int i = 1; i < n; i++) {
            Waypoint w = found[i];
            int j = i - 1;
            while (j >= 0 && distanceBetween(found[j], goal) < distanceBetween(w, goal)) {
                found[j + 1] = found[j];
                j--;
            }
            found[j + 1] = w;
        }
        path = new Waypoint[n + 1];
        System.arraycopy(found, 0, path, 0, n);
        path[n] = goal;
        pathIndex = 0;
        pathWalker = new Waypoint(x0, y0);
        pathWalker.anchor = path[0];
    }

    /** Walks toward pathWalker's anchor at the given speed; true once the last node is reached. */
    final boolean advancePath(int speed) {
        if (pathWalker == null || pathWalker.anchor == null) {
            clearPath();
            return true;
        }
        Waypoint to = pathWalker.anchor;
        int dx = to.x - posX;
        int dy = to.y - posY;
        int d = distance(0, 0, dx, dy);
        if (d <= speed) {
            posX = to.x;
            posY = to.y;
            pathIndex++;
            if (path == null || pathIndex >= path.length) {
                clearPath();
                return true;
            }
            pathWalker.anchor = path[pathIndex];
        } else {
            posX += (int) ((long) dx * speed / d);
            posY += (int) ((long) dy * speed / d);
            setDirection(dx < 0);
        }
        pathWalker.x = posX;
        pathWalker.y = posY;
        return false;
    }

    final void clearPath() {
        pathWalker = null;
        path = null;
        pathIndex = 0;
    }

    /** Is the straight way to (x, y) blocked by a shown level unit within the margin? */
    final boolean isBlocked(int x, int y, int margin) {
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u == this || u.list != LAYER_LEVEL || u.kind != 94) {
                continue;
            }
            int[] b = u.bounds;
            int minX = Math.min(posX, x) - margin;
            int maxX = Math.max(posX, x) + margin;
            int minY = Math.min(posY, y) - margin;
            int maxY = Math.max(posY, y) + margin;
            if (b[0] <= maxX && b[2] >= minX && b[1] <= maxY && b[3] >= minY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills tileInfo for the place the unit stands on; [8] is the kind of the level unit (of
     * kinds 94 and 95, the blocks) under its feet, 0 on open ground.
     */
    final void probeTiles() {
        for (int i = 0; i < tileInfo.length; i++) {
            tileInfo[i] = 0;
        }
        tileInfo[0] = posX >> 8;
        tileInfo[1] = posY >> 8;
        for (int i = 0; i < count; i++) {
            Unit u = entities[i];
            if (u != this && u.list == LAYER_LEVEL && (u.kind == 94 || u.kind == 95)
                    && contains(posX, posY, u.bounds[0], u.bounds[1], u.bounds[2], u.bounds[3])) {
                tileInfo[8] = get(u.params, 12);
                break;
            }
        }
    }

    /** While GameCanvas is paused, or a modal text panel is up. */
    final boolean isPaused() {
        return GameCanvas.isPaused;
    }

    // ── Shooting ────────────────────────────────────────────────────────────────────────────

    /**
     * May the unit shoot now? The shot waits counters[1] ticks after the last one (3); the muzzle
     * goes to offsets: [0] half the unit's width toward where it faces, [1] row * 8 pixels below
     * two thirds of its height (row 0: the chest).
     */
    final boolean canShoot(int row) {
        int half = (bounds[2] - bounds[0]) >> 1;
        offsets[0] = flipped ? -half : half;
        offsets[1] = (bounds[3] - bounds[1]) * 2 / 3 - (row << 11);
        if (counters[1] > 0) {
            counters[1]--;
            return false;
        }
        counters[1] = 3;
        return true;
    }

    /** Fires at target (null: a shot in the air) from (x, y - height); a hit takes power health. */
    final void fireProjectile(Unit at, int x, int y, int height, int power) {
        counters[6] = x;
        counters[7] = y - height;
        if (at != null && at.isAlive()) {
            at.health -= power;
            if (at.health <= 0) {
                at.prevState = at.state;
                at.state = 4;
            }
        }
    }

    /** The muzzle flash: a short effect unit at the last shot's place. */
    final void spawnEffect() {
        if (sprite == null) {
            return;
        }
        Unit fx = spawn(counters[6], counters[7], -1, -1, 0, LAYER_EFFECTS, depth + 1);
        fx.sprite = sprite;
        fx.loops = 1;
    }

    /** Takes the nearest target (findTarget) when it has none or its target is dead. */
    final void pickTarget() {
        if (target == null || !target.isAlive()) {
            target = findTarget(this);
        }
    }

    /** Works out where on the screen the unit is drawn (drawX, drawY: its feet, in pixels). */
    final void updateScreenPosition() {
        drawX = list == LAYER_SCREEN ? posX >> 8 : projectX(posX, true);
        drawY = list == LAYER_SCREEN ? posY >> 8 : projectY(posY, true);
    }

    /** A dark ellipse under the unit's feet. */
    final void paintShadow() {
        Graphics g = GameCanvas.graphics;
        if (g == null) {
            return;
        }
        g.setColor(0x202020);
        GameCanvas.fillRectMirrored(g, drawX - 10, drawY - 2, 20, 4, true);
    }

    /** Draws the unit's picture. */
    final void paintLayers() {
        draw();
    }
}
