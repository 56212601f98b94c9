package com.al.bpgamedev.util;

import com.al.ANTM9.GameCanvas;

import java.io.ByteArrayOutputStream;

/**
 * A message: a title and a payload of ordered fields, each a byte array behind its length in four
 * bytes, so fields may hold any bytes (images, packed entries). Ints travel as decimal text and
 * strings as their bytes. The read methods take the fields in order.
 */
public final class MenuEntry {
    private final String title;
    private final byte[] data;
    private int position;

    /** The callers pass 1 or 2 as the type and null as extra; neither is read back. */
    public MenuEntry(int type, String title, byte[] data, byte[] extra) {
        this.title = title;
        this.data = data;
    }

    public static MenuEntry create(String title) {
        return new MenuEntry(1, title, (byte[]) null, (byte[]) null);
    }

    public String getTitle() {
        return this.title;
    }

    /** The whole payload. */
    public byte[] getData() {
        return this.data;
    }

    public static byte[] pack(byte[][] fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i++) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write(fields[i].length >>> shift);
            }
            out.write(fields[i], 0, fields[i].length);
        }
        return out.toByteArray();
    }

    public static byte[] encode(boolean value) {
        return (value ? "1" : "0").getBytes();
    }

    /** The login field: with user, the stored user id (-1 while there is none yet), else -1. */
    public static byte[] createLoginData(boolean user) {
        return Integer.toString(user ? GameCanvas.userId : -1).getBytes();
    }

    /** The next field. */
    public byte[] readBytes() {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            length = (length << 8) | (this.data[this.position++] & 0xFF);
        }
        byte[] field = new byte[length];
        System.arraycopy(this.data, this.position, field, 0, length);
        this.position += length;
        return field;
    }

    public int readInt() {
        return Integer.parseInt(new String(readBytes()));
    }

    public String readString() {
        return new String(readBytes());
    }

    public void skip() {
        readBytes();
    }

    /** The next field as an entry, as toBytes wrote it. */
    public MenuEntry readEntry() {
        MenuEntry fields = new MenuEntry(1, (String) null, readBytes(), (byte[]) null);
        return new MenuEntry(1, fields.readString(), fields.readBytes(), (byte[]) null);
    }

    /** The title and the payload, packed as two fields. */
    public byte[] toBytes() {
        return pack(new byte[][]{this.title.getBytes(), this.data == null ? new byte[0] : this.data});
    }
}
