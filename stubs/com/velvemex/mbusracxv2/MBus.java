// Stand-in for com.velvemex.mbusracxv2.MBus, the frame interpreter of the MBWBLUE receiver's SDK
// (not served here). It sets up the SDK's key store (MBusCrypto) and, in Interpret, checks that a
// buffer holds a whole telegram at the given offset, setting IsValid.
package com.velvemex.mbusracxv2;

import android.content.Context;

public class MBus {

    private static final int MIN_TELEGRAM_LENGTH = 10;

    public boolean IsValid;

    private final MBusCrypto crypto;

    public MBus(Context context, byte[] keyFileKey) {
        crypto = new MBusCrypto(context, keyFileKey);
    }

    /**
     * @param offset where the telegram's length byte is
     * @param maxLength the longest telegram this receiver sends, length byte included
     */
    public boolean Interpret(byte[] buffer, int offset, int maxLength, boolean decrypt) {
        IsValid = false;
        if (buffer != null && buffer.length > offset) {
            int length = buffer[offset] & 0xFF;
            IsValid = length >= MIN_TELEGRAM_LENGTH && length + 1 <= maxLength
                    && offset + 1 + length <= buffer.length;
        }
        return IsValid;
    }
}
