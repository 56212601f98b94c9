/*
 * Dispatches incoming pages to the canvas by title and returns a byte: 1 for titles it handles or
 * acknowledges, 0 for the score pages and the high score request, 2 for "Choice Back" and score
 * sync, and 3 for repeats and unknown titles. Each title passes at most once, because seenPages
 * records it before any handling, and reset() clears that record. Some titles dispatch the page as
 * it is, while others read fields from it and dispatch pages built elsewhere, such as the avatar
 * page from AvatarRoom.buildPage.
 */
package com.al.ANTM9;

import com.al.ANTM9.commonUI.ScoreScreen;
import com.al.ANTM9.minigame.selreno.SelrenoGame;
import com.al.bpgamedev.BaseScreen;
import com.al.bpgamedev.Screen;
import com.al.bpgamedev.util.MenuEntry;

import java.util.Vector;

public final class MessageRouter {
    // Titles of pages already routed; a page is handled only once until reset() is called.
    private static Vector seenPages = new Vector();

    /**
     * A title is recorded even when it falls through to 3, so an unknown title stays blocked until
     * reset() as well.
     */
    public static final byte route(MenuEntry page, BaseScreen source, Screen canvas) {
        if (seenPages.contains(page.getTitle())) {
            return (byte) 3;
        }
        seenPages.addElement(page.getTitle());
        // These five titles are dispatched unchanged.
        if (page.getTitle().equals("Main Menu") || page.getTitle().equals("Set Avatar") || page.getTitle().equals("Login") || page.getTitle().equals("Error") || page.getTitle().equals("billing")) {
            // Reads the avatar id, the first field; dispatch reads the fields again from the start.
            if ("Set Avatar".equals(page.getTitle())) {
                ((GameCanvas) canvas).setAvatarId(page.readInt());
                page = new MenuEntry(1, page.getTitle(), page.getData(), null);
            }
            canvas.dispatch(page);
            return (byte) 1;
        } else if (page.getTitle().equals("Tama Emotion")) {
            canvas.dispatch(EmotionBubble.loadEmotionFrames());
            return (byte) 1;
        } else if (page.getTitle().equals("Tama")) {
            // "Tama" carries a count and then that many ints, which are turned into frame set
            // pages and dispatched one by one.
            int[] fs = new int[page.readInt()];
            for (int i = 0; i < fs.length; i++) {
                fs[i] = page.readInt();
            }
            MenuEntry[] frameSets = TamagotchiScreen.buildFrameSets(fs);
            if (frameSets != null) {
                for (int i2 = 0; i2 < frameSets.length; i2++) {
                    canvas.dispatch(frameSets[i2]);
                }
            }
            return (byte) 1;
        } else if (page.getTitle().equals("Minigame")) {
            // Reads the minigame id and skips the next field. Id 0 gets a message built from
            // SelrenoGame's image and sound paths; for any other id, null is dispatched.
            int minigameId = page.readInt();
            page.skip();
            MenuEntry entry2 = null;
            if (minigameId == 0) {
                entry2 = GameCanvas.buildMinigameMessage(0, GameCanvas.gameTitle, SelrenoGame.IMAGE_PATHS, SelrenoGame.SOUND_PATHS);
            }
            canvas.dispatch(entry2);
            return (byte) 1;
        } else if (page.getTitle().equals("Choice Back")) {
            return (byte) 2;
        } else {
            if (page.getTitle().equals("Score Page")) {
                canvas.dispatch(page);
                return (byte) 0;
            } else if (page.getTitle().equals("High Score Page")) {
                // Output fields: the page's first int, then name/score pairs. The player's entry
                // takes one default's place, so the number of pairs stays equal to the number of
                // defaults.
                byte[][] fields = new byte[(ScoreScreen.DEFAULT_NAMES.length + ScoreScreen.DEFAULT_SCORES.length + 1)][];
                fields[0] = Integer.toString(page.readInt()).getBytes();
                int defaultIndex = 0;
                for (int slot = 1; slot <= ScoreScreen.DEFAULT_NAMES.length * 2; slot += 2) {
                    // defaultIndex counts the defaults used so far. The player is inserted once, at
                    // the first slot whose default score is below the money, and the last default
                    // drops off. Defaults 500, 300, 100 with money 400 give 500, 400, 300.
                    if (PetStats.getMoney() <= ScoreScreen.DEFAULT_SCORES[defaultIndex] || defaultIndex != slot / 2) {
                        fields[slot] = ScoreScreen.DEFAULT_NAMES[defaultIndex].getBytes();
                        fields[slot + 1] = Integer.toString(ScoreScreen.DEFAULT_SCORES[defaultIndex]).getBytes();
                        defaultIndex++;
                    } else {
                        // Taken at most once: after it, defaultIndex lags slot / 2, and the second
                        // test keeps all later slots on defaults.
                        fields[slot] = GameCanvas.userName.getBytes();
                        fields[slot + 1] = String.valueOf(PetStats.getMoney()).getBytes();
                    }
                }
                canvas.dispatch(new MenuEntry(1, "High Score Page", MenuEntry.pack(fields), null));
                return (byte) 0;
            } else if (page.getTitle().equals("Request Login") || page.getTitle().equals("Request Set Avatar") || page.getTitle().equals("Request Send Avatar") || page.getTitle().equals("Request Eliminated Avatar") || page.getTitle().equals("Request Config Msg")) {
                return (byte) 1;
            } else {
                if (page.getTitle().equals("Request Score Sync")) {
                    return (byte) 2;
                } else if (page.getTitle().equals("Score Sync")) {
                    canvas.dispatch(page);
                    return (byte) 2;
                } else if (page.getTitle().equals("Request High Score Page")) {
                    // The sync message is built here but neither dispatched nor returned.
                    GameCanvas.buildScoreSyncMessage();
                    return (byte) 0;
                } else if (page.getTitle().equals("Request Avatar Page")) {
                    // Answers an avatar request with the list in the layout AvatarRoom.setup
                    // reads.
                    MenuEntry entry3 = AvatarRoom.buildPage();
                    if (entry3 != null) {
                        canvas.dispatch(entry3);
                    }
                    return (byte) 1;
                } else {
                    return (byte) 3;
                }
            }
        }
    }

    /**
     * Clears the record, so every title can be routed once again.
     */
    public static final void reset() {
        seenPages.removeAllElements();
    }
}
