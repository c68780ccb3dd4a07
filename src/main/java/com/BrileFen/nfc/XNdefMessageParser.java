package com.BrileFen.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class to convert NdefMessages to XParsedNdefRecords
 *
 */
public class XNdefMessageParser {

    // Utility class
    private XNdefMessageParser() {

    }

    /**
     * Parse an NdefMessage
     *
     * @param message the message to parse
     * @return an Arraylist of XParsedNdefRecords
     */
    public static List<XParsedNdefRecord> parse(NdefMessage message) {
        return getRecords(message.getRecords());
    }

    public static List<XParsedNdefRecord> getRecords(NdefRecord[] records) {
        List<XParsedNdefRecord> elements = new ArrayList<XParsedNdefRecord>();
        // Records are tried as URI, then text, then smart poster, and each goes into the first
        // matching kind only; records of any other type are skipped, so the list can be shorter
        // than the input or empty.
        for (final NdefRecord rec : records) {
            if (XUriRecord.isUri(rec)) {
                elements.add(XUriRecord.parse(rec));
            } else if (XTextRecord.isText(rec)) {
                elements.add(XTextRecord.parse(rec));
            } else if (XSmartPoster.isPoster(rec)) {
                elements.add(XSmartPoster.parse(rec));
            }
        }
        // A new list is returned on every call, and an empty input array gives an empty list.
        return elements;
    }
}
