package main;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The store every GameCanvas shares; nothing is kept in it yet. */
public final class DataStore {
    /** Prepares the store when the canvas is built. */
    public static void init() {
    }

    /** Writes data as record 1 of the named record store, made when missing; record 1 is overwritten once it exists. */
    public static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0)
            store.setRecord(1, data, 0, data.length);
        else
            store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
