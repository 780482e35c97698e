import javax.microedition.lcdui.Graphics;

/**
 * 메시지 다이얼로그를 처리하는 클래스.
 *
 * 다이얼로그는 현재 행 범위를 가진 뒤 틱 단위로 텍스트를 갱신한다. 화면 객체에 붙은 다이얼로그는 말풍선
 * 박스를 그리고, 독립 다이얼로그는 메시지 영역과 스킨 스프라이트를 그린다.
 */
final class Dialog
{
		// 0 : attached to a screen object : speech bubble, otherwise standalone message box
		// 1 : standalone : message page

	private int						mode;

	private Screen					owner;

	private int						reachedLine, lineIndex, endLine;
	private int						tick, timeout;
	private int						scrollOffset, lineOffset;
	private boolean					active;
	private int						slide;


	// standalone message 

	private boolean					focused = true;
	private boolean					pendingJump	= false;	
	private int						jumpTarget;



	private String					speakerName;
	private short[]					bubbleLayout;

	boolean						running;


	private static Sprite			headerIcon, footerIcon, speakerIcon;

	/**
	 * These reveal fields are static, so every Dialog shares one reveal state. resetReveal on any
	 * instance restarts it, measured with that instance's font.
	 */
	private static int				stripeWidth = 80;
	private static int				rowHeight, revealWidth;
	private static boolean			skipReveal = true;
	private static int				revealRow = 0;

	private TextFont				textFont;
	private Dialog					subDialog;
	private String					prefix = "\\5";
	private short[]					layout;

	private void drawText (int x, int y, boolean noAnim, int numLines, boolean fullPage) {
		int wrapWidth = fullPage ? 730 : 470;
		int lineH;

		textFont.setStyle (0);
		// Without a full page this gives 470-55 = 415, or 460 with no speaker icon, the same
		// widths drawMessageBox wraps with.
		wrapWidth -= 55;

		if (speakerIcon.kind == -1)
			wrapWidth += 45;

		layout = textFont.wrap (prefix + buildText(), wrapWidth, false);

		int oldClipX = Gfx.clipX (Gfx.graphics, true);
		int oldClipY = Gfx.clipY (Gfx.graphics, true);
		int oldClipW = Gfx.clipW (Gfx.graphics, true);
		int oldClipH = Gfx.clipH (Gfx.graphics, true);

		int rowY = y + revealRow * (textFont.getHeight () + textFont.getLeading ());
		lineH = 20;

		if (noAnim || skipReveal) {
			textFont.drawText (Gfx.graphics, prefix + buildText (), layout, x, y, scrollOffset, numLines, lineH, -1, false);
			return;
		}

		if (revealRow > 0)
			textFont.drawText (Gfx.graphics, prefix + buildText (), layout, x, y, scrollOffset, revealRow, lineH, -1, false);

		Gfx.fillBar (Gfx.graphics, x - 2, rowY, revealWidth, rowHeight, true);
		textFont.drawText (Gfx.graphics, prefix + buildText (), layout, x, rowY, scrollOffset + revealRow, 1, lineH, -1, false);

		// wiper effect stripe
		int stripeX = x + revealWidth - stripeWidth;
		if (stripeX > x)
			Gfx.fillBar (Gfx.graphics, stripeX, rowY, stripeWidth, rowHeight, true);

		Gfx.fillBar (Gfx.graphics, oldClipX - 2, oldClipY, oldClipW, oldClipH, true);
	}

	private void advanceReveal (int linesPerStep) {
		if (skipReveal)
			return;

		revealWidth += 40;
		// revealWidth grows 40 per tick, so one row takes 11 ticks (440 > 405). After
		// linesPerStep rows the reveal ends and skipReveal draws everything at once.
		if (revealWidth > 405) {
			revealRow++;
			revealWidth = 0;

			if (revealRow > linesPerStep - 1) {
				skipReveal = true;
				resetReveal ();
			}
		}
	}

	private void resetReveal () {
		revealRow = 0;
		rowHeight = textFont.getHeight () + textFont.getLeading ();
		revealWidth = 0;
	}

	final void attach (Screen screen, TextFont font, int startLine, int lastLine, int pauseTicks, int type) {
		detach ();
		subDialog = null;

		owner = screen;
		mode = type;

		textFont = font;
		reachedLine = startLine;
		lineIndex = startLine;
		endLine = lastLine;
		// A non-positive pause is stored as 0, which for standalone dialogs means waiting for a
		// key (see isManualAdvance).
		timeout = (pauseTicks <= 0) ? 0 : pauseTicks;
		tick = 0;

		scrollOffset = 0;
		lineOffset = 0;
		active = true;
		// Standalone boxes start 97 above rest and slide in by 12 per update up to 37. Their text
		// is drawn only once they reach 37.
		slide = -97;

		focused = true;

		if (screen != null) {
			bubbleLayout = textFont.wrap (buildText(), 210, false);
			// A bubble always auto-advances; a pause of zero or less becomes 30 ticks.
			if (timeout == 0)
				timeout = 30;
			slide = 0;
		}
		else {
			skipReveal = false;
			resetReveal ();

			pendingJump = false;
			headerIcon = new Sprite (Gfx.sprites [5], 0, 0);
			headerIcon.setFrame (0, -1);

			footerIcon = new Sprite (Gfx.sprites [5], 0, 0);
			footerIcon.setFrame (1, -1);

			speakerIcon = new Sprite (Gfx.sprites [5], 0, 0);
			speakerIcon.setFrame (2, -1);

			layout = textFont.wrap (buildText(), 405, false);

			focused = true;

			if (timeout == 0 && Gfx.dialog != null)
				Gfx.dialog.resetReveal ();
		}

		running = true;
	}

	final void detach () {
		owner = null;
		textFont = null;
		bubbleLayout = null;
		layout = null;
		running = false;
	}

	private String buildText () {
		String raw = Gfx.text (lineIndex);

		// A leading '#' followed by a digit selects the speaker icon frame and a caption text.

		// buildText also runs for bubbles, before any standalone attach has created this sprite.
		if (speakerIcon == null)
			speakerIcon = new Sprite (Gfx.sprites [5], 0, 0);

		// A "#d" line with d in 0..7 selects speaker frame d+2 and caption text d+349. Any other
		// "#x" clears both. A '#' line needs a second character or charAt(1) throws.
		if (raw.startsWith ("#")) {
			char mark = raw.charAt (1);
			if (mark >= '0' && mark <= '7') {
				speakerIcon.setFrame ((mark - '0') + 2, -1);
				raw = raw.substring (2);
				speakerName = Gfx.text ((mark - '0') + 349);
				return raw.trim ();
			}
			speakerIcon.setFrame (-1, -1);
			speakerName = null;
			return raw.trim ();
		}
			// A plain line clears the icon and the caption.
			speakerIcon.setFrame (-1, -1);
			speakerName = null;
		return raw.trim ();
	}

	final boolean isManualAdvance ()
	{
		return timeout <= 0;
	}

	private boolean isSubDialog () {
		return this == Gfx.activeDialog.subDialog;
	}

	private void jumpTo (int line) {
		active = false;
		pendingJump = true;
		jumpTarget = line;
	}

	private void deactivate () {
		active = false;
		pendingJump = false;
	}

	final void draw () {
		if (!running)
			return;

		// The sub dialog is drawn first, so this dialog paints over it.
		if (subDialog != null)
			subDialog.draw ();

		switch (mode) {

			case 0:
				if (owner != null) {
					// Centres the 230-wide bubble on the owner. The clamps below keep it inside
					// 800x480, so 570 = 800-230 and 425 = 480-55.
					int panelX = owner.x - 115;
					int anchorX = owner.x;

					if (owner == Gfx.screen && Gfx.screen != null && Gfx.screen.kind == 311)
					{
						panelX += 60;
						anchorX += 60;
						if (Gfx.screen.level >= 6) {
							panelX += 60;
							anchorX += 60;
						}
					}

					if (panelX < 0) {
						panelX = 0;
					} else if (panelX + 230 > 800) {
						panelX = 570;
					}

					owner.select (2);
					int panelY = Screen.measure (owner.rows [1], true) - 67;
					if (panelY + 55 > 480) {
						panelY = 425;
					} else if (panelY < 0) {
						panelY = 0;
					}

					if (active && slide < 230) {
						// The bubble opens in two draws (140, then 280 clamped to 230). It closes
						// in two as well: 230 to 90, then below 0, which detaches.
						slide += 140;
						if (slide >= 230) {
							slide = 230;
						}

						// Height scales with width so the bubble grows as a whole. With slide 140
						// it is 140*55/230 = 33 high, shifted right by (230-140)/2 = 45, and
						// bottom-aligned at panelY+55.
						int panelHeight = slide * 55 / 230;
						int panelLeftX = panelX + (230 - slide) / 2;
						int panelTopY = (panelY + 55) - panelHeight;

						Gfx.graphics.setColor (0xFFFFFF);
						Gfx.fillRoundRect (Gfx.graphics, panelLeftX, panelTopY, slide, panelHeight, 20);
						Gfx.graphics.setColor (0x000000);
						Gfx.drawRoundRect (Gfx.graphics, panelLeftX, panelTopY, slide, panelHeight, 20);
					} else if (!active) {
						if (slide > 0) {
							slide -= 140;
							if (slide < 0) {
								slide = 0;
								detach ();
								return;
							}

							int panelHeight = slide * 55 / 230;
							int panelLeftX = panelX + (230 - slide) / 2;
							int panelTopY = (panelY + 55) - panelHeight;

							Gfx.graphics.setColor (0xFFFFFF);
							Gfx.fillRoundRect (Gfx.graphics, panelLeftX, panelTopY, slide, panelHeight, 20);
							Gfx.graphics.setColor (0x000000);
							Gfx.drawRoundRect (Gfx.graphics, panelLeftX, panelTopY, slide, panelHeight, 20);
						} else {
							detach ();
							return;
						}
					} else {
						Gfx.graphics.setColor (0xFFFFFF);
						Gfx.fillRoundRect (Gfx.graphics, panelX, panelY, 230, 55, 20);
						Gfx.graphics.setColor (0x000000);
						Gfx.drawRoundRect (Gfx.graphics, panelX, panelY, 230, 55, 20);

						int anchorPanelX = panelX + 115;
						int anchorPanelY = panelY + 55 - 1;

						Gfx.graphics.setColor (0xFFFFFF);
						Gfx.drawArrow (Gfx.graphics, anchorPanelX, anchorPanelY, anchorPanelX + 12, anchorPanelY, anchorX, anchorPanelY + 12, true);

						Gfx.graphics.setColor (0x000000);
						Gfx.drawLine (Gfx.graphics, anchorPanelX, anchorPanelY, anchorX, anchorPanelY + 12, true);
						Gfx.drawLine (Gfx.graphics, anchorPanelX + 12, anchorPanelY, anchorX, anchorPanelY + 12, true);

						textFont.setStyle (1);
						bubbleLayout = textFont.wrap (prefix + buildText(), 210, false);

						textFont.drawText (Gfx.graphics, prefix + buildText (), bubbleLayout, anchorPanelX, panelY + 27, lineOffset, 2, 3, -1, false);
					}
				}
				else {
					drawMessageBox ();
				}
				break;

			case 1:
				layout = textFont.wrap (prefix + buildText(), 740, false);
				drawText (30, 20, !focused, 20, true);

				// Bit 512 of the clock toggles the prompt about every half second.
				if ((System.currentTimeMillis () & 512L) != 0L) {
					textFont.setStyle (0);
					textFont.drawString (Gfx.graphics, Gfx.text (40), 400, 450, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
		}
	}

	/** 독립 다이얼로그의 메시지 창과 아이콘을 그린다. */
	private void drawMessageBox () {

		int textW = 415;
		if (speakerIcon.kind == -1)
			textW = 460;

		layout = textFont.wrap (prefix + buildText(), textW, false);

		headerIcon.x = 400;
		headerIcon.y = slide;

		speakerIcon.x = 135;
		speakerIcon.y = slide + 7;

		footerIcon.x = 625;
		footerIcon.y = 97;

		headerIcon.paint ();

		if (!focused)
			speakerIcon.reset (0);
		speakerIcon.paint ();

		if (speakerName != null) {
			textFont.drawWrapped (speakerName, null);
			int by = speakerIcon.y + 62;

			if (containsSpace (speakerName)) {
				String line1 = "";
				String line2 = "";
				int j = 0;

				// Splits the caption after the first space, drawing the two parts 25 pixels apart.
				// line1 keeps that space.
				for (; j < speakerName.length (); j++) {
					line1 = line1 + speakerName.charAt (j);
					if (speakerName.charAt (j) == ' ') {
						j++;
						break;
					}
				}

				for (; j < speakerName.length (); j++)
					line2 = line2 + speakerName.charAt (j);

				textFont.setStyle (0);
				textFont.drawString (Gfx.graphics, line1, 65, by - 25, Graphics.TOP | Graphics.LEFT);
				textFont.drawString (Gfx.graphics, line2, 65, by, Graphics.TOP | Graphics.LEFT);
			}
			else {
				textFont.setStyle (0);
				textFont.drawString (Gfx.graphics, speakerName, 65, by, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (slide < 37)
			return;

		int textX = 220;
		if (speakerIcon.kind == -1)
			textX = 165;

		// At rest slide is 37, giving a text offset of 6.
		drawText (textX, 43 - slide, !focused, 4, false);

		if (timeout <= 0 && focused)
			footerIcon.paint ();

		// An unfocused dialog is dimmed, and its speaker icon is held at frame 0 above.
		if (!focused) {
			Gfx.setTranslucency (0xa0000000);
			Gfx.fillRect (Gfx.graphics, 0, 0, 800, 76);
		}
	}

	final void update () {
		if (!running)
			return;

		if (subDialog != null)
			subDialog.update ();

		// While unfocused and not waiting on a jump, an active dialog is frozen so only the other
		// dialog of the pair takes input. If the sub dialog is frozen too, this one unfreezes so
		// the pair cannot both stall.
		if (!focused && !pendingJump) {
			if (subDialog != null && !subDialog.focused) {
				focused = true;
			} else if (active)
				return;
		}

		switch (mode) {

			case 0:
				if (owner != null)
				{
					// No ticks count while the bubble is growing or shrinking.
					if ((active && slide < 230) || (!active && slide > 0))
						return;

					if (++tick > timeout)
						tick = timeout;

					if (tick == timeout) {
						bubbleLayout = textFont.wrap (buildText (), 210, false);

						// Each timeout step moves on two wrapped rows, the number shown at once
						// in a bubble. When the rows run out the next line starts, and after
						// endLine the bubble closes.
						if (lineOffset + 2 < bubbleLayout [0]) {
							// reveal text by stepping offset
							lineOffset += 2;
							tick = 0;
							return;

						}

						if (lineIndex < endLine) {
							// 다음 메시지 행으로 이동한다.
							lineIndex++;

							lineOffset = 0;
							tick = 0;
							bubbleLayout = textFont.wrap (buildText (), 210, false);
							return;
						}

						active = false;
					}

					return;
				}

				headerIcon.animate (Gfx.animTick);
				speakerIcon.animate (Gfx.animTick);
				footerIcon.animate (Gfx.animTick);

				if (active && slide < 37) {
					slide += 12;
					if (slide >= 37)
						slide = 37;
					return;
				}

				if (!active) {
					if (slide > -97) {
						slide -= 12;
						return;
					}

					// After sliding out, a pending jump brings the box back from 0 with the target
					// line instead of closing it.
					if (pendingJump) {
						slide = 0;
						active = true;
						lineIndex = jumpTarget;
						scrollOffset = 0;
						tick = 0;
						return;
					}

					// Only the main dialog detaches here, taking its sub dialog with it.
					if (!isSubDialog ()) {
						detach ();
						if (subDialog != null)
							subDialog.detach ();
						subDialog = null;
						if (timeout == 0 && Gfx.dialog != null)
							Gfx.dialog.deactivate ();
					}
					return;
				}

				if (++tick > timeout)
					tick = timeout;

				advanceReveal (4);

				if ((timeout > 0 && tick == timeout) || (timeout <= 0 && Gfx.keyPressed (16416)))
				{
					if (timeout <= 0)
						Gfx.playSound (21);

					int targetTextW = 415;
					if (speakerIcon.kind == -1)
						targetTextW = 460;
					layout = textFont.wrap (prefix + buildText(), targetTextW, false);

					skipReveal = false;
					resetReveal ();

					// Steps four rows at a time, the number drawText shows per box.
					if (scrollOffset + 4 < layout [0]) {
						scrollOffset += 4;
						tick = 0;
						return;
					}

					// reachedLine is the furthest line either dialog has reached. It first catches
					// up to lineIndex so a line already shown is not repeated.
					if (this.lineIndex < endLine && reachedLine < endLine) {
						if (reachedLine < this.lineIndex)
							reachedLine = this.lineIndex;
						reachedLine++;

						if (isSubDialog ()) {
							if (Gfx.text (reachedLine).startsWith ("#") && Gfx.text (reachedLine).charAt (0) != '#') {
								this.lineIndex++;
								scrollOffset = 0;
								tick = 0;
								layout = textFont.wrap (buildText (), 405, false);
								return;
							}

							focused = false;
							Gfx.activeDialog.focused = true;

							// The character after '#' picks the speaker icon. A different one
							// makes the main dialog slide out and back in on the new line; the
							// same one just swaps the line in place.
							if (Gfx.text (reachedLine).charAt (1) != Gfx.text (Gfx.activeDialog.lineIndex).charAt (1)) {
								Gfx.activeDialog.jumpTo (reachedLine);
								return;
							}

							Gfx.activeDialog.lineIndex = reachedLine;
							return;
						}

						if (Gfx.text (reachedLine).startsWith ("#")) {
							if (Gfx.text (reachedLine).charAt (0) != '#') {
								if (subDialog == null) {
									subDialog = new Dialog ();
									subDialog.attach (null, textFont, reachedLine, endLine, timeout, 0);
								} else {
									subDialog.focused = true;

									if (Gfx.text (reachedLine).charAt (1) != Gfx.text (reachedLine - 1).charAt (1)) {
										subDialog.jumpTo (reachedLine);
										focused = false;
										return;
									}

									subDialog.lineIndex = reachedLine;
								}
								focused = false;
								return;
							}

							if (subDialog != null) {
								focused = true;
								subDialog.focused = false;
							}

							if (Gfx.text (reachedLine).charAt (1) != Gfx.text (reachedLine - 1).charAt (1)) {
								focused = true;
								jumpTo (reachedLine);
								return;
							}
						}

						this.lineIndex++;
						scrollOffset = 0;
						tick = 0;
						layout = textFont.wrap (buildText (), 405, false);
						return;
					}

					// 마지막 메시지 행에 도달하면 다이얼로그를 닫는다.
					if (isSubDialog ()) {
						deactivate ();
						Gfx.activeDialog.deactivate ();
					} else {
						deactivate ();
						if (subDialog != null) {
							subDialog.deactivate ();

						}
					}
				}
				break;

			case 1:
				if (++tick > timeout)
					tick = timeout;

				advanceReveal (20);

				layout = textFont.wrap (prefix + buildText(), 740, false);

				if (Gfx.keyPressed (16416)) {
					Gfx.playSound (22);

					// The first key press shows every row at once; the second closes the page and
					// clears activeDialog.
					if (revealRow < layout [0]) {
						skipReveal = false;
						resetReveal ();
						revealRow = layout [0];
					}
					else {
						skipReveal = false;
						resetReveal ();
						Gfx.activeDialog = null;
						Gfx.dialog.deactivate ();

						// 페이지를 닫은 뒤 잠시 대기한다.
						if (Gfx.fastReveal && !Gfx.paused) {
							try
							{
								// Blocks this update for half a second.
								Thread.sleep (500);
							}
							catch (Exception e) {
							}
						}
					}
				}
				break;
		}
	}

	private boolean containsSpace (String s) {
		int i = 0;
		for (; i < s.length (); i++)
			if (s.charAt (i) == ' ')
				return true;
		return false;
	}
}
