/*
 * Accumulates a stream of bits, most significant bit first, and packs it into bytes. Each append
 * writes at the running bitCount position, so whole writers can be joined in order. toByteArray
 * pads the final byte with zero bits on the right.
 */
package com.synera.cards.client.view;

import androidx.annotation.NonNull;

import java.util.BitSet;

public final class BitWriter implements Cloneable {
    private BitSet bits = new BitSet();
    private int bitCount = 0;

    /**
     * Rejects lengths outside 0..31 and values that need more than len bits. For example, value 5
     * with len 2 fails because 5 >>> 2 is 1.
     */
    public final void appendBits(int value, int len) {
        if (len < 0 || len > 31 || (value >>> len) != 0) {
            throw new IllegalArgumentException("Value out of range");
        }
        for (int i = len - 1; i >= 0;  i--, this.bitCount++) {
            this.bits.set(this.bitCount, ((value >>> i) & 1) != 0);
        }
    }

    public final void appendAll(@NonNull BitWriter source) {
        for (int i = 0; i < source.bitCount;  i++, this.bitCount++) {
            this.bits.set(this.bitCount, source.bits.get(i));
        }
    }

    public final int length() {
        return bitCount;
    }

    /**
     * The BitSet is cloned so the copy and the original can be appended to independently.
     */
    public final BitWriter clone() {
        try {
            BitWriter result = (BitWriter)super.clone();
            result.bits = (BitSet) result.bits.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final byte[] toByteArray() {
        // Byte count rounds up, so 10 bits give 2 bytes. Bit 9 lands in byte 1 under mask 1 << 6 =
        // 0x40.
        byte[] result = new byte[(bitCount + 7) / 8];
        for (int i = 0; i < bitCount; i++) {
            result[i >>> 3] |= bits.get(i) ? 1 << (7 - (i & 7)) : 0;
        }
        return result;
    }
}
