package com.BrileFen.nfc;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * A URI record: well-known type "U" (prefix code and rest of the URI) or an absolute-URI record
 *
 */
public class XUriRecord implements XParsedNdefRecord {

    private final String mUri;

    private XUriRecord(String uri) {
        mUri = uri;
    }

    public String getString() {
        return mUri;
    }

    public static boolean isUri(NdefRecord record) {
        // An absolute-URI record is accepted whatever its type field.
        return (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
                || record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI;
    }

    /**
     * @throws IllegalArgumentException when the record is not a URI record
     */
    public static XUriRecord parse(NdefRecord record) {
        // toUri expands the prefix code of a "U" record; a null result also counts as not a URI
        // record.
        Uri uri = isUri(record) ? record.toUri() : null;
        if (uri == null) {
            throw new IllegalArgumentException("not a URI record");
        }
        return new XUriRecord(uri.toString());
    }
}
