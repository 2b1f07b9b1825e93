package lib.rms.store;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the lib.rms.store library, which can't be had here: a small working replacement
 * with only the members that MelneNix and ConfigForm call. It keeps Strings in the host's record
 * store, which is created when it is missing.
 */
public class RecordStorage {

    RecordStore rs;

    public RecordStorage(String name) {
        try {
            rs = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all records as Strings in the order of their ids, so record id 1 is at index 0.
     */
    public Vector readAll() {
        Vector values = new Vector();
        try {
            int next = rs.getNextRecordID();
            for (int id = 1; id < next; id++) {
                try {
                    values.addElement(new String(rs.getRecord(id)));
                } catch (InvalidRecordIDException e) {
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Appends a record. The first record added gets id 1.
     */
    public void add(String value) {
        byte[] b = value.getBytes();
        try {
            rs.addRecord(b, 0, b.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the record with the given id.
     */
    public void set(int id, String value) {
        byte[] b = value.getBytes();
        try {
            rs.setRecord(id, b, 0, b.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
