/*
 * Draws one of two full-screen pages chosen by mode. Stats mode draws a ball with a head sprite
 * framed by difficulty, six labelled percentage bars and the average stat at the bottom. Scores
 * mode reads a count and then name and score pairs from the entry in the constructor, shortens
 * names to the column width, highlights the row matching the current user name and scrolls the
 * rows with a slider. setup must run before paint, since it loads the font, images and geometry.
 */
package com.al.ANTM9.commonUI;

import com.al.ANTM9.GameCanvas;
import com.al.ANTM9.PetStats;
import com.al.ANTM9.PopupPanel;
import com.al.ANTM9.TamagotchiScreen;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ScoreScreen extends BaseScreen{
	/** Ranking mode.*/
	public static byte MODE_SCORES = 1;
	/** Stats mode.*/
	public static byte MODE_STATS = 0;
	private byte mode;// screen mode. 0: stats, 1: scores
	private int statsY;// Y where the first line of stats is drawn
	// Images and Sprites for Stats:
	private Image ball;
	private Sprite headSprite;
	// Geometry for Stats:
	private final int[] ballPos;
	private final int[] headOffset;
	/**
	 * Source rectangle x, y, width, height cut from the ball image.
	 */
	private final int[] ballRegion;
	/* Stat percentages*/
	private int[] percentages;
	/** Labels centered beneath the ball.*/
	public static String[] statLabels = new String[2];
	/** Label positions.*/
	private int[][] statLabelPos;
	/** Caption drawn above the average stat.*/
	public static String caption;
	// Entries for score screen:
	/** Maximum number of ranking rows shown.*/
	public static int maxVisibleRows = 10;
	/**
	 * Number of entries read from the entry; zero in stats mode.
	 */
	private int entryCount;
	private String[] names;
	/**
	 * Scores kept as strings, capped at 99999 when read.
	 */
	private String[] scores;
	public String title;
	private int[] titlePos;
	/** Visible rows.*/
	private int visibleRows;
	/** Used to know the first visible row.*/
	private int scrollIndex;
	private String ellipsis;
	/**
	 * Row index of the current user, or -1 when absent.
	 */
	private int highlightIndex;
	/** Column x positions of rank, name and score.*/
	private final int[] columnX;
	private Sprite background;
	private Layout font;
	/** Default ranking names.*/
	public static final String[] DEFAULT_NAMES=new String[]{"Ken","Jason","April","Kate","Amy","Candy","Nancy","James","Tom","Kit"};
	/** Default ranking scores.*/
	public static final int[] DEFAULT_SCORES=new int[]{910,730,720,680,600,540,500,430,280,170};

	/**
	 * Only scores mode touches the reader, reading an int count and then a string and an int per
	 * entry; stats mode ignores it.
	 */
	public ScoreScreen(MenuEntry reader, byte mode, String title) {
		super("score");
		statsY = 108;
		ballPos = new int[]{163, 94};
		headOffset = new int[]{12, 10};
		statLabelPos = new int[2][2];
		ballRegion = new int[]{55, 0, 60, 60};
		titlePos = new int[]{0, 42};
		entryCount = 0;
		ellipsis = "...";
		highlightIndex = -1;
		columnX = new int[]{38, 82, 162};
		scrollIndex = 0;
		this.title = title;
		this.mode = mode;
		if (mode == MODE_SCORES) {
			entryCount=reader.readInt();
			names = new String[entryCount];
			scores = new String[entryCount];
			for (int i = 0; i < entryCount; i++) {
				names[i] =reader.readString();
				// A score of 123456 is stored as "99999".
				scores[i] = String.valueOf(Math.min(99999, reader.readInt()));
			}
		}
	}

	protected final void setup() {
		font = GameCanvas.getFont();
		try {
			background = new Sprite(Image.createImage("/mainmenu_bg.jpg"));
		} catch (Exception e) {
		}
		if (mode == MODE_STATS) {
			try {
				ball = Image.createImage("/mainmenu_ball_1.png");
				Image headImg = Image.createImage("/head_small.png");
				// The head image is cut into a 7 by 2 frame grid.
				headSprite = new Sprite(headImg, headImg.getWidth() / 7, headImg.getHeight() / 2);
			} catch (Exception e) {
			}
			for (int i = 0; i < statLabelPos.length; i++) {
				// Labels are centred under the 60 px ball: a 30 px label gets x 163+15=178 and y
				// 94+60+14=168.
				statLabelPos[i][0] = ballPos[0] + ((ballRegion[2] - font.stringWidth(statLabels[i])) / 2);
				statLabelPos[i][1] = (ballPos[1] + ballRegion[3]) + 14;
			}
			percentages = PetStats.getStatValues();
			((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, GameCanvas.backLabel);
			return;
		}
		highlightIndex = findHighlight();
		// Rows fit in the panel height less the space between its top and y 75.
		visibleRows = PopupPanel.rowsFitting((PopupPanel.bounds[3] - (75 - PopupPanel.bounds[1])));
		truncateNames();
		titlePos[0] = (getWidth() - font.stringWidth(title)) / 2;
		((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, GameCanvas.backLabel);
	}

	/**
	 * Returns the first exact match of the current user name, or -1.
	 */
	private int findHighlight() {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(GameCanvas.userName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The name column is 162-82=80 px wide. Only prefixes shorter than the whole name are
	 * measured; at the first prefix that passes 80 px with "..." added, the name keeps one
	 * character less plus the ellipsis.
	 */
	private void truncateNames() {
		int i;
		int j;
		int width = font.stringWidth(ellipsis);
		for (i = 0; i < names.length; i++) {
			j = 1;
			while (j < names[i].length()) {
				if (font.stringWidth(names[i].substring(0, j)) + width > columnX[2] - columnX[1]) {
					names[i] = new StringBuffer().append(names[i].substring(0, j - 1)).append(ellipsis).toString();
					break;
				}
				j++;
			}
		}
	}

	/**
	 * Drops only the data of the active mode, plus the background.
	 */
	protected final void release() {
		if (mode == MODE_STATS) {
			percentages = null;
			statLabelPos = (int[][]) null;
			ball = null;
			headSprite = null;
		} else {
			names = null;
			scores = null;
		}
			background = null;
	}

	protected final void onHide() {
	}

	protected final void drawBackground(Graphics g) {
		this.background.setTransform(2);
		((Layer) this.background).setPosition(0, 0);
		this.background.paint(g);
		this.background.setTransform(0);
		((Layer) this.background).setPosition(getWidth() / 2, 0);
		this.background.paint(g);
	}

	protected final void paint(Graphics g) {
		drawBackground(g);
		GameCanvas.getTextBox().drawTitle(g, title);
		if (mode == MODE_STATS) {
			g.drawRegion(ball, ballRegion[0], ballRegion[1], ballRegion[2], ballRegion[3], 0, ballPos[0], ballPos[1], 20);
			// Difficulty starts at 1, so frame index = difficulty - 1.
			headSprite.setFrame(PetStats.getDifficulty() - 1);
			((Layer) headSprite).setPosition(ballPos[0] + headOffset[0], ballPos[1] + headOffset[1]);
			this.headSprite.paint(g);
			font.setColor(GameCanvas.progressColors[0]);
			// Six rows 30 px apart from y 108. Each has a label, a percentage right-aligned at x
			// 150 and a 130 px bar with fill 130*p/100; 45% fills 58 px.
			for (int i = 0; i < 6; i++) {
				int y = statsY + (i * 30);
				font.drawString(g, PetStats.labels[i], 20, (y - font.getHeight()) - 4, 0);
				font.drawString(g, new StringBuffer().append(percentages[i]).append("%").toString(),
						150 - font.stringWidth(new StringBuffer().append(percentages[i]).append("%").toString()), (y - font.getHeight()) - 4, 0);
				GameCanvas.getTextBox().drawBar(g, 20, y, 130, (130 * percentages[i]) / 100, new int[]{16777215, 0, PopupPanel.barFillLight, PopupPanel.barFill, PopupPanel.barFillDark});
			}
			font.setColor(GameCanvas.progressColors[1]);
			font.drawString(g, caption, (getWidth() / 2) - (font.stringWidth(caption) / 2), getHeight() - (font.getHeight() * 2), 20);
			font.drawString(g, new StringBuffer().append(PetStats.getAverageStat()).append("%").toString(),
					(getWidth() / 2) - (font.stringWidth(new StringBuffer().append(PetStats.getAverageStat()).append("%").toString()) / 2), getHeight() - font.getHeight(), 20);
		} else {
			// Rows shown run from scrollIndex to the least of entryCount, maxVisibleRows and
			// scrollIndex+visibleRows, 18 px apart, ranked i+1.
			for (int i = this.scrollIndex; i < Math.min(Math.min(this.entryCount, maxVisibleRows), this.scrollIndex + this.visibleRows); i++) {
				int y = PopupPanel.bounds[1] + ((i - this.scrollIndex) * 18);
				if (i == this.highlightIndex) {
					g.setColor(PopupPanel.colorPopup);
					g.fillRect(this.columnX[0] - 5, y - 3, PopupPanel.bounds[2] - 10, 16);
				}
				font.drawString(g, new StringBuffer().append(i + 1).append(".").toString(), this.columnX[0], y, 0);
				font.drawString(g, this.names[i], this.columnX[1], y, 0);
				font.drawString(g, this.scores[i], this.columnX[2], y, 0);
			}
			// The 5 px track sits 10 px inside the panel's right edge. The unit is track height /
			// maxVisibleRows; with 180 px and 6 visible rows, the thumb is 108 px tall at
			// scrollIndex*18.
			if (visibleRows < entryCount) {
				g.setColor(0);
				g.fillRect((PopupPanel.bounds[0] + PopupPanel.bounds[2]) - 5 - 5, PopupPanel.bounds[1], 5, PopupPanel.bounds[3] - PopupPanel.linePadding);
				int sliderSize = (PopupPanel.bounds[3] - PopupPanel.linePadding) / maxVisibleRows;
				
				g.setColor(PopupPanel.scrollColor);
				g.fillRect((PopupPanel.bounds[0] + PopupPanel.bounds[2]) - 5 - 5, PopupPanel.bounds[1] + (scrollIndex * sliderSize), 5, visibleRows * sliderSize);
			}
		}
		((GameCanvas) getCanvas()).paintBackground(g);
		((GameCanvas) getCanvas()).paintSoftKeys(g);
	}

	protected final void handleKey(int keyCode, long time) {
		// Scrolling is off while every entry fits.
		if (entryCount > visibleRows) {
				if (keyCode == -1) {
					scrollIndex = Math.max(0, this.scrollIndex - 1);
				} else if (keyCode == -2) {
					// The bottom stop is the rows drawn, at most maxVisibleRows, less visibleRows.
					// For example, 10 - 6 lets the list scroll down 4 rows.
					scrollIndex = Math.min(Math.min(this.entryCount, maxVisibleRows) - this.visibleRows, this.scrollIndex + 1);
				}
		}
	}

	/**
	 * Soft key -6 with the menu label opens the menu; -7 with the back label returns to the
	 * previous screen.
	 */
	protected final void onSoftKey(int btnCode, String btnLabel) {
		if (btnCode == -6) {
			if (GameCanvas.menuLabel.equals(btnLabel)) {
				((GameCanvas) getCanvas()).showMenu(this);
			}
		} else if (btnCode == -7 && GameCanvas.backLabel.equals(btnLabel)) {
			TamagotchiScreen.returnToScreen(this, getCanvas());
		}
	}
}
