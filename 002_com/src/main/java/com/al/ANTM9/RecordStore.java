/*
 * Keeps a key/value map in memory, mirrored to one RMS record store where each record holds the
 * key in modified UTF-8 followed by the raw value bytes. The constructor loads every record into
 * values and notes its record id in recordIds. write only updates the map and queues the key in
 * pending; commit turns each pending key into a record, replacing its old record when recordIds
 * has one or adding a new one. save commits, closes the store and drops the handle, which open
 * reopens on the next commit. Errors are printed and swallowed.
 */
package com.al.ANTM9;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;

/**
 * The game's key/value store over one RMS record store, a record per key holding the key and its
 * value, so the values come back on the next start. write keeps a value pending until commit
 * writes it; save commits and closes the record store, which the next commit opens again.
 */
public final class RecordStore {
    private final String name;
    private final Hashtable values = new Hashtable();
    private final Hashtable recordIds = new Hashtable();
    private final Vector pending = new Vector();
    private javax.microedition.rms.RecordStore store;

    public RecordStore(String name) {
        this.name = name;
        try {
            open();
            RecordEnumeration records = this.store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id)));
                String key = in.readUTF();
                // Whatever follows the UTF key is the value, so its length is the bytes left in
                // the record; for example, a 10-byte record with key "ab" (2 length bytes plus 2
                // bytes) leaves a 6-byte value.
                byte[] value = new byte[in.available()];
                in.readFully(value);
                this.values.put(key, value);
                this.recordIds.put(key, new Integer(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The value, or null when the key was never written. */
    public synchronized byte[] read(String key) {
        return (byte[]) this.values.get(key);
    }

    public synchronized void write(String key, byte[] value) {
        this.values.put(key, value);
        // pending holds each key once, in the order of its first write since the last commit; a
        // second write only replaces the map value, which commit reads.
        if (!this.pending.contains(key)) {
            this.pending.addElement(key);
        }
    }

    public synchronized void commit() {
        try {
            open();
            while (!this.pending.isEmpty()) {
                String key = (String) this.pending.firstElement();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(key);
                out.write((byte[]) this.values.get(key));
                byte[] record = bytes.toByteArray();
                Integer id = (Integer) this.recordIds.get(key);
                if (id == null) {
                    this.recordIds.put(key, new Integer(this.store.addRecord(record, 0, record.length)));
                } else {
                    this.store.setRecord(id.intValue(), record, 0, record.length);
                }
                // A key leaves the queue only after its record is written, so if a write throws,
                // it and the keys after it stay pending for the next commit.
                this.pending.removeElementAt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void save() {
        commit();
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.store = null;
    }

    private void open() throws Exception {
        if (this.store == null) {
            this.store = javax.microedition.rms.RecordStore.openRecordStore(this.name, true);
        }
    }
}
