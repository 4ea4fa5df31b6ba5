/*
 * A growable bit sequence packed 32 bits per int, lowest bit first within each word. Size counts
 * the bits in use, while the bits array may hold spare zeroed capacity.
 */
package app.bitarray;

import java.util.Arrays;

/**
 * 一个简单的、可调整大小的位数组的实现。
 */
public final class BitArray implements Cloneable {

    public int size;
    public int[] bits;

    public BitArray() {
        this.size = 0;
        this.bits = EMPTY;
    }

    public static final int[] EMPTY = new int[0];

    /**
     * 追加一个位到数组末尾
     * @param value 要追加的位
     */
    public void appendBit(boolean value) {
        ensureCapacity(size + 1);
        if (value) {
            // Bit n lives in word n/32 at position n&31, so for size 33 that is word 1, bit 1.
            // Only set bits are written, which relies on unused words still being zero.
            bits[size / 32] |= 1 << (size & 0x1F);
        }
        size++;
    }

    /**
     * 追加位
     * @param value 要追加的值
     * @param numBits 要追加的位数
     */
    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        int nextSize = size;
        ensureCapacity(nextSize + numBits);
        // Walks from the highest of the numBits low bits down to bit 0, so value 5 with numBits 3
        // appends 1, 0, 1, and numBits 0 appends nothing.
        for (int numBitsLeft = numBits - 1; numBitsLeft >= 0; numBitsLeft--) {
            if ((value & (1 << numBitsLeft)) != 0) {
                bits[nextSize / 32] |= 1 << (nextSize & 0x1F);
            }
            nextSize++;
        }
        size = nextSize;
    }

    public void ensureCapacity(int size) {
        if (size > bits.length * 32) {
            // Grows to about a third more than requested: asking for 33 bits gives
            // ceil(33/0.75)=44 bits, which is 2 words. Old words are copied over and the array
            // never shrinks.
            int newBits = (int) Math.ceil(size / 0.75f);
            int[] newArray = new int[(newBits + 31) / 32];
            System.arraycopy(bits, 0, newArray, 0, bits.length);
            this.bits = newArray;
        }
    }

    @Override
    public Object clone() {
        int[] copiedBits = (int[]) bits.clone();
        int copiedSize = size;
        // The int array is cloned, so setting bits on the copy later leaves the original's words
        // untouched.
        BitArray copy = new BitArray(0);
        copy.bits = copiedBits;
        copy.size = copiedSize;
        return copy;
    }

    /**
     * 获取指定索引位置的位
     * @param i 位的索引
     * @return 指定位置的位值
     */
    public boolean getBit(int i) {
        // There is no check against size: an index past size but inside the array reads false, and
        // an index past the array throws.
        return (bits[i / 32] & (1 << (i & 0x1F))) != 0;
    }

    /**
     * 获取数组大小对应的字节数
     * @return 字节数
     */
    public int getSizeInBytes() {
        return (size + 7) / 8;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitArray)) {
            return false;
        }
        BitArray other = (BitArray) o;
        int usedWords = (size + 31) / 32;
        return size == other.size
                && Arrays.equals(Arrays.copyOf(bits, usedWords), Arrays.copyOf(other.bits, usedWords));
    }

    @Override
    public int hashCode() {
        return 31 * size + Arrays.hashCode(Arrays.copyOf(bits, (size + 31) / 32));
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(1 + size / 8 + size);
        for (int i = 0; i < size; i++) {
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(getBit(i) ? 'X' : '.');
        }
        return result.toString();
    }

    // 不初始化字段，由 clone 填充
    public BitArray(int ignored) {
    }

}
