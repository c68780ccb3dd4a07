package com.BrileFen.nfc;

/**
 * Interface for a parsed Ndef Record
 *
 */
public interface XParsedNdefRecord {
    /**
     * Return a String representation of this record
     */
    public String getString();
}
