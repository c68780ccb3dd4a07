package com.BrileFen.nfc;

import android.nfc.NdefRecord;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A text record: well-known type "T", a status byte (bit 7 UTF-16, low 6 bits the length of the
 * language code), the language code, then the text
 *
 */
public class XTextRecord implements XParsedNdefRecord {

    private final String mText;

    private XTextRecord(String text) {
        mText = text;
    }

    public String getString() {
        return mText;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    /**
     * @throws IllegalArgumentException when the record is not a text record
     */
    public static XTextRecord parse(NdefRecord record) {
        byte[] payload = record.getPayload();
        // An empty payload has no status byte, so it is refused like a record of the wrong type.
        if (!isText(record) || payload.length == 0) {
            throw new IllegalArgumentException("not a text record");
        }
        // Status 0x02 means UTF-8 with a 2-byte language code, and 0x82 means the same in UTF-16;
        // bit 6 is ignored.
        String szEncoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
        int nLanguageCodeLength = payload[0] & 0x3F;
        try {
            // The text follows the status byte and the language code. With status 0x02 and 10
            // payload bytes, the text is bytes 3..9, which is 7 bytes.
            return new XTextRecord(new String(payload, 1 + nLanguageCodeLength,
                    payload.length - 1 - nLanguageCodeLength, szEncoding));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
