/**
 * Shows consecutive entries of MainCanvas.textAt, from a start index to an end index, in one of
 * three layouts: a top banner with a speaker icon and name (mode 0 with no host), a speech bubble
 * placed near a MenuScreen host (mode 0 with a host), or a full-screen page (mode 1). open must
 * run before paint and update, because both do nothing until ready is set, and clear unsets it
 * again. update advances the text on a timer or on a key press and animates the banner, while
 * paint draws the bubble and also animates it. Both methods handle an optional sub-panel before
 * this panel. The reveal progress and the sprites are static, so all panels share one reveal and
 * one set of sprites.
 */
final class MenuPanel {
  /**
   * When non-null the panel is a bubble placed over this screen; when null it is the banner.
   */
  private MenuScreen host;
  private TextRenderer renderer;
  /**
   * Second banner used for alternate speaker lines; it is painted and updated before this panel.
   */
  private MenuPanel subPanel;
  /**
   * Frames between automatic advances; 0 makes a banner wait for a key press, while open gives
   * bubbles 30 instead.
   */
  private int delay;
  private int mode;
  /**
   * Counts up to delay and is clamped there; reaching delay triggers an advance.
   */
  private int timer;
  /**
   * First wrapped line the banner shows; it moves 4 lines per page.
   */
  private int scrollOffset;
  /**
   * First wrapped line the bubble shows; it moves 2 lines per step.
   */
  private int lineOffset;
  /**
   * False makes the panel shrink or slide out; with pendingSwitch it returns at pendingIndex,
   * otherwise it closes.
   */
  private boolean active;
  /**
   * Animation position: the banner slides from -67 to 37 in steps of 12, and the bubble width
   * grows from 0 to 150 in steps of 20.
   */
  private int expansion;
  private int endIndex;
  /**
   * Furthest text entry consumed by the panel pair; lineIndex is the entry this panel currently
   * shows.
   */
  private int cursor;
  private int lineIndex;
  /**
   * Element 0 is compared with line offsets and row counts, so it serves as the number of wrapped
   * lines.
   */
  private short[] layout;
  private short[] popupLayout;
  boolean ready;
  /**
   * False while the other panel of the pair has focus; an unfocused banner is dimmed and its
   * update pauses.
   */
  private boolean highlighted = true;
  private boolean pendingSwitch = false;
  private int pendingIndex;
  private String speakerName;
  private String prefix = "\\5";
  /**
   * Static sprites shared by all banners; open recreates all three for each new banner.
   */
  static Sprite titleSprite;
  static Sprite promptSprite;
  static Sprite speakerSprite;
  private static int stripeWidth = 80;
  /**
   * Reveal state is static, so a main panel and its sub-panel share one reveal; idle true makes
   * drawText draw all requested lines at once.
   */
  private static boolean idle = true;
  private static int pixelOffset;
  private static int lineHeight;
  private static int revealRow = 0;

  /**
   * Lines above revealRow are drawn whole; row revealRow is drawn only as far as pixelOffset. The
   * clip rectangle is read before the partial draw and passed back at the end.
   */
  private void drawText(int x, int y, boolean dimmed, int lines, boolean fullScreen) {
    this.renderer.setFont(0);
    // Same widths that paint and update use, so this layout wraps the text the same way.
    int textWidth = 475;
    if (speakerSprite.kind == -1) {
      textWidth = 560;
    }

    this.layout = this.renderer.layout(this.prefix + this.getText(), textWidth, false);
    int clipX = MainCanvas.graphics.getClipX();
    int clipY = MainCanvas.graphics.getClipY();
    int clipWidth = MainCanvas.graphics.getClipWidth();
    int clipHeight = MainCanvas.graphics.getClipHeight();
    // For example, line height 16, spacing 4 and revealRow 2 put the row at y + 40.
    int rowY = y + revealRow * (this.renderer.getLineHeight() + this.renderer.getSpacing());
    // Dimmed panels and a finished reveal take the else branch and draw the requested lines in one
    // call.
    if (!dimmed && !idle) {
      // lines already revealed are drawn in full, the current one is uncovered progressively
      if (revealRow > 0) {
        this.renderer.draw(MainCanvas.graphics, this.prefix + this.getText(), this.layout, x, y, this.scrollOffset, revealRow, 20, -1, false);
      }

      // The current row gets a box pixelOffset wide and one row high before only that row is
      // drawn.
      MainCanvas.drawBox(MainCanvas.graphics, x - 2, rowY, pixelOffset, lineHeight);
      this.renderer.draw(MainCanvas.graphics, this.prefix + this.getText(), this.layout, x, rowY, this.scrollOffset + revealRow, 1, 20, -1, false);
      int maskX;
      // This box is drawn only once pixelOffset exceeds stripeWidth, that is after 80 revealed
      // pixels.
      if ((maskX = x + pixelOffset - stripeWidth) > x) {
        MainCanvas.drawBox(MainCanvas.graphics, maskX, rowY, stripeWidth, lineHeight);
      }

      MainCanvas.drawBox(MainCanvas.graphics, clipX - 2, clipY, clipWidth, clipHeight);
    } else {
      // lines caps the rows drawn: paint passes 4 for the banner and 20 for the full-screen page.
      this.renderer.draw(MainCanvas.graphics, this.prefix + this.getText(), this.layout, x, y, this.scrollOffset, lines, 20, -1, false);
    }
  }

  /**
   * Moves the reveal 20 pixels per call and starts the next row after 465, so one row takes 24
   * calls (20 * 24 = 480). When revealRow passes lineLimit - 1, idle is set and the reveal ends.
   */
  private void advanceScroll(int lineLimit) {
    if (!idle) {
      if ((pixelOffset += 20) > 465) {
        ++revealRow;
        pixelOffset = 0;
        if (revealRow > lineLimit - 1) {
          idle = true;
          this.resetScroll();
        }
      }

    }
  }

  /**
   * Restarts the reveal at row 0 and caches the row height used by drawText; callers set idle to
   * false first when a new reveal should run.
   */
  private void resetScroll() {
    revealRow = 0;
    lineHeight = this.renderer.getLineHeight() + this.renderer.getSpacing();
    pixelOffset = 0;
  }

  /**
   * Starts the panel on entries startIndex to lastIndex and treats a negative delay as 0. With an
   * owner it becomes a bubble starting at expansion 0; without one it becomes the banner, starts
   * the reveal and rebuilds the sprites from frames 0, 1 and 2 of sprites[5].
   */
  final void open(MenuScreen owner, TextRenderer textRenderer, int startIndex, int lastIndex, int stepDelay, int panelMode) {
    // clear drops references from any earlier run, so ready stays false until setup finishes
    // below.
    this.clear();
    this.subPanel = null;
    this.host = owner;
    this.mode = panelMode;
    this.renderer = textRenderer;
    this.cursor = startIndex;
    this.lineIndex = startIndex;
    this.endIndex = lastIndex;
    if (stepDelay <= 0) {
      this.delay = 0;
    } else {
      this.delay = stepDelay;
    }

    this.timer = 0;
    this.scrollOffset = 0;
    this.lineOffset = 0;
    this.active = true;
    // -67 is where the banner starts its slide-in; the bubble branch below replaces it with 0.
    this.expansion = -67;
    this.highlighted = true;
    if (this.host != null) {
      this.popupLayout = this.renderer.layout(this.getText(), 130, false);
      if (this.delay == 0) {
        this.delay = 30;
      }

      this.expansion = 0;
    } else {
      idle = false;
      this.resetScroll();
      this.pendingSwitch = false;
      (titleSprite = new Sprite(MainCanvas.sprites[5], 0, 0)).setFrame(0, -1);
      (promptSprite = new Sprite(MainCanvas.sprites[5], 0, 0)).setFrame(1, -1);
      (speakerSprite = new Sprite(MainCanvas.sprites[5], 0, 0)).setFrame(2, -1);
      this.layout = this.renderer.layout(this.getText(), 465, false);
      this.highlighted = true;
      // Sound is reset only for key-advanced banners; update stops it when such a banner closes.
      if (this.delay == 0 && MainCanvas.sound != null) {
        MainCanvas.sound.reset();
      }
    }

    this.ready = true;
  }

  /**
   * Releases the host, renderer and layouts and unsets ready, which makes paint and update do
   * nothing until open runs again.
   */
  final void clear() {
    this.host = null;
    this.renderer = null;
    this.popupLayout = null;
    this.layout = null;
    this.ready = false;
  }

  /**
   * Also updates the shared speakerSprite frame and speakerName as a side effect. speakerSprite is
   * created here because popups call this before any banner has made the sprites.
   */
  private String getText() {
    String text = MainCanvas.textAt(this.lineIndex);
    if (speakerSprite == null) {
      speakerSprite = new Sprite(MainCanvas.sprites[5], 0, 0);
    }

    if (text.startsWith("#")) {
      char code;
      // A leading "#" with digit 0-7 picks icon frame digit+2 and name text 349+digit, then strips
      // both characters. "#3Hi" gives frame 5, name text 352 and "Hi".
      if ((code = text.charAt(1)) >= '0' && code <= '7') {
        speakerSprite.setFrame(code + 2 - 48, -1);
        text = text.substring(2);
        this.speakerName = MainCanvas.textAt(code + 349 - 48);
      } else {
        speakerSprite.setFrame(-1, -1);
        this.speakerName = null;
      }

      return text.trim();
    } else {
      speakerSprite.setFrame(-1, -1);
      this.speakerName = null;
      return text.trim();
    }
  }

  /**
   * True only for banners opened with a non-positive delay, because open gives bubbles a delay of
   * 30 instead.
   */
  final boolean isManualAdvance() {
    return this.delay <= 0;
  }

  /**
   * Compares against MainCanvas.panel's sub-panel, so it is false for the main panel itself.
   */
  private boolean isSubPanel() {
    return this == MainCanvas.panel.subPanel;
  }

  /**
   * Slides this banner out; update then brings it back in at index with its scroll and timer
   * reset.
   */
  private void requestSwitch(int index) {
    this.active = false;
    this.pendingSwitch = true;
    this.pendingIndex = index;
  }

  /**
   * Slides out without a pending switch, so update closes the panel once it is off-screen.
   */
  private void stop() {
    this.active = false;
    this.pendingSwitch = false;
  }

  final void paint() {
    if (this.ready) {
      // The sub-panel is painted first, so this panel draws over it.
      if (this.subPanel != null) {
        this.subPanel.paint();
      }

      switch(this.mode) {
        case 0:
          if (this.host == null) {
            int textWidth = 475;
            if (speakerSprite.kind == -1) {
              textWidth = 560;
            }

            // Rebuilt each frame because getText also refreshes the speaker frame and name used
            // just below.
            this.layout = this.renderer.layout(this.prefix + this.getText(), textWidth, false);
            // Title and speaker follow expansion so they slide with the banner; the prompt stays
            // at a fixed spot.
            titleSprite.x = 320;
            titleSprite.y = this.expansion;
            speakerSprite.x = 55;
            speakerSprite.y = this.expansion + 7;
            promptSprite.x = 595;
            promptSprite.y = 67;
            titleSprite.paint();
            if (!this.highlighted) {
              speakerSprite.setVisible(0);
            }

            speakerSprite.paint();
            if (this.speakerName != null) {
              this.renderer.setHint(this.speakerName, (Sprite)null);
              int boxWidth;
              // The box is the name width plus 4. When it is 100 or wider it is centred at half
              // its width, so it starts at x 0. A width of 124 gives centerX 62 and a left edge of
              // 0.
              int centerX = (boxWidth = TextRenderer.maxWidth + 4) < 100 ? 50 : boxWidth / 2;
              int boxY = speakerSprite.y + 43;
              MainCanvas.setTint(-1610612736);
              MainCanvas.graphics.fillRoundRect(centerX - (boxWidth >> 1), boxY, boxWidth, 20, 4, 4);
              MainCanvas.setTint(-16777216);
              this.renderer.setFont(0);
              this.renderer.drawText(MainCanvas.graphics, this.speakerName, centerX, boxY, 17);
            }

            // Text appears only after the slide-in reaches 37, where its top lands at y 6 (43 -
            // 37).
            if (this.expansion >= 37) {
              int textX = 130;
              if (speakerSprite.kind == -1) {
                textX = 35;
              }

              this.drawText(textX, 43 - this.expansion, !this.highlighted, 4, false);
              if (this.delay <= 0 && this.highlighted) {
                promptSprite.paint();
              }

              if (!this.highlighted) {
                // A tinted bar over the 640 by 76 banner area dims an unfocused banner.
                MainCanvas.setTint(-1610612736);
                MainCanvas.fillBar(0, 0, 640, 76);
              }
            }
          } else {
            // Centres the 150-wide bubble on the host x; pointerX is where the tail points. For
            // the selected host of kind 311 both shift right by 60, or by 120 from level 6.
            int left = -75 + this.host.x;
            int pointerX = this.host.x;
            if (this.host == MainCanvas.selected && MainCanvas.selected != null && MainCanvas.selected.kind == 311) {
              left += 60;
              pointerX += 60;
              if (MainCanvas.selected.level >= 6) {
                left += 60;
                pointerX += 60;
              }
            }

            // Keeps the bubble inside 640: host x 30 gives left -45, which clamps to 0, and host x
            // 600 gives 525, and 525 + 150 > 640 gives 490.
            if (left < 0) {
              left = 0;
            } else if (left + 150 > 640) {
              left = 490;
            }

            this.host.scrollTo(2);
            int top;
            // The bubble sits 60 above the host's measured top and is clamped so its 48-pixel
            // height ends by 360 (top 312), or pulled down to 0.
            if ((top = MenuScreen.measure(this.host.bounds[1], true) - 60) + 48 > 360) {
              top = 312;
            } else if (top < 0) {
              top = 0;
            }

            // The bubble grows 20 wide per frame up to 150 here in paint, and update waits until
            // the growth is done.
            if (this.active && this.expansion < 150) {
              this.expansion += 20;
              if (this.expansion >= 150) {
                this.expansion = 150;
              }

              MainCanvas.graphics.setColor(-1);
              // Height scales with width and grows from the bottom centre: expansion 60 gives
              // height 19 (2880 / 150), x at left + 45 and y at top + 29.
              int boxHeight = this.expansion * 48 / 150;
              int boxX = left + (150 - this.expansion >> 1);
              int boxY = top + 48 - boxHeight;
              MainCanvas.fillRect(MainCanvas.graphics, boxX, boxY, this.expansion, boxHeight);
              MainCanvas.graphics.setColor(0);
              MainCanvas.drawRect(MainCanvas.graphics, boxX, boxY, this.expansion, boxHeight);
            } else if (!this.active) {
              // Shrinks 20 per frame; once it would drop below zero the panel is cleared and stops
              // painting.
              if (this.expansion > 0) {
                this.expansion -= 20;
                if (this.expansion < 0) {
                  this.expansion = 0;
                  this.clear();
                } else {
                  MainCanvas.graphics.setColor(-1);
                  int boxHeight = this.expansion * 48 / 150;
                  int boxX = left + (150 - this.expansion >> 1);
                  int boxY = top + 48 - boxHeight;
                  MainCanvas.fillRect(MainCanvas.graphics, boxX, boxY, this.expansion, boxHeight);
                  MainCanvas.graphics.setColor(0);
                  MainCanvas.drawRect(MainCanvas.graphics, boxX, boxY, this.expansion, boxHeight);
                }
              } else {
                this.clear();
              }
            } else {
              MainCanvas.graphics.setColor(-1);
              MainCanvas.fillRect(MainCanvas.graphics, left, top, 150, 48);
              MainCanvas.graphics.setColor(0);
              MainCanvas.drawRect(MainCanvas.graphics, left, top, 150, 48);
              // The tail triangle has a 12-pixel base at the box's bottom centre and its tip at
              // pointerX, 12 pixels lower.
              int tipX = left + 75;
              int tipY = top + 48 - 1;
              MainCanvas.graphics.setColor(-1);
              MainCanvas.drawTab(MainCanvas.graphics, tipX, tipY, tipX + 12, tipY, pointerX, tipY + 12, true);
              MainCanvas.graphics.setColor(0);
              MainCanvas.drawSeparator(MainCanvas.graphics, tipX, tipY, pointerX, tipY + 12);
              MainCanvas.drawSeparator(MainCanvas.graphics, tipX + 12, tipY, pointerX, tipY + 12);
              this.renderer.setFont(1);
              this.popupLayout = this.renderer.layout(this.prefix + this.getText(), 130, false);
              // Draws two wrapped lines from lineOffset, centred in the box.
              this.renderer.draw(MainCanvas.graphics, this.prefix + this.getText(), this.popupLayout, left + 75, top + 24, this.lineOffset, 2, 3, -1, false);
            }
          }
          break;
        case 1:
          this.layout = this.renderer.layout(this.prefix + this.getText(), 575, false);
          this.drawText(20, 20, !this.highlighted, 20, true);
          // Bit 512 of the clock flips every 512 ms, so entry 40 blinks below the page.
          if ((System.currentTimeMillis() & 512L) != 0L) {
            this.renderer.setFont(0);
            this.renderer.drawText(MainCanvas.graphics, MainCanvas.textAt(40), 320, 330, 3);
          }
          break;
      }
    }

  }

  final void update() {
    if (this.ready) {
      // The sub-panel updates first, so its focus changes are seen below in the same frame.
      if (this.subPanel != null) {
        this.subPanel.update();
      }

      // An unfocused panel with no pending switch stays paused while active if its sub-panel is
      // absent or focused. If the sub-panel has also lost focus, this panel takes focus back and
      // continues.
      if (!this.highlighted && !this.pendingSwitch) {
        if (this.subPanel == null || this.subPanel.highlighted) {
          if (this.active) {
            return;
          }
        } else {
          this.highlighted = true;
        }
      }

      switch(this.mode) {
        case 0:
          if (this.host != null) {
            // The bubble counts time only when fully open or fully closed, because paint runs its
            // animation.
            if ((!this.active || this.expansion >= 150) && (this.active || this.expansion <= 0)) {
              if (++this.timer > this.delay) {
                this.timer = this.delay;
              }

              if (this.timer == this.delay) {
                this.popupLayout = this.renderer.layout(this.getText(), 130, false);
                // Each step shows the next two lines: with 5 lines, offsets 0, 2 and 4 are shown
                // before the next entry. After endIndex the bubble deactivates and paint shrinks
                // it away.
                if (this.lineOffset + 2 < this.popupLayout[0]) {
                  this.lineOffset += 2;
                  this.timer = 0;
                } else if (this.lineIndex < this.endIndex) {
                  ++this.lineIndex;
                  this.lineOffset = 0;
                  this.timer = 0;
                  this.popupLayout = this.renderer.layout(this.getText(), 130, false);
                } else {
                  this.active = false;
                }
              }
            }
            return;
          }

          titleSprite.update(MainCanvas.tick);
          speakerSprite.update(MainCanvas.tick);
          promptSprite.update(MainCanvas.tick);
          // The banner handles advancing only once it has slid in to 37, or while it slides out.
          if (!this.active || this.expansion >= 37) {
            if (!this.active) {
              if (this.expansion > -67) {
                this.expansion -= 12;
              } else if (this.pendingSwitch) {
                this.expansion = 0;
                this.active = true;
                this.lineIndex = this.pendingIndex;
                this.scrollOffset = 0;
                this.timer = 0;
              } else if (!this.isSubPanel()) {
                this.clear();
                if (this.subPanel != null) {
                  this.subPanel.clear();
                }

                this.subPanel = null;
                if (this.delay == 0 && MainCanvas.sound != null) {
                  MainCanvas.sound.stop();
                }
              }
            } else {
              if (++this.timer > this.delay) {
                this.timer = this.delay;
              }

              this.advanceScroll(4);
              // Advances automatically when the timer reaches delay; with delay 0, only the key
              // press advances.
              if (this.delay > 0 && this.timer == this.delay || this.delay <= 0 && MainCanvas.isKeyDown(16416)) {
                if (this.delay <= 0) {
                  MainCanvas.playEffect(21);
                }

                int textWidth = 475;
                if (speakerSprite.kind == -1) {
                  textWidth = 560;
                }

                this.layout = this.renderer.layout(this.prefix + this.getText(), textWidth, false);
                // Every advance restarts the reveal for the new page or entry.
                idle = false;
                this.resetScroll();
                // Pages through the current entry 4 lines at a time: with 10 lines, offsets 0, 4
                // and 8 are shown before moving on.
                if (this.scrollOffset + 4 < this.layout[0]) {
                  this.scrollOffset += 4;
                  this.timer = 0;
                } else if (this.lineIndex < this.endIndex && this.cursor < this.endIndex) {
                  // cursor is shared progress, so the advancing panel first catches it up to its
                  // own lineIndex and then steps past entries already shown.
                  if (this.cursor < this.lineIndex) {
                    this.cursor = this.lineIndex;
                  }

                  ++this.cursor;
                  // A sub-panel hands focus back to the main panel. If the new entry's second
                  // character differs from the main panel's current entry, the main panel slides
                  // out and back in with it; otherwise it just switches entries.
                  if (this.isSubPanel()) {
                    if (!MainCanvas.textAt(this.cursor).startsWith("#") || MainCanvas.textAt(this.cursor).charAt(0) == '#') {
                      this.highlighted = false;
                      MainCanvas.panel.highlighted = true;
                      if (MainCanvas.textAt(this.cursor).charAt(1) != MainCanvas.textAt(MainCanvas.panel.lineIndex).charAt(1)) {
                        MainCanvas.panel.requestSwitch(this.cursor);
                        return;
                      }

                      MainCanvas.panel.lineIndex = this.cursor;
                      return;
                    }

                    ++this.lineIndex;
                    this.scrollOffset = 0;
                    this.timer = 0;
                    this.layout = this.renderer.layout(this.getText(), 465, false);
                  } else {
                    if (MainCanvas.textAt(this.cursor).startsWith("#")) {
                      if (MainCanvas.textAt(this.cursor).charAt(0) != '#') {
                        if (this.subPanel == null) {
                          this.subPanel = new MenuPanel();
                          this.subPanel.open(null, this.renderer, this.cursor, this.endIndex, this.delay, 0);
                        } else {
                          this.subPanel.highlighted = true;
                          if (MainCanvas.textAt(this.cursor).charAt(1) != MainCanvas.textAt(this.cursor - 1).charAt(1)) {
                            this.subPanel.requestSwitch(this.cursor);
                            this.highlighted = false;
                            return;
                          }

                          this.subPanel.lineIndex = this.cursor;
                        }

                        this.highlighted = false;
                        return;
                      }

                      // For a # entry the main panel takes focus from its sub-panel. A speaker
                      // digit that differs from the previous entry makes it slide out and back in.
                      if (this.subPanel != null) {
                        this.highlighted = true;
                        this.subPanel.highlighted = false;
                      }

                      if (MainCanvas.textAt(this.cursor).charAt(1) != MainCanvas.textAt(this.cursor - 1).charAt(1)) {
                        this.highlighted = true;
                        this.requestSwitch(this.cursor);
                        return;
                      }
                    }

                    // Plain text or the same speaker: show the next entry from its first line.
                    ++this.lineIndex;
                    this.scrollOffset = 0;
                    this.timer = 0;
                    this.layout = this.renderer.layout(this.getText(), 465, false);
                  }
                } else if (this.isSubPanel()) {
                  this.stop();
                  MainCanvas.panel.stop();
                } else {
                  this.stop();
                  if (this.subPanel != null) {
                    this.subPanel.stop();
                  }
                }
              }
            }
          } else {
            // Slides in 12 per frame and is clamped at 37, so coming from -67 takes 9 frames.
            this.expansion += 12;
            if (this.expansion >= 37) {
              this.expansion = 37;
            }
          }
          break;
        case 1:
          if (++this.timer > this.delay) {
            this.timer = this.delay;
          }

          // The full-screen reveal runs for up to 20 rows.
          this.advanceScroll(20);
          this.layout = this.renderer.layout(this.prefix + this.getText(), 600, false);
          // The first key press ends the reveal by jumping revealRow to the line count. A press
          // after that closes the page by clearing MainCanvas.panel and stopping the sound.
          if (MainCanvas.isKeyDown(16416)) {
            MainCanvas.playEffect(22);
            if (revealRow < this.layout[0]) {
              idle = false;
              this.resetScroll();
              revealRow = this.layout[0];
            } else {
              idle = false;
              this.resetScroll();
              MainCanvas.panel = null;
              if (MainCanvas.sound != null) {
                MainCanvas.sound.stop();
              }
            }
          }
          break;
        default:
          break;
      }
    }

  }
}
