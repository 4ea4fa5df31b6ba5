/*
 * Counts one group of equal-sized blocks: how many, and data codewords in each.
 */
package app.qr;

public final class EccBlockGroup {
    public int count;
    public int dataCodewords;

    public EccBlockGroup(int count, int dataCodewords) {
        this.count = count;
        this.dataCodewords = dataCodewords;
    }

    public EccBlockGroup() {
    }
}
