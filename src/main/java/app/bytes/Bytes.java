/*
 * A value holder for bytes: it copies its input on construction and compares and hashes by array
 * contents rather than by reference.
 */
package app.bytes;

public final class Bytes {

    public final byte[] data;

    public Bytes(byte[] data, int length) {
        // 构造时保存内部副本，防止外部修改原数组导致数据变化
        this.data = new byte[length];
        // Copies only the first length bytes. A length larger than the source array makes
        // arraycopy throw IndexOutOfBoundsException, and a negative length already fails at the
        // allocation above.
        System.arraycopy(data, 0, this.data, 0, length);
    }

    /**
     * 创建一个字节的封装器，并对数据进行复制。
     * @param data 需要包装的数据（非空，会被复制）
     * @return 创建的Bytes实例
     */
    public static Bytes of(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");
        }
        return new Bytes(data, data.length);
    }

    /**
     * 获取字节数据的字符串表示。
     * @return 形如 "Bytes(...)" 的字符串
     */
    @Override
    public String toString() {
        return "Bytes(" + io.sentry.config.a_2.m(data) + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Bytes)) {
            return false;
        }
        Bytes other = (Bytes) obj;
        // 按内容比较数组，而不是比较引用
        return java.util.Arrays.equals(other.data, this.data);
    }

    @Override
    public int hashCode() {
        // 按内容计算哈希
        return java.util.Arrays.hashCode(data);
    }
}
