/*
 * Keeps a saved game as one RMS record read and written as a stream of Java data values. open
 * loads record 1 into a DataInputStream that the read methods consume in sequence. startWrite
 * collects the write calls in a byte array that close stores as record 1. The record holds no
 * field tags, so a reader must call the reads in the writer's order and types. Every method
 * catches its own exceptions and falls back to 0, false or a shorter string, so a missing store or
 * a cut-off record gives default values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: one record in the record store of the given name. open() and the reads take the
 * record's values in order; startWrite(), the writes and close() put a new record in its place. A
 * record store error ends the call quietly.
 */
final class SaveStore {

    final String storeName;
    /**
     * Stays open from open or startWrite until close, which must follow either one.
     */
    RecordStore store;
    DataInputStream input;
    ByteArrayOutputStream record;
    DataOutputStream output;

    SaveStore(final String storeName) {
        this.storeName = storeName;
    }

    /**
     * Returns the number of records, 0 when the store can't be opened.
     */
    int open() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);

            if (this.store.getNumRecords() > 0) {
                // Record ids start at 1, so record 1 is the first record ever added. With no
                // records, input stays null and every read returns its default.
                this.input = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
            }

            return this.store.getNumRecords();
        } catch (Exception ex) {
            return 0;
        }
    }

    void startWrite() {
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception ex) {
        }

        // Writes go to memory only; nothing reaches the store until close.
        this.record = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.record);
    }

    /**
     * After writing, stores the record as record 1 of the store, the first one it ever gets.
     */
    void close() {
        try {
            // output is set only by startWrite, so a close after open just closes the store.
            if (this.output != null) {
                final byte[] data = this.record.toByteArray();

                // Replacing record 1 instead of adding another keeps the store to one record that
                // each save overwrites.
                if (this.store.getNumRecords() > 0) {
                    this.store.setRecord(1, data, 0, data.length);
                } else {
                    this.store.addRecord(data, 0, data.length);
                }
            }

            this.store.closeRecordStore();
        } catch (Exception ex) {
        }

        // With both streams cleared, reads after close return defaults and a second close writes
        // nothing.
        this.input = null;
        this.output = null;
    }

    byte readByte() {
        try {
            // 0 comes back both for a stored 0 and for a missing or exhausted record, so a caller
            // can't tell the two apart.
            return this.input.readByte();
        } catch (Exception ex) {
            return 0;
        }
    }

    int readInt() {
        try {
            return this.input.readInt();
        } catch (Exception ex) {
            return 0;
        }
    }

    boolean readBoolean() {
        try {
            return this.input.readBoolean();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * length counts characters, at two bytes each, and a record that ends early returns the
     * characters read so far. The test reads the name as readString(readInt()), with the length
     * stored first.
     */
    String readString(final int length) {
        final StringBuffer text = new StringBuffer();

        try {
            for (int i = 0; i < length; i++) {
                text.append(this.input.readChar());
            }
        } catch (Exception ex) {
        }

        return text.toString();
    }

    void writeByte(final byte value) {
        try {
            this.output.writeByte(value);
        } catch (Exception ex) {
        }
    }

    void writeInt(final int value) {
        try {
            this.output.writeInt(value);
        } catch (Exception ex) {
        }
    }

    void writeBoolean(final boolean value) {
        try {
            this.output.writeBoolean(value);
        } catch (Exception ex) {
        }
    }

    /**
     * Exactly length characters are written; when value is shorter, the exception stops the loop
     * after its last character, and the reader must still use the same length.
     */
    void writeString(final String value, final int length) {
        try {
            for (int i = 0; i < length; i++) {
                this.output.writeChar(value.charAt(i));
            }
        } catch (Exception ex) {
        }
    }
}
