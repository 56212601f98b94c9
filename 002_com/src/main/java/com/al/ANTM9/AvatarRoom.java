/*
 * Shows a carousel of 13 avatars as three heads on balls in the left, centre and right slots. The
 * player spins it with the left and right keys and picks the centred avatar with fire. setup reads
 * the id/name list from the MenuEntry it was given, in the same layout buildPage writes, then
 * loads the images and derives every slot position from the screen size. Input only sets
 * spinState; update then moves curX/curY over six eased ticks, snaps them back to the rest slots
 * and calls rotate to shift selectedIndex, while paintHeads draws the avatars that sit around
 * frontIndex. A confirmed pick waits 1500 ms, then routes a "Set Avatar" page and a score sync
 * through MessageRouter and removes the screen.
 */
package com.al.ANTM9;

import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.util.GameInputListener;
import com.al.bpgamedev.util.Layout;
import com.al.bpgamedev.util.MenuEntry;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class AvatarRoom extends BaseScreen implements GameInputListener {
    /**
     * Dialog title and text shown by handleKey when the centred avatar's id is reported as
     * eliminated.
     */
    public static String eliminatedText;
    public static String eliminatedTitle;
    /**
     * Number of avatars. It sizes the name and id arrays, the wrap of selectedIndex and
     * frontIndex, the page label and the page buildPage writes.
     */
    private static int avatarCount = 13;
    public static String[] avatarNames = new String[avatarCount];
    /**
     * Default ids 1..13, replaced in setup by the ids read from the stream. Ids are 1-based,
     * because update indexes GameCanvas.bodyTypes with id - 1.
     */
    private static int[] avatarIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    private Layout font;
    /**
     * Source of the avatar list; setup reads it once and then sets it to null.
     */
    private MenuEntry dataStream;
    private int progress = 100;
    /**
     * Index 0 holds the small head sheet and index 1 the big one. Each is cut into 7 columns by 2
     * rows of frames, and a frame number is the avatar's position in avatarNames.
     */
    private Sprite[] headSprites = new Sprite[2];
    private Sprite arrowSprite;
    /**
     * ballImages[1] is drawn whole as the large ball; ballImages[0] is a sheet from which
     * headRegions cuts the balls for the other slots.
     */
    private Image[] ballImages = new Image[2];
    private Sprite backgroundSprite;
    private Image reflectionImage;
    /**
     * Source rectangles {x, y, width, height} in ballImages[0]: row 0 is a 60 px ball and row 1 a
     * 68 px ball. ballFrames picks the row for each slot.
     */
    private final int[][] headRegions = new int[][]{new int[]{55, 0, 60, 60}, new int[]{115, 0, 68, 68}};
    /**
     * Rest positions of the left (0), centre (1) and right (2) slots. curX/curY start equal to
     * them, move during a spin and are snapped back when it ends.
     */
    private int[] headX = new int[3];
    private int[] headY = new int[3];
    private int[] curX = new int[3];
    private int[] curY = new int[3];
    /**
     * Off-stage x positions beyond the side slots, where the fourth ball that enters during a spin
     * starts; baseY is its y.
     */
    private int[] sideX = new int[2];
    private int baseY;
    /**
     * Current position of that entering ball. trailX[0] is used for spinState 1 and trailX[1] for
     * -1.
     */
    private int[] trailX = new int[2];
    private int trailY;
    private int[] arrowX = new int[2];
    private int arrowY;
    /**
     * selectedIndex is the centred avatar. frontIndex is the avatar in the left slot, kept at
     * selectedIndex - 1 wrapped into 0..avatarCount-1 by updateFront.
     */
    private int selectedIndex;
    private int frontIndex;
    /**
     * 0 when idle, and 1 or -1 while a spin runs. update animates from it, and both key handlers
     * ignore input while it is non-zero.
     */
    private int spinState = 0;
    /**
     * Unit displacements set in setup as distance / steps. Each tick moves by a unit times an
     * easeTable weight, and the tmp fields hold these per-tick products.
     */
    private int stepX;
    private int tmpDx;
    private int stepY;
    private int tmpDy;
    /**
     * Equal to the sum of easeTable (6+5+4+3+2+1 = 21), so animElapsed reaches it after exactly
     * six ticks and the weighted moves add up to the whole distance in units.
     */
    private int steps = 21;
    private int[] easeTable = new int[]{6, 5, 4, 3, 2, 1};
    private int sideStepX;
    private int tmpSideX;
    private int sideStepY;
    private int tmpSideY;
    /**
     * animElapsed sums the weights used so far (6, 11, 15, 18, 20, 21); animStep is the next index
     * into easeTable.
     */
    private int animElapsed = 0;
    private int animStep = 0;
    /**
     * Set by a spin key. paintArrows keeps each flag for three paints, counting its frame up to
     * the matching *Frames value of 2 before clearing it.
     */
    private boolean arrowRightActive = false;
    private boolean arrowLeftActive = false;
    private int arrowRightFrame = 0;
    private int arrowRightFrames = 2;
    private int arrowLeftFrame = 0;
    private int arrowLeftFrames = 2;
    /**
     * Per-slot ball size, 0 small and 1 large, which also picks the head sheet. The centre starts
     * large.
     */
    private int[] ballFrames = new int[]{0, 1, 0};
    /**
     * True from a confirmed pick until update commits it 1500 ms after selectStart.
     */
    private boolean selecting = false;
    private long selectStart;
    private int[] namePos = new int[2];
    /**
     * Cycles 0..5 only while selecting. paintHeads hides the selected head for ticks 3..5 of each
     * cycle, making it blink.
     */
    private int animTick = 0;
    /**
     * Added to the centre slot's y in setup; every other position is derived from that slot, so
     * the whole carousel shifts with it.
     */
    private int yOffset = 0;

    public AvatarRoom(Layout font, MenuEntry stream) {
        // The timestamp gives each instance a distinct name for removeScreen.
        super(new StringBuffer().append("AvatarRoom").append(System.currentTimeMillis()).toString());
        this.font = font;
        this.dataStream = stream;
    }

    /**
     * Reads the avatar list, loads the images and lays out every position. Each position derives
     * from headX[1] and headY[1], so changing one offset moves the whole layout.
     */
    protected final void setup() {
        ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);
        // Discards the leading count field. The loop always reads avatarCount id/name pairs,
        // matching what buildPage packs.
        this.dataStream.readInt();
        avatarNames = new String[avatarCount];
        avatarIds = new int[avatarCount];
        for (int i = 0; i < avatarCount; i++) {
            avatarIds[i] = this.dataStream.readInt();
            avatarNames[i] = this.dataStream.readString();
        }
        this.dataStream = null;
        // A failed image load ends this block at once with nothing reported, leaving the later
        // positions and steps at their defaults.
        try {
            Image headSmall = Image.createImage("/head_small.png");
            // The head sheets are cut into 7 x 2 frames, enough for 13 avatars.
            this.headSprites[0] = new Sprite(headSmall, headSmall.getWidth() / 7, headSmall.getHeight() / 2);
            Image headBig = Image.createImage("/head_big.png");
            this.headSprites[1] = new Sprite(headBig, headBig.getWidth() / 7, headBig.getHeight() / 2);
            this.backgroundSprite = new Sprite(Image.createImage("/mainmenu_bg.jpg"));
            this.reflectionImage = Image.createImage("/reflection.png");
            this.ballImages[1] = Image.createImage("/mainmenu_ball_2.png");
            this.ballImages[0] = Image.createImage("/mainmenu_ball_1.png");
            Image arrows = Image.createImage("/arrows_hor.png");
            this.arrowSprite = new Sprite(arrows, arrows.getWidth() / 2, arrows.getHeight());
            this.headX[1] = (getWidth() / 2) - (this.headRegions[1][2] / 2);
            // The centre ball's top lies its own height plus 95 px above the bottom of the screen.
            this.headY[1] = ((getHeight() - this.ballImages[1].getHeight()) - 95) + this.yOffset;
            // The left slot is a small ball's width plus 10 px left of the centre and 50 px
            // higher; the right slot mirrors it past the large ball's width.
            this.headX[0] = (this.headX[1] - this.headRegions[0][2]) - 10;
            this.headY[0] = this.headY[1] - 50;
            this.headX[2] = (this.headX[1] + this.headRegions[1][2]) + 10;
            this.headY[2] = this.headY[0];
            this.sideX[0] = (this.headX[0] - this.headRegions[0][2]) - 5;
            this.sideX[1] = (this.headX[2] + this.headRegions[0][2]) + 5;
            // Entering ball's y: 7/4 of the 50 px rise above the side slots, which is 350 / 4 = 87
            // px above headY[0] with integer division.
            this.baseY = this.headY[0] - (((this.headY[1] - this.headY[0]) * 7) / 4);
            for (int i = 0; i < this.curX.length; i++) {
                this.curX[i] = this.headX[i];
                this.curY[i] = this.headY[i];
            }
            this.trailX[0] = this.sideX[0];
            this.trailX[1] = this.sideX[1];
            this.trailY = this.baseY;
            // namePos[0] is the x of the name text and namePos[1] its y; the arrows share that y.
            this.namePos[0] = (getWidth() - this.font.stringWidth(avatarNames[this.selectedIndex])) / 2;
            // The name line sits 5/4 of the large ball's height below the centre slot's top,
            // centred on the font height.
            this.namePos[1] = (this.headY[1] + ((this.ballImages[1].getHeight() * 5) / 4)) - (this.font.getHeight() / 2);
            this.arrowX[0] = this.headX[1] - 20;
            this.arrowX[1] = (this.headX[1] + this.headRegions[1][2]) + 10;
            this.arrowY = this.namePos[1];
            // The gap between the centre and right slots is 68 + 10 = 78 px, so stepX = 78 / 21 =
            // 3. The eased moves cover 63 px, and the snap at the end of a spin supplies the rest.
            this.stepX = (this.headX[2] - this.headX[1]) / this.steps;
            // A 50 px rise gives 50 / 21 = 2 px per unit.
            this.stepY = (this.headY[1] - this.headY[2]) / this.steps;
            this.sideStepX = (this.sideX[1] - this.headX[2]) / this.steps;
            // An 87 px rise gives 87 / 21 = 4 px per unit.
            this.sideStepY = (this.headY[0] - this.baseY) / this.steps;
            this.selectedIndex = 0;
            updateFront();
            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops the image and array references so that they can be collected.
     */
    protected final void release() {
        for (int i = 0; i < this.headSprites.length; i++) {
            this.headSprites[i] = null;
        }
        this.headSprites = null;
        this.arrowSprite = null;
        this.ballImages = null;
        this.backgroundSprite = null;
        this.reflectionImage = null;
        this.headX = null;
        this.headY = null;
        this.curX = null;
        this.curY = null;
        this.sideX = null;
        this.trailX = null;
        this.arrowX = null;
        this.easeTable = null;
        this.ballFrames = null;
        System.gc();
    }

    /**
     * Runs once per tick: first commits a pending pick, then advances any spin, then swaps the
     * ball sizes at the spin's midpoint.
     */
    protected final void update() {
        if (this.selecting) {
            this.animTick++;
            if (this.animTick >= 6) {
                this.animTick = 0;
            }
            // After 1500 ms the pick is committed, and the scores are reset and saved before the
            // page is routed. MessageRouter handles each title only once until its reset(), so a
            // second "Set Avatar" in a session returns 3 without being dispatched.
            if (this.selectStart + 1500 <= System.currentTimeMillis()) {
                this.selecting = false;
                ((GameCanvas) getCanvas()).resetScores();
                GameCanvas.saveScores();
                // The page carries the avatar id and the body type found at bodyTypes[id - 1].
                byte[][] args = new byte[2][];
                args[0] = Integer.toString(avatarIds[this.selectedIndex]).getBytes();
                args[1] = Integer.toString(GameCanvas.bodyTypes[avatarIds[this.selectedIndex] - 1]).getBytes();
                MessageRouter.route(new MenuEntry(1, "Set Avatar", MenuEntry.pack(args), null), this, getCanvas());
                MessageRouter.route(GameCanvas.buildScoreSyncMessage(), this, getCanvas());
                getCanvas().removeScreen(getName());
            }
        }
        switch (this.spinState) {
            // Left-key spin: the right ball moves to the centre, the centre ball to the left slot
            // and the left ball up towards baseY, while the entering ball comes in from sideX[1].
            case -1:
                if (this.animElapsed < this.steps) {
                    // x uses the weights in reverse (1, 2, ... 6) while y uses them forward (6, 5,
                    // ... 1), so each ball follows a curve rather than a line. The centre ball
                    // swaps the pairing.
                    this.tmpDx = this.stepX * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.tmpDy = this.stepY * this.easeTable[this.animStep];
                    this.curX[2] = this.curX[2] - this.tmpDx;
                    this.curY[2] = this.curY[2] + this.tmpDy;
                    this.tmpDx = this.stepX * this.easeTable[this.animStep];
                    this.tmpDy = this.stepY * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.curX[1] = this.curX[1] - this.tmpDx;
                    this.curY[1] = this.curY[1] - this.tmpDy;
                    this.tmpSideX = this.sideStepX * this.easeTable[this.animStep];
                    this.tmpSideY = this.sideStepY * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.curX[0] = this.curX[0] - this.tmpSideX;
                    this.curY[0] = this.curY[0] - this.tmpSideY;
                    this.tmpSideX = this.sideStepX * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.tmpSideY = this.sideStepY * this.easeTable[this.animStep];
                    this.trailX[1] = this.trailX[1] - this.tmpSideX;
                    this.trailY += this.tmpSideY;
                    // animElapsed reaches 21 on the sixth tick, so the seventh tick takes the
                    // reset path below.
                    this.animElapsed += this.easeTable[this.animStep];
                    this.animStep++;
                    break;
                }
                // Spin over: every ball snaps to its rest slot so that rounding in the unit steps
                // leaves no drift, sizes return to small-large-small, and rotate shifts the
                // selection so the same avatars are drawn at the rest slots.
                this.animElapsed = 0;
                this.animStep = 0;
                this.spinState = 0;
                for (int i = 0; i < this.curX.length; i++) {
                    this.curX[i] = this.headX[i];
                    this.curY[i] = this.headY[i];
                }
                this.trailX[1] = this.sideX[1];
                this.trailY = this.baseY;
                for (int j = 0; j < this.ballFrames.length; j++) {
                    if (j == this.ballFrames.length / 2) {
                        this.ballFrames[j] = 1;
                    } else {
                        this.ballFrames[j] = 0;
                    }
                }
                rotate(1);
                break;
            // Mirror of -1: the left ball moves to the centre, the centre ball to the right slot
            // and the right ball up and out, while the entering ball comes from sideX[0]; the spin
            // ends with rotate(-1).
            case 1:
                if (this.animElapsed < this.steps) {
                    this.tmpDx = this.stepX * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.tmpDy = this.stepY * this.easeTable[this.animStep];
                    this.curX[0] = this.curX[0] + this.tmpDx;
                    this.curY[0] = this.curY[0] + this.tmpDy;
                    this.tmpDx = this.stepX * this.easeTable[this.animStep];
                    this.tmpDy = this.stepY * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.curX[1] = this.curX[1] + this.tmpDx;
                    this.curY[1] = this.curY[1] - this.tmpDy;
                    this.tmpSideX = this.sideStepX * this.easeTable[this.animStep];
                    this.tmpSideY = this.sideStepY * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.curX[2] = this.curX[2] + this.tmpSideX;
                    this.curY[2] = this.curY[2] - this.tmpSideY;
                    this.tmpSideX = this.sideStepX * this.easeTable[(this.easeTable.length - 1) - this.animStep];
                    this.tmpSideY = this.sideStepY * this.easeTable[this.animStep];
                    this.trailX[0] = this.trailX[0] + this.tmpSideX;
                    this.trailY += this.tmpSideY;
                    this.animElapsed += this.easeTable[this.animStep];
                    this.animStep++;
                    break;
                }
                this.animElapsed = 0;
                this.animStep = 0;
                this.spinState = 0;
                for (int i2 = 0; i2 < this.curX.length; i2++) {
                    this.curX[i2] = this.headX[i2];
                    this.curY[i2] = this.headY[i2];
                }
                this.trailX[0] = this.sideX[0];
                this.trailY = this.baseY;
                for (int j2 = 0; j2 < this.ballFrames.length; j2++) {
                    if (j2 == this.ballFrames.length / 2) {
                        this.ballFrames[j2] = 1;
                    } else {
                        this.ballFrames[j2] = 0;
                    }
                }
                rotate(-1);
                break;
        }
        // Halfway through a spin, swap which balls are drawn large.
        if (this.spinState != 0 && this.animStep == this.easeTable.length / 2) {
            // From {0, 1, 0}, a spin of -1 gives {0, 0, 1} and a spin of 1 gives {1, 0, 0}: the
            // large flag moves to the ball heading for the centre, and the ball leaving the stage
            // stays small. animStep equals 3 on only one tick per spin, so the swap happens once.
            for (int i3 = 0; i3 < this.ballFrames.length; i3++) {
                if (this.ballFrames[i3] == 0) {
                    if ((i3 != 0 || this.spinState >= 0) && (i3 != 2 || this.spinState <= 0)) {
                        this.ballFrames[i3] = 1;
                    }
                } else {
                    this.ballFrames[i3] = 0;
                }
            }
        }
    }

    /**
     * Draws back to front: background, bottom strip, reflection, balls and heads, arrows and name,
     * then the canvas overlays, soft keys and dialog last so that they sit on top.
     */
    protected final void paint(Graphics g) {
        // One background image fills both halves: it is drawn mirrored at x 0, then plain at half
        // the width, with the transform reset in between.
        this.backgroundSprite.setTransform(Sprite.TRANS_MIRROR);
        ((Layer) this.backgroundSprite).setPosition(0, 0);
        this.backgroundSprite.paint(g);
        this.backgroundSprite.setTransform(0);
        ((Layer) this.backgroundSprite).setPosition(getWidth() / 2, 0);
        this.backgroundSprite.paint(g);
        g.setColor(PopupPanel.colorTitle);
        g.fillRect(0, getHeight() - 99, getWidth(), 99);
        // The reflection is drawn only while no spin runs.
        if (this.spinState == 0) {
            g.drawImage(this.reflectionImage, (getWidth() - this.reflectionImage.getWidth()) / 2, getHeight() - 99, 20);
        }
        paintHeads(g);
        paintArrows(g);
        paintName(g);
        ((GameCanvas) getCanvas()).paintBackground(g);
        ((GameCanvas) getCanvas()).paintSoftKeys(g);
        ((GameCanvas) getCanvas()).paintDialog(g);
    }

    /**
     * Slot i shows avatar frontIndex + i, wrapped, so the centre slot shows selectedIndex. With
     * selectedIndex 0, the slots show frames 12, 0 and 1.
     */
    private void paintHeads(Graphics g) {
        int headIdx = 0;
        int imgIdx = 0;
        int frameIdx = this.frontIndex;
        while (headIdx < this.curX.length) {
            imgIdx = this.ballFrames[headIdx];
            // The selected avatar keeps the whole large ball for the first two ticks of a spin
            // (animStep < 2) and uses its ballFrames region after that; its head blinks while a
            // pick is pending.
            if (frameIdx == (this.frontIndex + 1) % avatarCount) {
                int headX;
                int headY;
                if (this.animStep < this.easeTable.length / 3) {
                    headX = (this.curX[headIdx] + (this.ballImages[1].getWidth() / 2)) - (((Layer) this.headSprites[imgIdx]).getWidth() / 2);
                    headY = ((this.curY[headIdx] + this.ballImages[1].getHeight()) - ((Layer) this.headSprites[imgIdx]).getHeight()) - 4;
                    g.drawImage(this.ballImages[1], this.curX[headIdx], this.curY[headIdx], 20);
                } else {
                    headX = (this.curX[headIdx] + (this.headRegions[this.ballFrames[headIdx]][2] / 2)) - (((Layer) this.headSprites[imgIdx]).getWidth() / 2);
                    headY = ((this.curY[headIdx] + this.headRegions[this.ballFrames[headIdx]][3]) - ((Layer) this.headSprites[imgIdx]).getHeight()) - 4;
                    g.drawRegion(this.ballImages[0], this.headRegions[this.ballFrames[headIdx]][0], this.headRegions[this.ballFrames[headIdx]][1], this.headRegions[this.ballFrames[headIdx]][2], this.headRegions[this.ballFrames[headIdx]][3], 0, this.curX[headIdx], this.curY[headIdx], 20);
                }
                this.headSprites[imgIdx].setFrame(frameIdx);
                ((Layer) this.headSprites[imgIdx]).setPosition(headX, headY);
                // animTick stays 0 when no pick is pending, so the head is then always drawn.
                if (this.animTick % 6 < 3) {
                    this.headSprites[imgIdx].paint(g);
                }
            } else {
                int headX2;
                int headY2;
                // For the other avatars, the centre slot gets the whole large ball and the side
                // slots get their regions, with heads 3 px instead of 4 px above the ball's
                // bottom.
                if (headIdx == 1) {
                    headX2 = (this.curX[headIdx] + (this.ballImages[1].getWidth() / 2)) - (((Layer) this.headSprites[imgIdx]).getWidth() / 2);
                    headY2 = ((this.curY[headIdx] + this.ballImages[1].getHeight()) - ((Layer) this.headSprites[imgIdx]).getHeight()) - 3;
                    g.drawImage(this.ballImages[1], this.curX[headIdx], this.curY[headIdx], 20);
                } else {
                    headX2 = (this.curX[headIdx] + (this.headRegions[this.ballFrames[headIdx]][2] / 2)) - (((Layer) this.headSprites[imgIdx]).getWidth() / 2);
                    headY2 = ((this.curY[headIdx] + this.headRegions[this.ballFrames[headIdx]][3]) - ((Layer) this.headSprites[imgIdx]).getHeight()) - 3;
                    g.drawRegion(this.ballImages[0], this.headRegions[this.ballFrames[headIdx]][0], this.headRegions[this.ballFrames[headIdx]][1], this.headRegions[this.ballFrames[headIdx]][2], this.headRegions[this.ballFrames[headIdx]][3], 0, this.curX[headIdx], this.curY[headIdx], 20);
                }
                this.headSprites[imgIdx].setFrame(frameIdx);
                ((Layer) this.headSprites[imgIdx]).setPosition(headX2, headY2);
                this.headSprites[imgIdx].paint(g);
            }
            headIdx++;
            frameIdx = (frameIdx + 1) % avatarCount;
        }
        // During a spin a fourth small ball is drawn at the entering position. For spin 1 it shows
        // the avatar before frontIndex (12 when frontIndex is 0); for -1 it shows the one three
        // after frontIndex.
        if (this.spinState != 0) {
            int sideX;
            if (this.spinState > 0) {
                sideX = this.trailX[0];
                if (this.frontIndex - 1 == -1) {
                    this.headSprites[0].setFrame(avatarCount - 1);
                } else {
                    this.headSprites[0].setFrame(this.frontIndex - 1);
                }
            } else {
                sideX = this.trailX[1];
                this.headSprites[0].setFrame((this.frontIndex + 3) % avatarCount);
            }
            int sideX2 = (sideX + (this.headRegions[0][2] / 2)) - (((Layer) this.headSprites[0]).getWidth() / 2);
            int sideY = ((this.trailY + this.headRegions[0][3]) - ((Layer) this.headSprites[0]).getHeight()) - 3;
            g.drawRegion(this.ballImages[0], this.headRegions[0][0], this.headRegions[1][1], this.headRegions[0][2], this.headRegions[0][3], 0, sideX, this.trailY, 20);
            ((Layer) this.headSprites[0]).setPosition(sideX2, sideY);
            this.headSprites[0].paint(g);
        }
    }

    /**
     * Draws the left arrow from frame 0 and the right arrow from frame 1, both at the name's y; an
     * active flag clears on its third paint after being set.
     */
    private void paintArrows(Graphics g) {
        this.arrowSprite.setFrame(0);
        if (!this.arrowLeftActive) {
            ((Layer) this.arrowSprite).setPosition(this.arrowX[0], this.arrowY);
        } else {
            ((Layer) this.arrowSprite).setPosition(this.arrowX[0], this.arrowY);
            if (this.arrowLeftFrame == this.arrowLeftFrames) {
                this.arrowLeftFrame = 0;
                this.arrowLeftActive = false;
            } else {
                this.arrowLeftFrame++;
            }
        }
        this.arrowSprite.paint(g);
        this.arrowSprite.setFrame(1);
        if (!this.arrowRightActive) {
            ((Layer) this.arrowSprite).setPosition(this.arrowX[1], this.arrowY);
        } else {
            ((Layer) this.arrowSprite).setPosition(this.arrowX[1], this.arrowY);
            if (this.arrowRightFrame == this.arrowRightFrames) {
                this.arrowRightFrame = 0;
                this.arrowRightActive = false;
            } else {
                this.arrowRightFrame++;
            }
        }
        this.arrowSprite.paint(g);
    }

    /**
     * Draws the selected avatar's name and below it a page label such as "1/13".
     */
    private void paintName(Graphics g) {
        this.font.setColor(GameCanvas.progressColors[1]);
        this.font.drawString(g, avatarNames[this.selectedIndex], this.namePos[0], this.namePos[1], 20);
        String pageLabel = new StringBuffer().append(this.selectedIndex + 1).append("/").append(avatarCount).toString();
        // The label's right edge is fixed at the screen centre plus half the width of "10/10", so
        // "1/13" and "13/13" end at the same x.
        this.font.drawString(g, pageLabel, ((getWidth() + this.font.stringWidth("10/10")) / 2) - this.font.stringWidth(pageLabel), this.namePos[1] + this.font.getHeight(), 20);
    }

    /**
     * Wraps only the results avatarCount and -1, so direction must be 1 or -1. It then refreshes
     * frontIndex and re-centres the name, whose width changed.
     */
    private void rotate(int direction) {
        this.selectedIndex += direction;
        if (this.selectedIndex == avatarCount) {
            this.selectedIndex = 0;
        } else if (this.selectedIndex == -1) {
            this.selectedIndex = avatarCount - 1;
        }
        updateFront();
        this.namePos[0] = (getWidth() - this.font.stringWidth(avatarNames[this.selectedIndex])) / 2;
    }

    /**
     * For example, selectedIndex 0 gives frontIndex 12.
     */
    private void updateFront() {
        this.frontIndex = this.selectedIndex - 1;
        if (this.frontIndex == -1) {
            this.frontIndex = avatarCount - 1;
        }
    }

    /**
     * With a dialog open, only fire (-5) acts, closing it. Otherwise keys are ignored during a
     * spin or a pending pick; fire starts a pick, and -4 and -3 start spins of -1 and 1.
     */
    public final void handleKey(int keyCode, long keyTime) {
        if (!((GameCanvas) getCanvas()).hasDialog()) {
            if (this.spinState != 0) {
                return;
            }
            if (!this.selecting) {
                switch (keyCode) {
                    case -5:
                        // An eliminated avatar cannot be chosen; a dialog with eliminatedTitle and
                        // eliminatedText is shown instead.
                        if (((GameCanvas) getCanvas()).hasEliminatedAvatar(avatarIds[this.selectedIndex])) {
                            ((GameCanvas) getCanvas()).setDialog(eliminatedTitle, eliminatedText);
                            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, GameCanvas.okLabel);
                            return;
                        }
                        this.selecting = true;
                        this.selectStart = System.currentTimeMillis();
                        return;
                    case -4:
                        this.arrowLeftActive = true;
                        this.spinState = -1;
                        return;
                    case -3:
                        this.arrowRightActive = true;
                        this.spinState = 1;
                        return;
                    default:
                        return;
                }
            }
        } else if (keyCode == -5) {
            ((GameCanvas) getCanvas()).clearDialog();
            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);
        }
    }

    /**
     * Polled key state: index 14 starts a spin of 1, otherwise index 15 starts a spin of -1; both
     * are blocked by an open dialog or a running spin.
     */
    protected final void handleKeys(boolean[] keys) {
        if (!((GameCanvas) getCanvas()).hasDialog()) {
            if (this.spinState != 0) {
                return;
            }
            if (keys[14]) {
                this.arrowRightActive = true;
                this.spinState = 1;
            } else if (keys[15]) {
                this.arrowLeftActive = true;
                this.spinState = -1;
            }
        }
    }

    /**
     * -6 opens the menu. Otherwise the OK soft key closes an open dialog and leaves only the menu
     * soft key.
     */
    protected final void onSoftKey(int keyCode, String label) {
        if (keyCode == -6) {
            ((GameCanvas) getCanvas()).showMenu(this);
        } else if (GameCanvas.okLabel.equals(label) && ((GameCanvas) getCanvas()).hasDialog()) {
            ((GameCanvas) getCanvas()).clearDialog();
            ((GameCanvas) getCanvas()).setSoftKeys(GameCanvas.menuLabel, (String) null);
        }
    }

    /**
     * Packs the avatar list as a count followed by id/name pairs, the layout setup reads; 13
     * avatars give 27 fields.
     */
    public static final MenuEntry buildPage() {
        int index = 0;
        byte[][] args = new byte[(avatarCount * 2) + 1][];
        index++;
        args[0] = Integer.toString(avatarCount).getBytes();
        for (int j = 0; j < avatarCount; j++) {
            args[index++] = Integer.toString(avatarIds[j]).getBytes();
            args[index++] = avatarNames[j].getBytes();
        }
        return new MenuEntry(1, "Avatar Page", MenuEntry.pack(args), null);
    }

    /**
     * Always 100; progress is never changed.
     */
    public final int getProgress() {
        return this.progress;
    }
}
