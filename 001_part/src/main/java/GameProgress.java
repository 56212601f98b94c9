import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The run in play (stage and score), and what is kept between starts in the record store
 * "progress": the 10-entry high-score table, best first, and the best world reached.
 */
public final class GameProgress {
    private static final String STORE = "progress";

    public byte stage;      // stage in play, 0 to 21
    public int score;       // score of the run in play
    public int lastScore;   // score of the run that ended, entered by submitName
    public byte bestWorld;  // highest world reached, 0 to 8: the stage picker's limit
    private String[] names = new String[10];
    private int[] scores = new int[10];

    /**
     * Reads the table and the best world back; a phone that never saved them has an empty table.
     */
    public GameProgress() {
        for (int i = 0; i < names.length; i++) {
            names[i] = "-----";
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
            bestWorld = in.readByte();
        } catch (Exception e) {
        }
    }

    public String[] getNames() {
        return names;
    }

    public int[] getScores() {
        return scores;
    }

    /**
     * Starts the run over at the first stage.
     */
    public void reset() {
        stage = 0;
    }

    /**
     * Called when a run is over, after the last life or the ending: keeps its score as lastScore
     * and tells whether it enters the high-score table, which leads to name entry.
     */
    public boolean isHighScore() {
        lastScore = score;
        return lastScore > scores[scores.length - 1];
    }

    /**
     * Enters lastScore under the name above the first entry it meets or beats, drops the last
     * entry and saves.
     */
    public void submitName(String name) {
        int i = scores.length - 1;
        while (i > 0 && lastScore >= scores[i - 1]) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
            i--;
        }
        names[i] = name;
        scores[i] = lastScore;
        saveProgress();
    }

    /**
     * Writes the table and the best world to the record store. If the store fails they are kept
     * for this session only.
     */
    public void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            out.writeByte(bestWorld);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
