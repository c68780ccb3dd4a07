/*
 * Encodes and decodes Base64 by calling the Apache Commons Codec Base64 class through reflection,
 * so either method returns null if that class or method is unavailable or the call fails. A lookup
 * table built at class load marks the standard alphabet bytes, and decode uses it to strip every
 * other byte before handing the data on.
 */
package com.BrileFen.db;

import java.lang.reflect.Method;

import com.BrileFen.core.XLFLib;

public class XLFBase64 {
    
    /**
     * Indexed by byte value: -1 outside the alphabet, otherwise the digit value, for example 'A'
     * is 0 and '/' is 63.
     */
    private static byte[] base64Alphabet = new byte[255];
    
    static {
		for (int i = 0; i < 255; i++) {
			base64Alphabet[i] = -1;
		}
		for (int i = 'Z'; i >= 'A'; i--) {
			base64Alphabet[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; i--) {
			base64Alphabet[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; i--) {
			base64Alphabet[i] = (byte) (i - '0' + 52);
		}
		base64Alphabet['+'] = 62;
		base64Alphabet['/'] = 63;
    }
    
    private static boolean xdsIsBase64(byte octet) {
        // The octet >= 0 test stops negative (non-ASCII) bytes from indexing the table.
        return (octet == '=' || (octet >= 0 && base64Alphabet[octet] != -1));
    }

    public static byte[] encode(byte [] pucEncodingBuffer) {
		byte[] pucEncodedBuffer = null;
		
		try {
			Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			Method appMethod = base64Class.getMethod("encodeBase64", new Class[] { byte[].class });	
			pucEncodedBuffer = (byte[]) appMethod.invoke(base64Class, new Object[] {pucEncodingBuffer});		
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
		
		return pucEncodedBuffer;
    }
    
    public static byte[] decode(byte[] pucDecodingBuffer) {
		byte[] pucDecodedBuffer = null;
		
		try {
			Class<?> base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] args = { byte[].class };
			Method appMethod = base64Class.getMethod("decodeBase64", args);
			
			// tmp keeps the full input length, so the positions from j onward stay zero and are
			// passed to the codec along with the kept characters.
			byte[] tmp = new byte[pucDecodingBuffer.length];
			int i=0, j=0, padding_cnt=0;
			
			// keep only Base64 characters and padding
			for(i=0; i<pucDecodingBuffer.length; i++) {
				if(xdsIsBase64(pucDecodingBuffer[i])) tmp[j++] = pucDecodingBuffer[i];
			}
			
			// Padding is counted only when the kept length is a positive multiple of 4; eight kept
			// characters ending in four '=' give a count of 4, and those four bytes are then set
			// to zero.
			if( j >= 4 && j % 4 == 0) {
				for(i=0; i<4; i++) {
					if(tmp[j-(i+1)] == '=') padding_cnt++;
				}
			}
	
			if(padding_cnt == 4) {
				tmp[j-4] = 0x0;
				tmp[j-3] = 0x0;
				tmp[j-2] = 0x0;
				tmp[j-1] = 0x0;
			}
			
			pucDecodedBuffer = (byte[]) appMethod.invoke(base64Class, new Object[] {tmp});
	
		} catch(Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
		return pucDecodedBuffer;
    }
    
}
