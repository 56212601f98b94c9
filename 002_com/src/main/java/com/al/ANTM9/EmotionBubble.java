/*
 * Drives the pet's speech bubble. On each updateAll call, updateTimers first decides, while no
 * bubble shows, whether to start text; advanceText then scrolls a shown bubble one line every
 * scrollDelay calls and hides it after the last page. scrollPos is the shared state, with -1
 * meaning hidden, and both start methods check it, so a shown bubble is never replaced. Texts come
 * from the static qaTable and emotionTexts, which must be filled before use, and the choice
 * depends on PetStats averages and weighted picks. Pending texts and their purchase or exit flags
 * hand control back to the TamagotchiScreen listener once the bubble closes.
 */
package com.al.ANTM9;

import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Graphics;

public final class EmotionBubble {
	/**
	 * Bubble rectangles as {x, y} and {width, height}. index is never changed here, so entry 0 is
	 * always used; sizes[0] also drives wrapping and auto-scroll.
	 */
	private int[][] origins = { { 5, 36 }, { 5, 36 } };
	private int[][] sizes = { { 230, 65 }, { 230, 65 } };

    public static int frameCount = 4;
	public static String framePrefix = "/emotion";
	public static String frameName = "head";
	public static String frameExt = ".png";

    private int index = 0;

    /**
     * -1 means no bubble is shown; otherwise this is the first visible entry of lines.
     */
    private byte scrollPos = -1;

    private Layout font;

    public static String[][] emotionTexts;
	public static String[][][] qaTable;

	private String[] lines;
	
	private byte animState = 3;

    private boolean purchasePending = false;
    private boolean exitPending = false;
	
	private PetStats stats;
	
	private TamagotchiScreen listener;

    private long lastTick = System.currentTimeMillis();
	/**
	 * The first idle wait is 5 to 9 seconds (a random 0 to 4, plus 5, times 1000); later waits are
	 * 10 to 19 seconds.
	 */
	private long nextInterval = (5 + Math.abs(GameCanvas.random.nextInt() % 5)) * 1000;

	/**
	 * Counts idle intervals down and starts at 2 or 3.
	 */
	private int actionCounter = 2 + Math.abs(GameCanvas.random.nextInt() % 2);
	private int lastRandom = -1;

    private String pendingText = null;
    private int pendingKind = 0;
    private byte pendingType = 0;

    private int emotionIndex = 0;

    private int scrollTicks = 0;
    private int scrollDelay = 100;
	
    public EmotionBubble(final PetStats stats, final Layout font, final MenuEntry screen, final TamagotchiScreen listener) {
        this.stats = stats;
        this.font = font;
	    this.listener = listener;
    }

	public final void scrollUp() {
		if (scrollPos > 0) {
			scrollPos--;
		}
	}

    /**
     * With font height 12 a bubble shows (65 - 4) / 12 = 5 rows, so 8 lines allow scrollPos 0 to
     * 3. A hidden bubble (-1) never scrolls.
     */
    public final void scrollDown() {
        // Disallow scrolling past end.
        if (scrollPos > -1 && scrollPos < lines.length - ((sizes[index][1] - 4) / font.getHeight())) {
            scrollPos++;
        }
    }
 
	public final void startEmotion(final byte kind, final byte mood) {
		// Text is wrapped to the bubble width less 10 px of margins and one CJK character width.
		if (scrollPos == -1) {
            scrollPos = 0;

			listener.playBackgroundMusic();
			
            // qaTable[kind][mood] must not be empty.
            lines = font.wrap(qaTable[kind][mood][randomIndex(qaTable[kind][mood].length)], sizes[0][0] - 10 - GameCanvas.cjkCharWidth);

			listener.setSoftKeys(GameCanvas.menuLabel, GameCanvas.dismissLabel);
		}
	}

    /**
     * The previous pick is shared by every list; a one-entry list returns its only index even
     * right after a pick of 0.
     */
    private int randomIndex(final int length) {
		int random;

		// Never repeat the previous pick, unless there is no other.
		while ((random = Math.abs(GameCanvas.random.nextInt() % length)) == lastRandom && length > 1) { }

		lastRandom = random;
		return lastRandom;
	}

    /**
     * Stores text for a later idle tick. Once that text has shown and closed, kind 1 raises the
     * purchase popup and kind 2 exits.
     */
    public final void setPending(final String text, final int kind) {
        pendingText = text;
        pendingKind = kind;
    }

    public final void startPending() {
        if (scrollPos == -1) {
		    scrollPos = 0;

		    lines = font.wrap(pendingText, sizes[0][0] - 10 - GameCanvas.cjkCharWidth);

            listener.setSoftKeys(GameCanvas.menuLabel, GameCanvas.dismissLabel);
        }
    }

    public final int getScrollPos() {
		return scrollPos;
	}

    public final void hideBubble() {
		scrollPos = -1;
        listener.setSoftKeys(GameCanvas.menuLabel, null);
	}

	public final byte getAnimState() {
		return animState;
	}

    public final void setAnimState(final byte animState) {
        this.animState = animState;
    }

	/**
	 * Runs only while no bubble shows. A pending purchase, then a pending exit, takes priority
	 * over everything else.
	 */
	public final void updateTimers() {
		if (scrollPos == -1) {
            if (purchasePending) {
                listener.showPurchasePopup();
            } else if (exitPending) {
                listener.exitMidlet();
            } else {
                // Check interval.
                if (System.currentTimeMillis() - lastTick >= nextInterval && !listener.isFilling()) {
                    // Reset last update time and next interval.
                    lastTick = System.currentTimeMillis();

                    nextInterval = (10 + Math.abs(GameCanvas.random.nextInt() % 10)) * 1000;

                    // actionCounter cycles 2, 1, 0. At 2 a neutral bubble shows, at 1 the mood is
                    // checked, and at 0 a bubble for a stat from PetStats.pickWeightedStat shows.
                    if (actionCounter == 0) {
                        // Reset action counter.
                        actionCounter = 2 + Math.abs(GameCanvas.random.nextInt() % 2);

                        if (actionCounter > 2) {
                            actionCounter = 2;
                        }

                        // Start random animation.
                        animState = mapEmotion(stats.pickWeightedStat());
				
                        startEmotion(animState, (byte) 0);
                    } else if (actionCounter == 1) { 
                        actionCounter--;

                        // An average stat under 5 queues a text that, once shown, leads to the
                        // purchase popup.
                        if (stats.pickMood() == 1) {
                            emotionIndex = stats.pickMood();

                            setPending(emotionTexts[emotionIndex][randomIndex(emotionTexts[emotionIndex].length)], 1);
                        } else if (animState != 3) {
					        startEmotion((byte) 3, (byte) 2);

					        listener.setShowingLoss(true);

					        // Decrement the stat tied to the current animation.
					        final byte statValue = pickNextType();

					        stats.subtractStat(statValue, TamagotchiScreen.scoreDeltas[statValue]);
                        } else {
                            // Mood 0 or 2 queues an ordinary text; no mood (-1) shows a neutral
                            // bubble.
                            emotionIndex = stats.pickMood();

                            if (emotionIndex == 1) {
                                setPending(emotionTexts[emotionIndex][randomIndex(emotionTexts[emotionIndex].length)], 1);
                            } else if (emotionIndex != -1) {
                                setPending(emotionTexts[emotionIndex][randomIndex(emotionTexts[emotionIndex].length)], 0);
                            } else {
                                startEmotion((byte) 3, (byte) 0);
                            }
                        }
                    } else {
					    actionCounter--;

					    startEmotion((byte) 3, (byte) 0);
				    }
                } else if (pendingText != null) { // Start pending bubble texts.
                    startPending();
                    pendingText = null;

                    // The flag is acted on in a later tick, after this text has scrolled through
                    // and the bubble hides.
                    if (pendingKind == 1) {
                        purchasePending = true;
					} else if (pendingKind == 2) {
                        exitPending = true;
                    }
                }
            }
        }
    }

	public final void updateAll() {
        updateTimers();
        advanceText();
	}

    /**
     * Scrolling is counted in calls, not in time.
     */
    public final void advanceText() {
		// Advance frame.
        if (scrollPos != -1) {
            // Update ticks.
            scrollTicks++;

            if (scrollTicks >= scrollDelay) {
                // Reset ticks.
                scrollTicks = 0;

                // Every scrollDelay updates the text scrolls one line, and at the last position the
                // bubble hides. 8 lines in 5 rows stay up for 400 updates.
                if (scrollPos < lines.length - ((sizes[0][1] - 4) / font.getHeight())) {
                    scrollPos++;
                } else {
                    hideBubble();
                }
            }
        }
	}
	
	public final void paint(final Graphics g) {
		if (scrollPos != -1) {
			paintBubble(g);
        }
	}
	
	/**
	 * Seven nested rounded rectangles draw a beveled frame and a white face. The visible rows of
	 * text from scrollPos are then drawn 5 px in and 4 px down; anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	public final void paintBubble(final Graphics g) {
        g.setColor(0xD5D5D5);
		g.fillRoundRect(origins[index][0] - 2, origins[index][1] - 1, sizes[index][0] + 4, sizes[index][1] + 3, 6, 6);

        g.setColor(0x000000);
		g.drawRoundRect(origins[index][0] - 2, origins[index][1] - 1, sizes[index][0] + 4, sizes[index][1] + 3, 6, 6);

        g.setColor(0x878787);
		g.drawRoundRect(origins[index][0] - 1, origins[index][1], sizes[index][0] + 2, sizes[index][1] + 1, 6, 6);

        g.setColor(0xD5D5D5);
		g.drawRoundRect(origins[index][0], origins[index][1] + 1, sizes[index][0], sizes[index][1] - 1, 6, 6);

        g.setColor(0x000000);
		g.drawRoundRect(origins[index][0] + 1, origins[index][1] + 2, sizes[index][0] - 2, sizes[index][1] - 3, 6, 6);

        g.setColor(0xFFFFFF);
        g.fillRoundRect(origins[index][0] + 2, origins[index][1] + 2, sizes[index][0] - 3, sizes[index][1] - 3, 6, 6);

        g.setColor(0x000000);
        g.drawRoundRect(origins[index][0] + 2, origins[index][1] + 2, sizes[index][0] - 3, sizes[index][1] - 3, 6, 6);

        font.setColor(GameCanvas.progressColors[0]);
		for (int i = 0; i < (sizes[index][1] - 4) / font.getHeight(); i++) {
            if (scrollPos + i < lines.length) {
				font.drawString(g, lines[scrollPos + i], origins[index][0] + 5, origins[index][1] + i * font.getHeight() + 4, 20);
            }
		}
	}

    public final byte getPendingType() {
        return pendingType;
    }

	/**
	 * Maps the current animation back to a stat that mapEmotion could have turned into it: 8 gives
	 * 1 or 4, and 2 gives 5. Any other state, such as 3, keeps the previous pendingType.
	 */
	public final byte pickNextType() {
        if (animState == 6) {
            pendingType = (Math.abs(GameCanvas.random.nextInt() % 2) == 0 ? (byte) 3 : (byte) 4);
        } else if (animState == 0 || animState == 1) {
            pendingType = 2;
        } else if (animState == 2) {
            pendingType = 5;
        } else if (animState == 7) {
            pendingType = 0;
        } else if (animState == 8) {
            pendingType = (Math.abs(GameCanvas.random.nextInt() % 2) == 0 ? (byte) 1 : (byte) 4);
        }

        return pendingType;
    }

	/**
	 * Maps a stat index to an animation state.
	 * @param stat stat index.
	 * @return animation state.
	 */
	public final byte mapEmotion(final byte stat) {
		// Stats 2 and 4 choose between two animations by this coin flip; a stat outside 0 to 5
		// maps to 0.
		final int random = Math.abs(GameCanvas.random.nextInt() % 2);
		
        int mapped = 0;

		switch (stat) {
            case 1:
		        mapped = 8;
                break;
            case 3:
		        mapped = 6;
                break;
            case 4:
		        mapped = (random == 0 ? 6 : 8);
                break;
            case 0:
		        mapped = 7;
                break;
            case 5:
		        mapped = 2;
				break;
            case 2:
		        mapped = (random == 0 ? 0 : 1);
                break;
        }

		return (byte) mapped;
	}

    public final void resetTimer() {
        lastTick = System.currentTimeMillis();
    }

	/**
	 * emotionTexts and qaTable are static, so clearing them here affects every instance until they
	 * are filled again.
	 */
	protected final void releaseResources() {
		listener = null;
		
		origins = null;
		sizes = null;
		
		font = null;
		
		emotionTexts = null;
		qaTable = null;
		
		lines = null;
    }

    public static final MenuEntry loadEmotionFrames() {
        // Entry 0 holds the frame count as decimal text bytes and entries 1 to frameCount hold the
        // image data, hence frameCount + 1 slots.
        byte[][] frameSet = new byte[frameCount + 1][];

		frameSet[0] = Integer.toString(frameCount).getBytes();

        // Load each frame image.
		for (int i = 0; i < frameCount; i++) {
			// With difficulty 1, frame 1 comes from /emotion/head1/emotion_head1_1.png.
			frameSet[i + 1] = GameCanvas.loadResource(new StringBuffer().append(framePrefix).append("/").append(frameName).append(PetStats.getDifficulty()).append(framePrefix).append("_").append(frameName).append(PetStats.getDifficulty()).append("_").append(i + 1).append(frameExt).toString()).getData();
        }

        return new MenuEntry(2, "Tama Emotion", MenuEntry.pack(frameSet), null);
    }
}
