/*
 * Round-trips fields through MenuEntry's packing and reading, then checks section lookup in
 * TextResources. The first test nests an entry in a packed carrier and reads its fields back in
 * order, including a nested entry and an encoded boolean. The second expects IOException for keys
 * outside the open section, after close, and for an unknown section.
 */
package com.al.bpgamedev.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class MessagesAndTextsTest {
    @Test
    public void fieldsComeBackInOrderThroughPackToBytesAndReadEntry() {
        byte[] image = {0, -1, 10, 13, 61, 0, 0, 0, 4};
        byte[] inner = new MenuEntry(1, "image", image, null).toBytes();
        byte[] payload = MenuEntry.pack(new byte[][]{"42".getBytes(), "Anna".getBytes(), image, inner, MenuEntry.encode(true), new byte[0], "-1".getBytes()});
        byte[] outer = MenuEntry.pack(new byte[][]{new MenuEntry(2, "Minigame", payload, null).toBytes()});
        // The carrier's data is the outer pack, so readEntry yields the one entry packed in it,
        // titled Minigame.
        MenuEntry entry = new MenuEntry(1, "carrier", outer, null).readEntry();
        assertEquals("Minigame", entry.getTitle());
        assertArrayEquals(payload, entry.getData());
        assertEquals(42, entry.readInt());
        assertEquals("Anna", entry.readString());
        assertArrayEquals(image, entry.readBytes());
        MenuEntry nested = entry.readEntry();
        assertEquals("image", nested.getTitle());
        assertArrayEquals(image, nested.getData());
        // The field from encode(true) reads back as the int 1; skip then passes over the empty
        // field before -1.
        assertEquals(1, entry.readInt());
        entry.skip();
        assertEquals(-1, entry.readInt());
    }

    @Test
    public void aSectionGivesItsOwnKeysWithTheirValuesAsWritten() throws IOException {
        TextResources texts = new TextResources(3);
        texts.open("menu1");
        assertEquals("Version ", texts.get("VER"));
        assertEquals("Sound: off", texts.get("SETTINGS[0][1]"));
        assertMissing(texts, "BUY");
        texts.open("");
        assertEquals("Buy", texts.get("BUY"));
        texts.close();
        assertMissing(texts, "BUY");
        try {
            texts.open("none");
            fail();
        } catch (IOException expected) {
        }
    }

    private static void assertMissing(TextResources texts, String key) {
        try {
            texts.get(key);
            fail(key);
        } catch (IOException expected) {
        }
    }
}
