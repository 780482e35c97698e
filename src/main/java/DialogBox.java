/*
 * Shows in-game dialogue in three forms: a full-screen text page (mode 1), a panel across the top
 * of the screen with a portrait, a name plate and text revealed row by row (mode 0 with no
 * speaker), and a speech bubble above a Speaker (mode 0 with a speaker). Each box is set up by
 * open, and then every frame update moves on its timers, keys and slides while draw renders it;
 * both handle the child box first. A top panel can create a child panel for the other side of a
 * conversation, and the two pass focus between them while moving through the same run of script
 * lines, with the unfocused one dimmed. The reveal state and the three markers are static, so
 * every box shares one reveal and one set of sprites. Text comes from Game.getText by index, and a
 * leading "#digit" picks the portrait and the speaker name.
 */
import javax.microedition.lcdui.Graphics;

final class DialogBox {

    /**
     * Draws one page of wrapped text, starting at wrapped row scrollOffset. A dimmed box or a
     * finished reveal shows rows rows at once. Otherwise the scrollRow rows already passed are
     * drawn whole, and the current row only up to scrollAccum pixels, so the text appears from
     * left to right as advanceScroll runs. The clip is read first and rebuilt from those values at
     * the end.
     */
    private void drawText(int x, int y, boolean dimmed, int rows, boolean fullPage) {
        textLayout.setFont(0);
        int maxWidth = 210;
        // A visible portrait (any animation other than -1) takes room on the left, so the text
        // wraps at 154 pixels instead of 210.
        if (speakerMarker.animation != -1) {
            maxWidth = 154;
        }

        layout = textLayout.wrap(prefix + getString(), maxWidth, false);
        int clipX = Game.graphics.getClipX();
        int clipY = Game.graphics.getClipY();
        int clipW = Game.graphics.getClipWidth();
        int clipH = Game.graphics.getClipHeight();

        // rowY is the top of the row being revealed, one row pitch below y for each row already
        // passed; for example, with a 12-pixel font, spacing 2 and scrollRow 2, it sits 28 pixels
        // below y.
        int rowY = y + scrollRow * (textLayout.getFontHeight() + textLayout.getLineSpacing());
        // This return comes before the clip is changed, so nothing needs rebuilding on this path.
        if (dimmed || finished) {
            textLayout.drawLines(Game.graphics, prefix + getString(), layout, x, y, scrollOffset, rows, 20, -1, false);
            return;
        }

        // Rows before the one being revealed are already complete; when scrollRow is 0 there are
        // none to draw.
        if (scrollRow > 0) {
            textLayout.drawLines(Game.graphics, prefix + getString(), layout, x, y, scrollOffset, scrollRow, 20, -1, false);
        }
        // the row being revealed is clipped to the current scroll position
        Game.setClip(Game.graphics, x - 2, rowY, scrollAccum, rowHeight);
        // Only the single row scrollOffset + scrollRow is drawn at rowY, and the clip set above
        // cuts it off scrollAccum pixels from x - 2.
        textLayout.drawLines(Game.graphics, prefix + getString(), layout, x, rowY, scrollOffset + scrollRow, 1, 20, -1, false);
        int stripeX = x + scrollAccum - stripeWidth;
        if (stripeX > x) {
            Game.setClip(Game.graphics, stripeX, rowY, stripeWidth, rowHeight);
        }
        Game.setClip(Game.graphics, clipX - 2, clipY, clipW, clipH);
    }

    /**
     * Each call widens the reveal by 20; passing 144 moves to the next row, and after rowLimit rows
     * the reveal ends. With rowLimit 4 that is 8 calls per row, 32 calls for a page.
     */
    private void advanceScroll(int rowLimit) {
        // Once the reveal has finished, calls leave the shared state alone until a caller sets
        // finished back to false.
        if (finished) return;
        scrollAccum += 20;
        if (scrollAccum > 144) {
            scrollRow++;
            scrollAccum = 0;
            // Passing the last allowed row marks the reveal finished and zeroes scrollRow, so
            // drawText then shows the whole page without clipping.
            if (scrollRow > rowLimit - 1) {
                finished = true;
                resetScroll();
            }
        }
    }

    /**
     * Puts the reveal back to the start of the first row; it leaves finished alone, so callers set
     * that themselves.
     */
    private void resetScroll() {
        scrollRow = 0;
        // rowHeight is one row pitch, the height of the reveal clip.
        rowHeight = textLayout.getFontHeight() + textLayout.getLineSpacing();
        scrollAccum = 0;
    }

    /**
     * A positive delay makes the box advance on its own after that many updates; zero or less
     * waits for a key press.
     */
    final void open(Speaker speaker, TextLayout textLayout, int index, int lastIndex, int delay, int mode) {
        // Drops the old speaker, textLayout and layouts before the new ones are set.
        release();
        // Any earlier child is detached, so a freshly opened box starts on its own.
        this.child = null;
        this.speaker = speaker;
        this.mode = mode;
        this.textLayout = textLayout;
        // index is the line this box shows, and cursorIndex is the script position that update
        // moves forward; both start at the first line.
        this.cursorIndex = index;
        this.index = index;
        this.lastIndex = lastIndex;

        // A negative delay is stored as 0, so elsewhere delay <= 0 always means a box that waits
        // for a key.
        if (delay <= 0) {
            this.delay = 0;
        } else {
            this.delay = delay;
        }
        this.timer = 0;
        scrollOffset = 0;
        this.lineOffset = 0;
        active = true;
        // A slide of -67 keeps a panel above the screen; update raises it by 12 per update up to
        // 37.
        slide = -67;
        focused = true;

        // A speaker gives a bubble: the text is wrapped at 100 pixels, each two-row page lasts 30
        // updates by default, and slide starts at 0 so that draw grows the box from nothing.
        if (this.speaker != null) {
            bubbleLayout = this.textLayout.wrap(getString(), 100, false);
            if (this.delay == 0) {
                this.delay = 30;
            }
            slide = 0;
        } else {
            // A panel restarts the shared reveal and rebuilds the three shared markers on
            // animations 0, 1 and 2 of sprite sheet 5.
            finished = false;
            resetScroll();
            pendingJump = false;
            panelMarker = new Marker(Game.spriteSheets[5], 0, 0);
            panelMarker.setAnimation(0, -1);
            promptMarker = new Marker(Game.spriteSheets[5], 0, 0);
            promptMarker.setAnimation(1, -1);
            speakerMarker = new Marker(Game.spriteSheets[5], 0, 0);
            speakerMarker.setAnimation(2, -1);
            layout = this.textLayout.wrap(getString(), 144, false);
            focused = true;
            // Only a manual panel tells the scene it opened, matching the close call in update.
            if (this.delay == 0 && Game.scene != null) {
                Game.scene.onDialogOpened();
            }
        }
        // running gates both draw and update, and release clears it again.
        running = true;
    }

    /**
     * Clears the references and stops the box; index, slide, focus and child are left as they
     * were.
     */
    final void release() {
        speaker = null;
        textLayout = null;
        bubbleLayout = null;
        layout = null;
        running = false;
    }

    // a leading "#<digit>" picks the portrait animation and the speaker's name
    private String getString() {
        String text = Game.getText(index);
        // The bubble path of open never creates the shared speakerMarker, so it is made here if it
        // is still missing.
        if (speakerMarker == null) speakerMarker = new Marker(Game.spriteSheets[5], 0, 0);
        if (text.startsWith("#")) {
            char ch = text.charAt(1);
            // A '#' followed by anything other than 0 to 7 stays in the text and shows no portrait
            // or name.
            if (ch < '0' || ch > '7') {
                speakerMarker.setAnimation(-1, -1);
                speakerName = null;
            } else {
                // ch + 2 - 48 is the digit plus 2, so the portraits use animations 2 to 9; for
                // example "#3" picks animation 5, and text 140 (3 + 137) as the name.
                speakerMarker.setAnimation(ch + 2 - 48, -1);
                text = text.substring(2);
                speakerName = Game.getText(ch + 137 - 48);
            }
            return text.trim();
        }
        // Lines without a '#' hide the portrait, so each fetch of text also sets the speaker state
        // as a side effect.
        speakerMarker.setAnimation(-1, -1);
        speakerName = null;
        return text.trim();
    }

    /**
     * Agrees with open, where any delay of zero or less is stored as 0.
     */
    final boolean isManualAdvance() {
        return delay <= 0;
    }

    /**
     * True only for the box hanging under the current Game.dialog; the top box itself returns
     * false.
     */
    private boolean isChild() {
        return this == Game.dialog.child;
    }

    /**
     * Starts the slide out; once off screen the box reopens on line.
     */
    private void queueJump(int line) {
        active = false;
        // pendingJump also keeps an unfocused box running through update, as the focus check there
        // shows.
        pendingJump = true;
        this.pendingIndex = line;
    }

    /**
     * Ends the box without a jump: the panel slides out, and if it is the top box it releases
     * itself and its child.
     */
    private void deactivate() {
        active = false;
        pendingJump = false;
    }

    /**
     * Width of the clip stripe at the leading edge of a row being revealed.
     */
    private static int stripeWidth = 80;
    /**
     * finished, scrollAccum, rowHeight and scrollRow are static, so a parent and its child share
     * one reveal; restarting it for one box restarts it for the other.
     */
    private static boolean finished = true;
    private static int scrollAccum;
    private static int rowHeight;
    private static int scrollRow = 0;
    /**
     * A second panel for the other side of a conversation, created in update and drawn and updated
     * before this box.
     */
    private DialogBox child;
    private TextLayout textLayout;
    private Speaker speaker;
    /**
     * Wrapped panel or page text; element 0 is read as the number of wrapped rows.
     */
    private short[] layout;
    /**
     * Bubble text wrapped at 100 pixels, shown two rows at a time from lineOffset.
     */
    private short[] bubbleLayout;
    boolean running;
    private int lineOffset;
    /**
     * First wrapped row of the current panel page, moved forward in steps of 4.
     */
    private int scrollOffset;
    private int delay;
    /**
     * Counts updates up to delay and is held there; it goes back to 0 for each new page or line.
     */
    private int timer;
    private int index;
    private boolean active;
    private String prefix = "\\5";
    /**
     * Panels use it as a y position, from -67 (hidden) to 37 (shown); bubbles use it as the width,
     * 0 to 120, of the box as it grows or shrinks.
     */
    private int slide;
    /**
     * 0 gives a panel or a bubble and 1 a full-screen page; any other value draws and updates
     * nothing.
     */
    private int mode;
    private String speakerName;
    /**
     * An unfocused panel is dimmed and, while active, does not advance.
     */
    private boolean focused = true;
    private boolean pendingJump = false;
    /**
     * Shared script position; update raises it to index when it lags behind, then steps it on.
     */
    private int cursorIndex;
    /**
     * The line that a queued jump reopens on.
     */
    private int pendingIndex;
    /**
     * Last script line; once it is passed the dialog ends.
     */
    private int lastIndex;
    /**
     * Static, so every panel box draws the same three sprites, each placed again before it is
     * drawn.
     */
    static Marker panelMarker;
    static Marker promptMarker;
    static Marker speakerMarker;

    /**
     * The child is drawn first, so this box paints over it wherever they overlap.
     */
    final void draw() {
        if (!running) return;
        if (child != null) {
            child.draw();
        }

        switch (mode) {
            default:
                return;
            case 1: {
                layout = textLayout.wrap(prefix + getString(), 200, false);
                // Page mode reveals up to 20 rows from (20, 20).
                drawText(20, 20, !focused, 20, true);
                // currentTimeMillis & 512 flips every 512 ms, which makes text 16 blink, centred
                // (HCENTER | VCENTER) at 120, 290.
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    textLayout.setFont(0);
                    textLayout.drawString(Game.graphics, Game.getText(16), 120, 290, 3);
                }
                return;
            }
            case 0: {
                if (speaker == null) {
                    int maxWidth = 210;
                    if (speakerMarker.animation != -1) {
                        maxWidth = 154;
                    }
                    layout = textLayout.wrap(prefix + getString(), maxWidth, false);

                    // The panel's y follows slide, so the panel and portrait move as it slides,
                    // while the prompt stays fixed at 220, 67.
                    panelMarker.x = 120;
                    panelMarker.y = slide;
                    speakerMarker.x = 42;
                    speakerMarker.y = slide + 6;
                    promptMarker.x = 220;
                    promptMarker.y = 67;
                    panelMarker.draw();
                    // While the other side speaks, an unfocused portrait is set back to frame 0 on
                    // every draw.
                    if (!focused) {
                        speakerMarker.setFrame(0);
                    }
                    speakerMarker.draw();

                    if (speakerName != null) {
                        textLayout.measure(speakerName, null);
                        // The plate is the name width plus 4, centred at 37 unless that would push
                        // its left edge past 0; for example, width 60 gives x 37 (left edge 7) and
                        // width 100 gives x 50 (left edge 0).
                        int width = TextLayout.textWidth + 4;
                        int x = width < 74 ? 37 : width / 2;
                        int y = speakerMarker.y + 16;
                        // Half-transparent black, the same tint as the dimming over an unfocused
                        // box.
                        Game.setColor(-1610612736);
                        Game.graphics.fillRoundRect(x - (width >> 1), y, width, 13, 4, 4);
                        Game.setColor(-16777216);
                        textLayout.setFont(0);
                        // Anchor 17 is TOP | HCENTER, so the name sits centred at the top of the
                        // 13-pixel plate.
                        textLayout.drawString(Game.graphics, speakerName, x, y, 17);
                    }

                    // Text waits until the panel has fully slid in and slide has been clamped to
                    // 37.
                    if (slide < 37) {
                        return;
                    }
                    int textX = 76;
                    // Without a portrait the text starts at x 10 instead of 76.
                    if (speakerMarker.animation == -1) {
                        textX = 10;
                    }

                    // y 43 - slide drops to 6 once slide reaches 37, so text follows the panel.
                    drawText(textX, 43 - slide, !focused, 4, false);
                    // The prompt marks a box that waits for a key, and only on the focused side.
                    if (delay <= 0) {
                        if (focused) {
                            promptMarker.draw();
                        }
                    }
                    // A box that is not focused is the side not speaking and is dimmed.
                    if (!focused) {
                        Game.setColor(-1610612736);
                        // Covers the 240 by 76 area of the panel.
                        Game.fillBlendRect(0, 0, 240, 76);
                    }
                    return;
                }

                // The bubble is 120 wide, centred on the speaker's x, with its tail pointing to
                // pointerX.
                int dialogX = speaker.x - 60;
                int pointerX = speaker.x;
                // A player of type 311 shifts the bubble and tail 30 pixels to the right, or 60
                // from stage 6 on.
                if (speaker == Game.player && Game.player != null && Game.player.type == 311) {
                    dialogX += 30;
                    pointerX += 30;
                    if (Game.player.stage >= 6) {
                        dialogX += 30;
                        pointerX += 30;
                    }
                }

                // Keeps the bubble on the 240-wide screen, so x stays between 0 and 120.
                if (dialogX < 0) {
                    dialogX = 0;
                } else if (dialogX + 120 > 240) {
                    dialogX = 120;
                }

                speaker.updateBounds(2);
                // Sitting 44 above the screen y of speaker.bounds[1] leaves 32 for the box and 12
                // for the tail; the box is kept between 0 and 288 on the 320-high screen.
                int dialogY = Speaker.toScreenY(speaker.bounds[1], true) - 44;
                if (dialogY + 32 > 320) {
                    dialogY = 288;
                } else if (dialogY < 0) {
                    dialogY = 0;
                }

                // While growing, the width rises by 20 per draw up to 120 (six draws) and the
                // height is slide * 32 / 120; for example, slide 60 draws a 60 by 16 box at
                // dialogX + 30 that rests on the bubble's bottom edge, with no text until it
                // reaches full size.
                if (active && slide < 120) {
                    slide += 20;
                    if (slide >= 120) {
                        slide = 120;
                    }
                    Game.graphics.setColor(-1);
                    int height = (slide << 5) / 120;
                    int drawX = dialogX + (120 - slide >> 1);
                    int drawY = dialogY + 32 - height;
                    Game.fillRect(Game.graphics, drawX, drawY, slide, height);
                    Game.graphics.setColor(0);
                    Game.drawRect(Game.graphics, drawX, drawY, slide, height);
                    return;
                }
                // Shrinking mirrors the growth: once slide can drop no further, the box is
                // released.
                if (!active) {
                    if (slide > 0) {
                        slide -= 20;
                        if (slide < 0) {
                            slide = 0;
                            release();
                            return;
                        }
                        Game.graphics.setColor(-1);
                        int height = (slide << 5) / 120;
                        int drawX = dialogX + (120 - slide >> 1);
                        int drawY = dialogY + 32 - height;
                        Game.fillRect(Game.graphics, drawX, drawY, slide, height);
                        Game.graphics.setColor(0);
                        Game.drawRect(Game.graphics, drawX, drawY, slide, height);
                    } else {
                        release();
                    }
                    return;
                }

                Game.graphics.setColor(-1);
                Game.fillRect(Game.graphics, dialogX, dialogY, 120, 32);
                Game.graphics.setColor(0);
                Game.drawRect(Game.graphics, dialogX, dialogY, 120, 32);
                int tailX = dialogX + 60;
                // The tail runs from a 12-pixel base at the bubble's bottom centre, starting one
                // pixel above the bottom edge, down 12 pixels to pointerX.
                int tailY = dialogY + 32 - 1;
                Game.graphics.setColor(-1);
                Game.fillTriangle(Game.graphics, tailX, tailY, tailX + 12, tailY, pointerX, tailY + 12, true);
                Game.graphics.setColor(0);
                Game.drawLine(Game.graphics, tailX, tailY, pointerX, tailY + 12);
                Game.drawLine(Game.graphics, tailX + 12, tailY, pointerX, tailY + 12);
                textLayout.setFont(1);
                bubbleLayout = textLayout.wrap(prefix + getString(), 100, false);
                // Two rows from lineOffset, centred (anchor 3) in the 120 by 32 box.
                textLayout.drawLines(Game.graphics, prefix + getString(), bubbleLayout, dialogX + 60, dialogY + 16, lineOffset, 2, 3, -1, false);
                return;
            }
        }
    }

    final void update() {
        if (!running) return;
        if (child != null) {
            // The child advances before this box, in the same order as draw.
            child.update();
        }

        // an unfocused box waits while active unless its child has become unfocused
        if (!focused && !pendingJump) {
            if (child != null && !child.focused) {
                focused = true;
            } else if (active) {
                return;
            }
        }

        switch (mode) {
            default:
                return;
            case 1: {
                // timer counts up to delay and then stays there.
                if (++timer > delay) {
                    timer = delay;
                }
                // Page mode allows 20 rows before its reveal counts as finished.
                advanceScroll(20);
                layout = textLayout.wrap(prefix + getString(), 200, false);
                if (Game.isKeyPressed(16416)) {
                    // Sound 22 confirms each press of the key mask 16416.
                    Game.playSound(22);
                    // layout[0] holds the row count; the first press shows all rows, the
                    // second closes the dialog.
                    if (scrollRow < layout[0]) {
                        finished = false;
                        resetScroll();
                        scrollRow = layout[0];
                    } else {
                        finished = false;
                        resetScroll();
                        // Clearing Game.dialog drops the page, and the scene is told afterwards.
                        Game.dialog = null;
                        Game.scene.onDialogClosed();
                    }
                }
                return;
            }
            case 0: {
                if (speaker == null) {
                    // The markers animate even while the panel is sliding.
                    panelMarker.update(Game.frameTime);
                    speakerMarker.update(Game.frameTime);
                    promptMarker.update(Game.frameTime);
                    if (active && slide < 37) {
                        // Sliding in goes -67, -55 and so on up to 41, clamped to 37: nine
                        // updates.
                        slide += 12;
                        if (slide >= 37) {
                            slide = 37;
                        }
                    } else if (!active) {
                        if (slide > -67) {
                            // Sliding out by 12 per update until slide is at or below -67.
                            slide -= 12;
                        } else if (pendingJump) {
                            // Fully hidden with a jump pending: the box reopens with the queued text
                            // from the top.
                            slide = 0;
                            // A reopened panel starts from slide 0 rather than -67, so it needs
                            // only four updates to settle at 37.
                            active = true;
                            index = pendingIndex;
                            scrollOffset = 0;
                            timer = 0;
                        } else {
                            // A child never releases itself; the top box releases both boxes.
                            if (!isChild()) {
                                release();
                                if (child != null) {
                                    child.release();
                                }
                                child = null;
                                if (delay == 0 && Game.scene != null) {
                                    Game.scene.onDialogClosed();
                                }
                            }
                        }
                    } else {
                        if (++timer > delay) {
                            timer = delay;
                        }
                        // The reveal moves on every update while the box waits for its delay or
                        // its key.
                        advanceScroll(4);
                        // Timed boxes wait until the delay has run out; manual ones wait for a
                        // key.
                        if (delay > 0 && timer != delay) {
                            return;
                        }
                        if (delay <= 0 && !Game.isKeyPressed(16416)) {
                            return;
                        }

                        if (delay <= 0) {
                            // Sound 21 confirms a manual advance; timed boxes move on silently.
                            Game.playSound(21);
                        }

                        int maxWidth = 210;
                        if (speakerMarker.animation != -1) {
                            maxWidth = 154;
                        }
                        layout = textLayout.wrap(prefix + getString(), maxWidth, false);
                        // The shared reveal restarts for whatever comes next, whether a page, a
                        // line or a slide-out.
                        finished = false;
                        resetScroll();
                        // Pages hold 4 rows: with 6 wrapped rows, scrollOffset moves from 0 to 4
                        // and shows rows 4 and 5; after that 8 is not below 6, so the next line is
                        // taken.
                        if (scrollOffset + 4 < layout[0]) {
                            scrollOffset += 4;
                            timer = 0;
                            return;
                        }
                        // Both this box's line and the shared cursor must be before lastIndex for
                        // the dialog to go on.
                        if (index < lastIndex && cursorIndex < lastIndex) {
                            if (cursorIndex < index) {
                                cursorIndex = index;
                            }
                            cursorIndex++;

                            // A child hands focus back to the top box, which switches line in
                            // place when the character after '#' matches its current line, or else
                            // slides out and back in on the new line.
                            if (isChild()) {
                                if (Game.getText(cursorIndex).startsWith("#") && Game.getText(cursorIndex).charAt(0) != '#') {
                                    index++;
                                    scrollOffset = 0;
                                    timer = 0;
                                    layout = textLayout.wrap(getString(), 144, false);
                                    return;
                                }
                                focused = false;
                                Game.dialog.focused = true;
                                if (Game.getText(cursorIndex).charAt(1) != Game.getText(Game.dialog.index).charAt(1)) {
                                    Game.dialog.queueJump(cursorIndex);
                                } else {
                                    Game.dialog.index = cursorIndex;
                                }
                                return;
                            }

                            if (Game.getText(cursorIndex).startsWith("#")) {
                                if (Game.getText(cursorIndex).charAt(0) != '#') {
                                    if (child == null) {
                                        child = new DialogBox();
                                        child.open(null, textLayout, cursorIndex, lastIndex, delay, 0);
                                    } else {
                                        child.focused = true;
                                        if (Game.getText(cursorIndex).charAt(1) != Game.getText(cursorIndex - 1).charAt(1)) {
                                            child.queueJump(cursorIndex);
                                            focused = false;
                                            return;
                                        }
                                        child.index = cursorIndex;
                                    }
                                    focused = false;
                                    return;
                                }

                                // With a child open, the top box takes focus and dims the child.
                                if (child != null) {
                                    focused = true;
                                    child.focused = false;
                                }

                                // When the character after '#' differs from the previous line's,
                                // the box slides out and reopens on the new line.
                                if (Game.getText(cursorIndex).charAt(1) != Game.getText(cursorIndex - 1).charAt(1)) {
                                    focused = true;
                                    queueJump(cursorIndex);
                                    return;
                                }
                            }
                            // Otherwise the next line follows in place, from the top of its text.
                            index++;
                            scrollOffset = 0;
                            timer = 0;
                            layout = textLayout.wrap(getString(), 144, false);
                            return;
                        } else {
                            // Out of lines: both boxes deactivate and slide out, and the top box
                            // then releases both.
                            if (isChild()) {
                                deactivate();
                                Game.dialog.deactivate();
                            } else {
                                deactivate();
                                if (child != null) {
                                    child.deactivate();
                                }
                            }
                            return;
                        }
                    }
                    return;
                }

                // A bubble holds still while it grows or shrinks.
                if (active && slide < 120 || !active && slide > 0) {
                    return;
                }
                if (++timer > delay) {
                    timer = delay;
                }
                // After delay updates the bubble shows its next two rows, then its next line, and
                // past lastIndex it starts to shrink; for example, with the default delay of 30
                // and a 5-row line, pages start at rows 0, 2 and 4.
                if (timer == delay) {
                    bubbleLayout = textLayout.wrap(getString(), 100, false);
                    if (lineOffset + 2 < bubbleLayout[0]) {
                        lineOffset += 2;
                        timer = 0;
                        return;
                    }
                    if (index < lastIndex) {
                        index++;
                        lineOffset = 0;
                        timer = 0;
                        bubbleLayout = textLayout.wrap(getString(), 100, false);
                        return;
                    }
                    active = false;
                }
                return;
            }
        }
    }
}
