/*
 * Shows text lines fetched by index from GameCanvas.getLine, in one of two modes picked by start.
 * Mode 0 with a host unit draws a speech bubble that grows above the unit, steps two wrapped lines
 * at a time after each delay, and shrinks away after lastLine. Mode 0 without a host draws a panel
 * that slides in with three shared sprites, reveals its text line by line, and advances four lines
 * per timer expiry or key press, sometimes handing the turn to a subPage. Mode 1 fills the screen
 * and closes on a second key press. start must run before render and update, which draw and step
 * the panel each frame; the reveal state and sprites are static, so all panels share them.
 */
import javax.microedition.lcdui.Graphics;

final class TextPanel {
    /**
     * Unit the bubble is anchored to; when null, mode 0 uses the sliding panel layout instead.
     */
    private Unit host;
    private Font font;
    /**
     * Second panel that this one renders and updates first; isRoot is true for the panel held as
     * GameCanvas.textPanel's subPage.
     */
    private TextPanel subPage;
    /**
     * Ticks between automatic advances; zero means a hostless panel waits for a key press instead,
     * while start raises zero to 30 for a host bubble.
     */
    private int delay;
    /**
     * 0 selects the bubble or sliding panel and 1 the full-screen text; any other value draws and
     * steps nothing.
     */
    private int mode;
    /**
     * Counts update calls up to delay and is clamped there; reset to 0 after each advance.
     */
    private int tick;
    /**
     * First wrapped line shown by the sliding panel and the full screen; the panel moves it by 4,
     * its visible line count.
     */
    private int scrollOffset;
    /**
     * First wrapped line shown in the bubble; moves by 2, the bubble's visible line count.
     */
    private int lineOffset;
    /**
     * Cleared to start the closing animation, which update and render then carry out.
     */
    private boolean active;
    /**
     * In bubble mode this is the bubble width, 0 to 120; in panel mode it is the slide position,
     * -67 off screen to 37 fully in.
     */
    private int anim;
    private int lastLine;
    private int startLine;
    /**
     * Index of the line being shown; startLine tracks the next line to move to and lastLine the
     * final one.
     */
    private int currentLine;
    /**
     * Wrap result for the panel and full screen, with element 0 read as the wrapped line count;
     * textWidths plays the same role for the bubble.
     */
    private short[] lines;
    private short[] textWidths;
    /**
     * Set by start and cleared by clear; render and update do nothing while it is false.
     */
    boolean ready;
    /**
     * False marks a panel waiting while its partner speaks: it is dimmed, its text is drawn whole,
     * and update keeps it frozen while active.
     */
    private boolean idle = true;
    /**
     * Set by queueJump: after the panel slides out, update reopens it on jumpTarget instead of
     * closing it.
     */
    private boolean pendingJump = false;
    private int jumpTarget;
    private String caption;
    /**
     * Prepended to the text before each wrap and draw in render and drawPage.
     */
    private String prefix = "\\5";
    static Sprite headerIcon;
    static Sprite footerIcon;
    static Sprite cursor;
    /**
     * Width of the second clip box that drawPage sets.
     */
    private static int pageWidth = 80;
    /**
     * Reveal state shared by all panels: while paused, drawPage draws every line whole and
     * advanceScroll does nothing.
     */
    private static boolean paused = true;
    /**
     * Width in pixels of the reveal box on the line being revealed.
     */
    private static int scrollStep;
    private static int linePitch;
    /**
     * Number of wrapped lines, counted from scrollOffset, that are already fully revealed.
     */
    private static int pageIndex = 0;

    /**
     * Draws up to lineCount wrapped lines from scrollOffset at x, y. When hidden or paused they
     * are drawn whole; otherwise the first pageIndex lines are drawn whole and the next one only
     * through a clip box scrollStep wide, giving a left-to-right reveal. The caller's clip is
     * saved first and set again at the end.
     */
    private void drawPage(int x, int y, boolean hidden, int lineCount, boolean flag) {
        font.setCurrentPalette(0);
        // The wrap width is 90 while the cursor shows a frame and 146 when its animation is -1.
        int wrapWidth = 90;
        if (cursor.animation == -1) {
            wrapWidth = 146;
        }
        // Rewrapped on every call because the current line's marker can change the cursor and
        // therefore the width; currentText also resets the cursor animation.
        lines = font.wrapText(prefix + currentText(), wrapWidth, false);
        int clipX = GameCanvas.graphics.getClipX();
        int clipY = GameCanvas.graphics.getClipY();
        int clipWidth = GameCanvas.graphics.getClipWidth();
        int clipHeight = GameCanvas.graphics.getClipHeight();
        int drawX = x;
        // Top of the line being revealed: with a font height of 10, spacing of 2 and pageIndex 2,
        // it is y + 24.
        int drawY = y + pageIndex * (font.getHeight() + font.getSpacing());
        if (hidden || paused) {
            font.drawWrappedText(GameCanvas.graphics, prefix + currentText(), lines, x, y, scrollOffset, lineCount, 20, -1, false);
            return;
        }
        if (pageIndex > 0) {
            font.drawWrappedText(GameCanvas.graphics, prefix + currentText(), lines, x, y, scrollOffset, pageIndex, 20, -1, false);
        }
        GameCanvas.setClipMirrored(GameCanvas.graphics, x - 2, drawY, scrollStep, linePitch, true);
        // Only the line at scrollOffset + pageIndex is drawn, and only inside the reveal box.
        font.drawWrappedText(GameCanvas.graphics, prefix + currentText(), lines, x, drawY, scrollOffset + pageIndex, 1, 20, -1, false);
        if ((drawX = x + scrollStep - pageWidth) > x) {
            GameCanvas.setClipMirrored(GameCanvas.graphics, drawX, drawY, pageWidth, linePitch, true);
        }
        GameCanvas.setClipMirrored(GameCanvas.graphics, clipX - 2, clipY, clipWidth, clipHeight, true);
    }

    /**
     * Widens the reveal by 20 per call. Once scrollStep passes 80, on the fifth call (20, 40, 60,
     * 80, 100), the next line starts from 0. After lineLimit lines, for example 20 calls with
     * lineLimit 4, it pauses and resets so everything is drawn whole.
     */
    private void advanceScroll(int lineLimit) {
        if (paused) {
            return;
        }
        if ((scrollStep += 20) > 80) {
            ++pageIndex;
            scrollStep = 0;
            if (pageIndex > lineLimit - 1) {
                paused = true;
                resetScroll();
            }
        }
    }

    /**
     * Restarts the reveal at the first line; it leaves paused alone, so callers set that
     * themselves.
     */
    private void resetScroll() {
        pageIndex = 0;
        // The line pitch is the height of the reveal box in drawPage.
        linePitch = font.getHeight() + font.getSpacing();
        scrollStep = 0;
    }

    /**
     * Resets the panel and configures it for lines startLineIn to lastLineIn, storing a negative
     * delay as 0. The old subPage is dropped without being cleared.
     */
    final void start(Unit owner, Font font, int startLineIn, int lastLineIn, int delayIn, int modeIn) {
        this.clear();
        this.subPage = null;
        this.host = owner;
        this.mode = modeIn;
        this.font = font;
        this.startLine = startLineIn;
        this.currentLine = startLineIn;
        this.lastLine = lastLineIn;
        if (delayIn <= 0) {
            this.delay = 0;
        } else {
            this.delay = delayIn;
        }
        this.tick = 0;
        this.scrollOffset = 0;
        this.lineOffset = 0;
        this.active = true;
        // -67 is the panel's off-screen slide position; the bubble branch below replaces it with 0
        // so the bubble grows from nothing.
        this.anim = -67;
        this.idle = true;
        if (this.host != null) {
            this.textWidths = this.font.wrapText(this.currentText(), 100, false);
            // A bubble always advances by timer, so a zero delay becomes 30 ticks.
            if (this.delay == 0) {
                this.delay = 30;
            }
            this.anim = 0;
        } else {
            // A hostless panel starts with the shared reveal running from its first line.
            TextPanel.paused = false;
            this.resetScroll();
            this.pendingJump = false;
            // The three sprites are static and share images[5], so starting any hostless panel
            // rebuilds them for all panels. Animations 0 and 1 go to the side sprites and 2 to the
            // cursor.
            TextPanel.headerIcon = new Sprite(GameCanvas.images[5], 0, 0);
            TextPanel.headerIcon.setAnimation(0, -1);
            TextPanel.footerIcon = new Sprite(GameCanvas.images[5], 0, 0);
            TextPanel.footerIcon.setAnimation(1, -1);
            TextPanel.cursor = new Sprite(GameCanvas.images[5], 0, 0);
            TextPanel.cursor.setAnimation(2, -1);
            this.lines = this.font.wrapText(this.currentText(), 80, false);
            this.idle = true;
            // A panel that waits for key presses marks the scene task active; update clears it
            // again when such a panel closes.
            if (this.delay == 0 && GameCanvas.sceneTask != null) {
                GameCanvas.sceneTask.active = true;
            }
        }
        this.ready = true;
    }

    /**
     * Drops the host, font and wrap results and stops render and update. subPage, line indices and
     * flags are left as they are, so start is needed before the panel is used again.
     */
    final void clear() {
        this.host = null;
        this.font = null;
        this.textWidths = null;
        this.lines = null;
        this.ready = false;
    }

    /**
     * Has side effects: it sets the shared cursor animation and caption from the line's marker.
     * Calling it from render or update therefore changes what the cursor shows.
     */
    private String currentText() {
        String s = GameCanvas.getLine(this.currentLine);
        // Created here when missing so a host bubble can read a marker before any hostless panel
        // has built the sprites.
        if (TextPanel.cursor == null) {
            TextPanel.cursor = new Sprite(GameCanvas.images[5], 0, 0);
        }
        // A leading "#<digit>" selects the cursor animation and the caption line
        if (s.startsWith("#")) {
            char mark;
            // Digit d maps to cursor animation d+2 ('0' gives 2, '7' gives 9) and to caption line
            // 137+d, and both marker characters are removed. A line starting with '#' must have a
            // second character, since charAt(1) is always read.
            if ((mark = s.charAt(1)) >= '0' && mark <= '7') {
                TextPanel.cursor.setAnimation(mark + 2 - 48, -1);
                s = s.substring(2);
                this.caption = GameCanvas.getLine(mark + 137 - 48);
            } else {
                // A '#' followed by anything else keeps both characters in the returned text and
                // hides the cursor.
                TextPanel.cursor.setAnimation(-1, -1);
                this.caption = null;
            }
            return s.trim();
        }
        TextPanel.cursor.setAnimation(-1, -1);
        this.caption = null;
        return s.trim();
    }

    /**
     * True when the panel has no timer; start only allows this as exactly 0, and such a panel
     * advances on key presses.
     */
    final boolean isExpired() {
        if (this.delay <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the panel held as the subPage of GameCanvas.textPanel, which must not be null
     * when this is called.
     */
    private boolean isRoot() {
        if (this == GameCanvas.textPanel.subPage) {
            return true;
        }
        return false;
    }

    /**
     * Starts a slide-out; update reopens the panel on line jump once it is off screen.
     */
    private void queueJump(int jump) {
        this.active = false;
        this.pendingJump = true;
        this.jumpTarget = jump;
    }

    /**
     * Starts a slide-out that ends in closing, because any queued jump is cancelled.
     */
    private void deactivate() {
        this.active = false;
        this.pendingJump = false;
    }

    /**
     * Draws the subPage first so this panel appears over it, then draws by mode; the bubble also
     * advances its grow and shrink animation here, one step per call.
     */
    final void render() {
        if (!this.ready) {
            return;
        }
        if (this.subPage != null) {
            this.subPage.render();
        }
        switch (this.mode) {
            case 0: {
                if (this.host != null) {
                    // The bubble is 120 wide and centred on the host's projected x, and tipX is
                    // where the tail points.
                    int x = -60 + this.host.projectX(this.host.posX, true);
                    int tipX = this.host.projectX(this.host.posX, true);
                    // For the player in state 311, both values shift 22 to the right, and by
                    // another 22 at level 6 or above.
                    if (this.host == GameCanvas.player && GameCanvas.player != null && GameCanvas.player.state == 311) {
                        x += 22;
                        tipX += 22;
                        if (GameCanvas.player.level >= 6) {
                            x += 22;
                            tipX += 22;
                        }
                    }
                    // Keeps the bubble on a 176-wide screen; 56 is 176 minus the bubble width.
                    if (x < 0) {
                        x = 0;
                    } else if (x + 120 > 176) {
                        x = 56;
                    }
                    this.host.updateBounds(2);
                    int y0;
                    // The bubble sits 44 above the top of the host's bounds, clamped between 0 and
                    // 188 so its 32-pixel height ends by 220.
                    if ((y0 = Unit.projectY(this.host.bounds[1], true) - 44) + 32 > 220) {
                        y0 = 188;
                    } else if (y0 < 0) {
                        y0 = 0;
                    }
                    // Growing: anim rises by 20 per frame to 120 in six frames, and the box keeps
                    // the 120:32 ratio, centred and bottom-aligned. At anim 60, barH is 16, bx is
                    // x + 30 and by is y0 + 16.
                    if (this.active && this.anim < 120) {
                        this.anim += 20;
                        if (this.anim >= 120) {
                            this.anim = 120;
                        }
                        GameCanvas.graphics.setColor(-1);
                        int barH = (this.anim << 5) / 120;
                        int bx = x + (120 - this.anim >> 1);
                        int by = y0 + 32 - barH;
                        GameCanvas.fillRoundRect(GameCanvas.graphics, bx, by, this.anim, barH, 20);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.drawRoundRect(GameCanvas.graphics, bx, by, this.anim, barH, 20);
                        return;
                    }
                    if (!this.active) {
                        // Shrinking mirrors growing at 20 per frame; the frame after anim reaches
                        // 0 clears the panel.
                        if (this.anim > 0) {
                            this.anim -= 20;
                            if (this.anim < 0) {
                                this.anim = 0;
                                this.clear();
                                return;
                            }
                            GameCanvas.graphics.setColor(-1);
                            int barH = (this.anim << 5) / 120;
                            int bx = x + (120 - this.anim >> 1);
                            int by = y0 + 32 - barH;
                            GameCanvas.fillRoundRect(GameCanvas.graphics, bx, by, this.anim, barH, 20);
                            GameCanvas.graphics.setColor(0);
                            GameCanvas.drawRoundRect(GameCanvas.graphics, bx, by, this.anim, barH, 20);
                            return;
                        }
                        this.clear();
                        return;
                    }
                    GameCanvas.graphics.setColor(-1);
                    GameCanvas.fillRoundRect(GameCanvas.graphics, x, y0, 120, 32, 20);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.drawRoundRect(GameCanvas.graphics, x, y0, 120, 32, 20);
                    // The tail runs from the bubble's bottom edge, 12 pixels wide starting at
                    // midX, to a tip at tipX.
                    int midX = x + 60;
                    int midY = y0 + 32 - 1;
                    GameCanvas.graphics.setColor(-1);
                    GameCanvas.drawTriangle(GameCanvas.graphics, midX, midY, midX + 12, midY, tipX, midY + 12, true);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.drawLineMirrored(GameCanvas.graphics, midX, midY, tipX, midY + 12, true);
                    GameCanvas.drawLineMirrored(GameCanvas.graphics, midX + 12, midY, tipX, midY + 12, true);
                    // Rewraps each frame at 100 pixels and draws two lines from lineOffset,
                    // centred in the bubble.
                    this.font.setCurrentPalette(1);
                    this.textWidths = this.font.wrapText(prefix + currentText(), 100, false);
                    this.font.drawWrappedText(GameCanvas.graphics, prefix + currentText(), this.textWidths, x + 60, y0 + 16, this.lineOffset, 2, 3, -1, false);
                    return;
                }
                // Uses the same width rule as drawPage, so this wrap matches what drawPage draws.
                int wrapWidth = 90;
                if (TextPanel.cursor.animation == -1) {
                    wrapWidth = 146;
                }
                this.lines = this.font.wrapText(prefix + currentText(), wrapWidth, false);
                // headerIcon and cursor follow anim, so they slide with the panel, while
                // footerIcon stays fixed.
                TextPanel.headerIcon.posX = 88;
                TextPanel.headerIcon.posY = this.anim;
                TextPanel.cursor.posX = 36;
                TextPanel.cursor.posY = this.anim + 6;
                TextPanel.footerIcon.posX = 156;
                TextPanel.footerIcon.posY = 67;
                TextPanel.headerIcon.draw();
                if (!this.idle) {
                    TextPanel.cursor.setFrame(0);
                }
                TextPanel.cursor.draw();
                // The caption box is the text width plus 4. It is centred at 31 while narrower
                // than 62 and otherwise starts at 0, so a 40-wide box spans 11 to 51 and a
                // 100-wide box spans 0 to 100.
                if (this.caption != null) {
                    this.font.measureText(this.caption, null);
                    int width;
                    int cx = (width = Font.textWidth + 4) < 62 ? 31 : width / 2;
                    int cy = TextPanel.cursor.posY + 13;
                    GameCanvas.createSolidImage(-1610612736);
                    GameCanvas.graphics.fillRoundRect(cx - (width >> 1), cy, width, 13, 4, 4);
                    GameCanvas.createSolidImage(-16777216);
                    this.font.setCurrentPalette(0);
                    this.font.drawString(GameCanvas.graphics, this.caption, cx, cy, 17);
                }
                // Text appears only once the panel has slid fully in. Its left edge is 76 beside a
                // shown cursor and 10 without one, matching the 90 and 146 wrap widths, and at
                // anim 37 it starts at y 10.
                if (this.anim >= 37) {
                    int left = 76;
                    if (TextPanel.cursor.animation == -1) {
                        left = 10;
                    }
                    this.drawPage(left, 47 - this.anim, !this.idle, 4, false);
                    // The footer sprite signals that a key press is awaited.
                    if (this.delay <= 0 && this.idle) {
                        TextPanel.footerIcon.draw();
                    }
                    // A waiting panel is covered by an overlay across its 176 by 76 area.
                    if (!this.idle) {
                        GameCanvas.createSolidImage(-1610612736);
                        GameCanvas.drawTiledRegion(GameCanvas.graphics, 0, 0, 176, 76);
                    }
                }
                return;
            }
            case 1: {
                this.lines = this.font.wrapText(prefix + currentText(), 136, false);
                this.drawPage(20, 20, !this.idle, 20, true);
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    this.font.setCurrentPalette(0);
                    this.font.drawString(GameCanvas.graphics, GameCanvas.getLine(16), 88, 190, 3);
                }
                return;
            }
        }
    }

    /**
     * Steps the subPage first, then this panel by mode: the bubble by timer, the sliding panel by
     * its slide, reveal and timer or key, and the full screen by key.
     */
    final void update() {
        if (!this.ready) {
            return;
        }
        if (this.subPage != null) {
            this.subPage.update();
        }
        // A waiting panel stays frozen while active. If its subPage has itself begun waiting, this
        // panel takes the turn back and carries on, and an inactive one still runs its slide-out.
        if (!this.idle && !this.pendingJump) {
            if (this.subPage != null && !this.subPage.idle) {
                this.idle = true;
            } else if (this.active) {
                return;
            }
        }
        switch (this.mode) {
            case 0: {
                if (this.host != null) {
                    // No timing runs while the bubble grows or shrinks.
                    if (this.active && this.anim < 120 || !this.active && this.anim > 0) {
                        return;
                    }
                    // Clamped so tick == delay holds on every call after the wait until a reset.
                    if (++this.tick > this.delay) {
                        this.tick = this.delay;
                    }
                    if (this.tick == this.delay) {
                        this.textWidths = this.font.wrapText(this.currentText(), 100, false);
                        // Steps through the wrapped text two lines at a time, then moves to the
                        // next line: with 5 wrapped lines the offsets go 0, 2, 4, and at 4 the
                        // next line starts. After lastLine the bubble closes.
                        if (this.lineOffset + 2 < this.textWidths[0]) {
                            this.lineOffset += 2;
                            this.tick = 0;
                            return;
                        }
                        if (this.currentLine < this.lastLine) {
                            ++this.currentLine;
                            this.lineOffset = 0;
                            this.tick = 0;
                            this.textWidths = this.font.wrapText(this.currentText(), 100, false);
                            return;
                        }
                        this.active = false;
                        return;
                    }
                    return;
                }
                // Sprite animations run every frame, even while the panel slides.
                TextPanel.headerIcon.update(GameCanvas.frameDelta);
                TextPanel.cursor.update(GameCanvas.frameDelta);
                TextPanel.footerIcon.update(GameCanvas.frameDelta);
                // Slides in by 12 per frame from -67, clamped at 37, which takes nine frames.
                if (this.active && this.anim < 37) {
                    this.anim += 12;
                    if (this.anim >= 37) {
                        this.anim = 37;
                    }
                    return;
                }
                if (!this.active) {
                    // Slides out by 12 per frame until it is at or below -67.
                    if (this.anim > -67) {
                        this.anim -= 12;
                        return;
                    }
                    // Reopens from 0 rather than -67, so the slide back in takes four frames.
                    if (this.pendingJump) {
                        this.anim = 0;
                        this.active = true;
                        this.currentLine = this.jumpTarget;
                        this.scrollOffset = 0;
                        this.tick = 0;
                        return;
                    }
                    // A closed panel clears itself and its subPage unless it is the main panel's
                    // subPage, which the main panel clears when it closes.
                    if (!this.isRoot()) {
                        this.clear();
                        if (this.subPage != null) {
                            this.subPage.clear();
                        }
                        this.subPage = null;
                        if (this.delay == 0 && GameCanvas.sceneTask != null) {
                            GameCanvas.sceneTask.active = false;
                        }
                    }
                    return;
                }
                if (++this.tick > this.delay) {
                    this.tick = this.delay;
                }
                // Reveals four lines per page.
                advanceScroll(4);
                // Advances when the timer runs out, or, for a zero delay, on a key press matching
                // mask 16416, which also plays sound 21.
                if (this.delay > 0 && this.tick == this.delay || this.delay <= 0 && GameCanvas.isKeyPressed(16416)) {
                    if (this.delay <= 0) {
                        GameCanvas.playSound(21);
                    }
                    int wrapWidth = 90;
                    if (TextPanel.cursor.animation == -1) {
                        wrapWidth = 146;
                    }
                    this.lines = this.font.wrapText(prefix + currentText(), wrapWidth, false);
                    // Each advance restarts the reveal from the top of the new page.
                    paused = false;
                    resetScroll();
                    // When there are more wrapped lines than the four shown, it scrolls by a page,
                    // so 10 wrapped lines are shown from 0, 4 and 8.
                    if (this.scrollOffset + 4 < this.lines[0]) {
                        this.scrollOffset += 4;
                        this.tick = 0;
                        return;
                    }
                    // At the last line both partners close: the main panel's subPage closes itself
                    // and the main panel, and any other panel closes itself and its own subPage.
                    if (this.currentLine >= this.lastLine || this.startLine >= this.lastLine) {
                        if (this.isRoot()) {
                            this.deactivate();
                            GameCanvas.textPanel.deactivate();
                        } else {
                            this.deactivate();
                            if (this.subPage != null) {
                                this.subPage.deactivate();
                            }
                        }
                        return;
                    }
                    // startLine becomes the line after the current one: with startLine 10 and
                    // currentLine 12, it becomes 13.
                    if (this.startLine < this.currentLine) {
                        this.startLine = this.currentLine;
                    }
                    ++this.startLine;
                    if (this.isRoot()) {
                        if (GameCanvas.getLine(this.startLine).startsWith("#") && GameCanvas.getLine(this.startLine).charAt(0) != '#') {
                            ++this.currentLine;
                            this.scrollOffset = 0;
                            this.tick = 0;
                            this.lines = this.font.wrapText(this.currentText(), 80, false);
                            return;
                        }
                        // Sets this panel's idle to false and the main panel's to true. If the
                        // second character differs from the main panel's current line, the main
                        // panel slides out and back in on the new line. Otherwise it switches line
                        // in place.
                        this.idle = false;
                        GameCanvas.textPanel.idle = true;
                        if (GameCanvas.getLine(this.startLine).charAt(1) != GameCanvas.getLine(GameCanvas.textPanel.currentLine).charAt(1)) {
                            GameCanvas.textPanel.queueJump(this.startLine);
                            return;
                        }
                        GameCanvas.textPanel.currentLine = this.startLine;
                        return;
                    }
                    if (GameCanvas.getLine(this.startLine).startsWith("#")) {
                        if (GameCanvas.getLine(this.startLine).charAt(0) != '#') {
                            if (this.subPage == null) {
                                this.subPage = new TextPanel();
                                this.subPage.start(null, this.font, this.startLine, this.lastLine, this.delay, 0);
                            } else {
                                this.subPage.idle = true;
                                if (GameCanvas.getLine(this.startLine).charAt(1) != GameCanvas.getLine(this.startLine - 1).charAt(1)) {
                                    this.subPage.queueJump(this.startLine);
                                    this.idle = false;
                                    return;
                                }
                                this.subPage.currentLine = this.startLine;
                            }
                            this.idle = false;
                            return;
                        }
                        // A '#' line means the main panel speaks: it stops waiting and its subPage
                        // waits.
                        if (this.subPage != null) {
                            this.idle = true;
                            this.subPage.idle = false;
                        }
                        // If the marker digit differs from the previous line's, the panel slides
                        // out and reopens on the new line; both lines need a second character.
                        if (GameCanvas.getLine(this.startLine).charAt(1) != GameCanvas.getLine(this.startLine - 1).charAt(1)) {
                            this.idle = true;
                            this.queueJump(this.startLine);
                            return;
                        }
                    }
                    // With the same marker or none, it moves to the next line in place and shows
                    // it from its first wrapped line.
                    ++this.currentLine;
                    this.scrollOffset = 0;
                    this.tick = 0;
                    this.lines = this.font.wrapText(this.currentText(), 80, false);
                }
                return;
            }
            case 1: {
                if (++this.tick > this.delay) {
                    this.tick = this.delay;
                }
                // Reveals up to 20 lines, five calls per line.
                advanceScroll(20);
                // Rewrapped each frame so lines[0] is current for the key check below.
                this.lines = this.font.wrapText(prefix + currentText(), 136, false);
                // The first press finishes the reveal by setting pageIndex to the line count, so
                // drawPage draws every line whole. A later press closes the screen by clearing
                // GameCanvas.textPanel. GameCanvas.sceneTask must be set here.
                if (GameCanvas.isKeyPressed(16416)) {
                    GameCanvas.playSound(22);
                    if (pageIndex < this.lines[0]) {
                        paused = false;
                        this.resetScroll();
                        pageIndex = this.lines[0];
                        return;
                    }
                    paused = false;
                    this.resetScroll();
                    GameCanvas.textPanel = null;
                    GameCanvas.sceneTask.active = false;
                }
                return;
            }
        }
    }
}
