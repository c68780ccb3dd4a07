package com.BrileFen.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * A smart poster: well-known type "Sp" whose payload is an NDEF message holding a URI record
 *
 */
public class XSmartPoster implements XParsedNdefRecord {

    private final XUriRecord mUriRecord;

    private XSmartPoster(XUriRecord uri) {
        mUriRecord = uri;
    }

    public String getString() {
        return mUriRecord.getString();
    }

    /**
     * Checks only the TNF and the type; parse looks at the payload.
     */
    public static boolean isPoster(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
    }

    /**
     * @throws IllegalArgumentException when the record is not a smart poster with a URI record
     */
    public static XSmartPoster parse(NdefRecord record) {
        if (!isPoster(record)) {
            throw new IllegalArgumentException("not a smart poster");
        }
        try {
            // The payload is itself a full NDEF message; a malformed one throws FormatException,
            // which is rethrown as IllegalArgumentException.
            NdefMessage subRecords = new NdefMessage(record.getPayload());
            for (NdefRecord rec : subRecords.getRecords()) {
                // Only the first URI record counts, and any other records are skipped.
                if (XUriRecord.isUri(rec)) {
                    return new XSmartPoster(XUriRecord.parse(rec));
                }
            }
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }
        // Reached when the payload parses but holds no URI record.
        throw new IllegalArgumentException("smart poster without a URI record");
    }
}
