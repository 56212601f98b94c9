package com.al.bpgamedev.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's texts, one UTF-8 resource per section: /strings.txt for the section "", else
 * /strings_SECTION.txt. Each line is KEY=value (split at the first '='); other lines, and lines
 * starting with '#', are skipped. open reads a section, get looks up its keys, close drops it.
 */
public final class TextResources {
    private Hashtable texts;

    /** The game passes 3; there is one set of texts, so the value is not needed. */
    public TextResources(int language) {
    }

    public void open(String section) throws IOException {
        InputStream in = getClass().getResourceAsStream(section.length() == 0 ? "/strings.txt" : "/strings_" + section + ".txt");
        if (in == null) {
            throw new IOException("no text section " + section);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        this.texts = new Hashtable();
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int equals = line.indexOf('=');
            if (equals > 0 && !line.startsWith("#")) {
                this.texts.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
    }

    /** Throws when the open section lacks the key. */
    public String get(String key) throws IOException {
        String value = this.texts == null ? null : (String) this.texts.get(key);
        if (value == null) {
            throw new IOException("no text " + key);
        }
        return value;
    }

    public void close() {
        this.texts = null;
    }
}
