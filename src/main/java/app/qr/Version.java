/*
 * Table of the 40 QR code versions, each with four error-correction entries built in the static
 * block and fetched by number through forNumber. Each entry pairs a per-block error-correction
 * codeword count with one or two EccBlockGroup values. The constructor derives the version's total
 * codeword count from the first entry alone. VERSIONS is filled once during class initialization,
 * so lookups need no setup and each number maps to one shared instance.
 */
package app.qr;

public final class Version {
    /**
     * Slot k holds the version numbered k + 1, filled once by the static block below.
     */
    public static final Version[] VERSIONS;
    /**
     * Four entries per version, ordered from most data capacity to least; version 3 holds 55, 44,
     * 34 and 26 data codewords across them.
     */
    public final ClipboardCallbackLambda[] ecBlockGroups;
    /**
     * Version number from 1 to 40 as given by the static block; toString prints it.
     */
    public final int number;
    /**
     * Sum of data and error-correction codewords over every block of the first entry; the other
     * entries of a version split this same total differently.
     */
    public final int totalCodewords;

    /**
     * At least one entry is required, because element 0 is read at once; an empty call throws
     * ArrayIndexOutOfBoundsException. The varargs array is stored as ecBlockGroups without being
     * copied.
     */
    public Version(int number, ClipboardCallbackLambda... clipboardCallbackLambdaArr) {
        this.number = number;
        this.ecBlockGroups = clipboardCallbackLambdaArr;
        // Summing only the first entry works because the entries of one version share a total;
        // version 2 gives (34+10)*1 = 44 for the first entry and (28+16)*1 = 44 for the second.
        ClipboardCallbackLambda clipboardCallbackLambda = clipboardCallbackLambdaArr[0];
        // One per-block error-correction count applies to every group in the entry, so each group
        // adds that count to its own data count.
        int ecCodewordsPerBlock = clipboardCallbackLambda.ecCodewordsPerBlock;
        int i = 0;
        // The first entry's groups are cast to EccBlockGroup[] before the loop; an array of any
        // other type there throws ClassCastException.
        for (EccBlockGroup eccBlockGroup : (EccBlockGroup[]) clipboardCallbackLambda.ecBlockGroups) {
            // Each group adds (data + ecc) codewords times its block count; version 40's first
            // entry gives (118+30)*19 + (119+30)*6 = 2812 + 894 = 3706.
            i += (eccBlockGroup.dataCodewords + ecCodewordsPerBlock) * eccBlockGroup.count;
        }
        this.totalCodewords = i;
    }

    /**
     * Maps version numbers 1 to 40 onto slots 0 to 39, so forNumber(1) returns the 26-codeword
     * version; 0, negative numbers or 41 throw IllegalArgumentException with no message.
     */
    public static Version forNumber(int i) {
        if (i >= 1 && i <= 40) {
            return VERSIONS[i - 1];
        }
        throw new IllegalArgumentException();
    }

    /**
     * Prints only the number, such as "7", not the codeword tables.
     */
    public final String toString() {
        return String.valueOf(this.number);
    }

    static {
        // Version 1 has one block per entry, so totals come straight from each leading number plus
        // its data count: (19+7)*1 = 26 for the first entry and (9+17)*1 = 26 for the last.
        Version version = new Version(1, new ClipboardCallbackLambda(7, new EccBlockGroup[]{new EccBlockGroup(1, 19)}), new ClipboardCallbackLambda(10, new EccBlockGroup[]{new EccBlockGroup(1, 16)}), new ClipboardCallbackLambda(13, new EccBlockGroup[]{new EccBlockGroup(1, 13)}), new ClipboardCallbackLambda(17, new EccBlockGroup[]{new EccBlockGroup(1, 9)}));
        Version version2 = new Version(2, new ClipboardCallbackLambda(10, new EccBlockGroup[]{new EccBlockGroup(1, 34)}), new ClipboardCallbackLambda(16, new EccBlockGroup[]{new EccBlockGroup(1, 28)}), new ClipboardCallbackLambda(22, new EccBlockGroup[]{new EccBlockGroup(1, 22)}), new ClipboardCallbackLambda(28, new EccBlockGroup[]{new EccBlockGroup(1, 16)}));
        // Version 3 is the first with more than one block in an entry: the third splits into 2
        // blocks of 17 data codewords, (17+18)*2 = 70, matching (55+15)*1 for the first entry.
        Version version3 = new Version(3, new ClipboardCallbackLambda(15, new EccBlockGroup[]{new EccBlockGroup(1, 55)}), new ClipboardCallbackLambda(26, new EccBlockGroup[]{new EccBlockGroup(1, 44)}), new ClipboardCallbackLambda(18, new EccBlockGroup[]{new EccBlockGroup(2, 17)}), new ClipboardCallbackLambda(22, new EccBlockGroup[]{new EccBlockGroup(2, 13)}));
        Version version4 = new Version(4, new ClipboardCallbackLambda(20, new EccBlockGroup[]{new EccBlockGroup(1, 80)}), new ClipboardCallbackLambda(18, new EccBlockGroup[]{new EccBlockGroup(2, 32)}), new ClipboardCallbackLambda(26, new EccBlockGroup[]{new EccBlockGroup(2, 24)}), new ClipboardCallbackLambda(16, new EccBlockGroup[]{new EccBlockGroup(4, 9)}));
        // Two-group entries start here; in each one, the second group's blocks carry exactly one
        // more data codeword than the first, as in (15+18)*2 + (16+18)*2 = 134, matching
        // (108+26)*1.
        Version version5 = new Version(5, new ClipboardCallbackLambda(26, new EccBlockGroup[]{new EccBlockGroup(1, 108)}), new ClipboardCallbackLambda(24, new EccBlockGroup[]{new EccBlockGroup(2, 43)}), new ClipboardCallbackLambda(18, new EccBlockGroup(2, 15), new EccBlockGroup(2, 16)), new ClipboardCallbackLambda(22, new EccBlockGroup(2, 11), new EccBlockGroup(2, 12)));
        Version version6 = new Version(6, new ClipboardCallbackLambda(18, new EccBlockGroup[]{new EccBlockGroup(2, 68)}), new ClipboardCallbackLambda(16, new EccBlockGroup[]{new EccBlockGroup(4, 27)}), new ClipboardCallbackLambda(24, new EccBlockGroup[]{new EccBlockGroup(4, 19)}), new ClipboardCallbackLambda(28, new EccBlockGroup[]{new EccBlockGroup(4, 15)}));
        // Block counts within an entry can be uneven: the last entry is 4 blocks of 13 and 1 of
        // 14, (13+26)*4 + (14+26)*1 = 196, equal to (78+20)*2 for the first.
        Version version7 = new Version(7, new ClipboardCallbackLambda(20, new EccBlockGroup[]{new EccBlockGroup(2, 78)}), new ClipboardCallbackLambda(18, new EccBlockGroup[]{new EccBlockGroup(4, 31)}), new ClipboardCallbackLambda(18, new EccBlockGroup(2, 14), new EccBlockGroup(4, 15)), new ClipboardCallbackLambda(26, new EccBlockGroup(4, 13), new EccBlockGroup(1, 14)));
        Version version8 = new Version(8, new ClipboardCallbackLambda(24, new EccBlockGroup[]{new EccBlockGroup(2, 97)}), new ClipboardCallbackLambda(22, new EccBlockGroup(2, 38), new EccBlockGroup(2, 39)), new ClipboardCallbackLambda(22, new EccBlockGroup(4, 18), new EccBlockGroup(2, 19)), new ClipboardCallbackLambda(26, new EccBlockGroup(4, 14), new EccBlockGroup(2, 15)));
        Version version9 = new Version(9, new ClipboardCallbackLambda(30, new EccBlockGroup[]{new EccBlockGroup(2, 116)}), new ClipboardCallbackLambda(22, new EccBlockGroup(3, 36), new EccBlockGroup(2, 37)), new ClipboardCallbackLambda(20, new EccBlockGroup(4, 16), new EccBlockGroup(4, 17)), new ClipboardCallbackLambda(24, new EccBlockGroup(4, 12), new EccBlockGroup(4, 13)));
        // Version 10 is the first whose first entry has two groups, so the constructor's loop runs
        // twice: (68+18)*2 + (69+18)*2 = 172 + 174 = 346.
        Version version10 = new Version(10, new ClipboardCallbackLambda(18, new EccBlockGroup(2, 68), new EccBlockGroup(2, 69)), new ClipboardCallbackLambda(26, new EccBlockGroup(4, 43), new EccBlockGroup(1, 44)), new ClipboardCallbackLambda(24, new EccBlockGroup(6, 19), new EccBlockGroup(2, 20)), new ClipboardCallbackLambda(28, new EccBlockGroup(6, 15), new EccBlockGroup(2, 16)));
        Version version11 = new Version(11, new ClipboardCallbackLambda(20, new EccBlockGroup[]{new EccBlockGroup(4, 81)}), new ClipboardCallbackLambda(30, new EccBlockGroup(1, 50), new EccBlockGroup(4, 51)), new ClipboardCallbackLambda(28, new EccBlockGroup(4, 22), new EccBlockGroup(4, 23)), new ClipboardCallbackLambda(24, new EccBlockGroup(3, 12), new EccBlockGroup(8, 13)));
        Version version12 = new Version(12, new ClipboardCallbackLambda(24, new EccBlockGroup(2, 92), new EccBlockGroup(2, 93)), new ClipboardCallbackLambda(22, new EccBlockGroup(6, 36), new EccBlockGroup(2, 37)), new ClipboardCallbackLambda(26, new EccBlockGroup(4, 20), new EccBlockGroup(6, 21)), new ClipboardCallbackLambda(28, new EccBlockGroup(7, 14), new EccBlockGroup(4, 15)));
        // Within an entry, groups are ordered by block size rather than by count: the last entry
        // lists 12 blocks of 11 before 4 of 12, giving (11+22)*12 + (12+22)*4 = 532, equal to
        // (107+26)*4.
        Version version13 = new Version(13, new ClipboardCallbackLambda(26, new EccBlockGroup[]{new EccBlockGroup(4, 107)}), new ClipboardCallbackLambda(22, new EccBlockGroup(8, 37), new EccBlockGroup(1, 38)), new ClipboardCallbackLambda(24, new EccBlockGroup(8, 20), new EccBlockGroup(4, 21)), new ClipboardCallbackLambda(22, new EccBlockGroup(12, 11), new EccBlockGroup(4, 12)));
        Version version14 = new Version(14, new ClipboardCallbackLambda(30, new EccBlockGroup(3, 115), new EccBlockGroup(1, 116)), new ClipboardCallbackLambda(24, new EccBlockGroup(4, 40), new EccBlockGroup(5, 41)), new ClipboardCallbackLambda(20, new EccBlockGroup(11, 16), new EccBlockGroup(5, 17)), new ClipboardCallbackLambda(24, new EccBlockGroup(11, 12), new EccBlockGroup(5, 13)));
        Version version15 = new Version(15, new ClipboardCallbackLambda(22, new EccBlockGroup(5, 87), new EccBlockGroup(1, 88)), new ClipboardCallbackLambda(24, new EccBlockGroup(5, 41), new EccBlockGroup(5, 42)), new ClipboardCallbackLambda(30, new EccBlockGroup(5, 24), new EccBlockGroup(7, 25)), new ClipboardCallbackLambda(24, new EccBlockGroup(11, 12), new EccBlockGroup(7, 13)));
        Version version16 = new Version(16, new ClipboardCallbackLambda(24, new EccBlockGroup(5, 98), new EccBlockGroup(1, 99)), new ClipboardCallbackLambda(28, new EccBlockGroup(7, 45), new EccBlockGroup(3, 46)), new ClipboardCallbackLambda(24, new EccBlockGroup(15, 19), new EccBlockGroup(2, 20)), new ClipboardCallbackLambda(30, new EccBlockGroup(3, 15), new EccBlockGroup(13, 16)));
        // That order holds even when the second group has more blocks: the last entry gives
        // (14+28)*2 + (15+28)*17 = 84 + 731 = 815, matching (107+28)*1 + (108+28)*5 = 135 + 680.
        Version version17 = new Version(17, new ClipboardCallbackLambda(28, new EccBlockGroup(1, 107), new EccBlockGroup(5, 108)), new ClipboardCallbackLambda(28, new EccBlockGroup(10, 46), new EccBlockGroup(1, 47)), new ClipboardCallbackLambda(28, new EccBlockGroup(1, 22), new EccBlockGroup(15, 23)), new ClipboardCallbackLambda(28, new EccBlockGroup(2, 14), new EccBlockGroup(17, 15)));
        Version version18 = new Version(18, new ClipboardCallbackLambda(30, new EccBlockGroup(5, 120), new EccBlockGroup(1, 121)), new ClipboardCallbackLambda(26, new EccBlockGroup(9, 43), new EccBlockGroup(4, 44)), new ClipboardCallbackLambda(28, new EccBlockGroup(17, 22), new EccBlockGroup(1, 23)), new ClipboardCallbackLambda(28, new EccBlockGroup(2, 14), new EccBlockGroup(19, 15)));
        Version version19 = new Version(19, new ClipboardCallbackLambda(28, new EccBlockGroup(3, 113), new EccBlockGroup(4, 114)), new ClipboardCallbackLambda(26, new EccBlockGroup(3, 44), new EccBlockGroup(11, 45)), new ClipboardCallbackLambda(26, new EccBlockGroup(17, 21), new EccBlockGroup(4, 22)), new ClipboardCallbackLambda(26, new EccBlockGroup(9, 13), new EccBlockGroup(16, 14)));
        Version version20 = new Version(20, new ClipboardCallbackLambda(28, new EccBlockGroup(3, 107), new EccBlockGroup(5, 108)), new ClipboardCallbackLambda(26, new EccBlockGroup(3, 41), new EccBlockGroup(13, 42)), new ClipboardCallbackLambda(30, new EccBlockGroup(15, 24), new EccBlockGroup(5, 25)), new ClipboardCallbackLambda(28, new EccBlockGroup(15, 15), new EccBlockGroup(10, 16)));
        Version version21 = new Version(21, new ClipboardCallbackLambda(28, new EccBlockGroup(4, 116), new EccBlockGroup(4, 117)), new ClipboardCallbackLambda(26, new EccBlockGroup[]{new EccBlockGroup(17, 42)}), new ClipboardCallbackLambda(28, new EccBlockGroup(17, 22), new EccBlockGroup(6, 23)), new ClipboardCallbackLambda(30, new EccBlockGroup(19, 16), new EccBlockGroup(6, 17)));
        // A single group can stand for a whole entry at any level: the last entry is 34 blocks of
        // 13 with 24 error-correction codewords each, 37*34 = 1258, the same as (111+28)*2 +
        // (112+28)*7 for the first.
        Version version22 = new Version(22, new ClipboardCallbackLambda(28, new EccBlockGroup(2, 111), new EccBlockGroup(7, 112)), new ClipboardCallbackLambda(28, new EccBlockGroup[]{new EccBlockGroup(17, 46)}), new ClipboardCallbackLambda(30, new EccBlockGroup(7, 24), new EccBlockGroup(16, 25)), new ClipboardCallbackLambda(24, new EccBlockGroup[]{new EccBlockGroup(34, 13)}));
        Version version23 = new Version(23, new ClipboardCallbackLambda(30, new EccBlockGroup(4, 121), new EccBlockGroup(5, 122)), new ClipboardCallbackLambda(28, new EccBlockGroup(4, 47), new EccBlockGroup(14, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(11, 24), new EccBlockGroup(14, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(16, 15), new EccBlockGroup(14, 16)));
        Version version24 = new Version(24, new ClipboardCallbackLambda(30, new EccBlockGroup(6, 117), new EccBlockGroup(4, 118)), new ClipboardCallbackLambda(28, new EccBlockGroup(6, 45), new EccBlockGroup(14, 46)), new ClipboardCallbackLambda(30, new EccBlockGroup(11, 24), new EccBlockGroup(16, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(30, 16), new EccBlockGroup(2, 17)));
        Version version25 = new Version(25, new ClipboardCallbackLambda(26, new EccBlockGroup(8, 106), new EccBlockGroup(4, 107)), new ClipboardCallbackLambda(28, new EccBlockGroup(8, 47), new EccBlockGroup(13, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(7, 24), new EccBlockGroup(22, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(22, 15), new EccBlockGroup(13, 16)));
        Version version26 = new Version(26, new ClipboardCallbackLambda(28, new EccBlockGroup(10, 114), new EccBlockGroup(2, 115)), new ClipboardCallbackLambda(28, new EccBlockGroup(19, 46), new EccBlockGroup(4, 47)), new ClipboardCallbackLambda(28, new EccBlockGroup(28, 22), new EccBlockGroup(6, 23)), new ClipboardCallbackLambda(30, new EccBlockGroup(33, 16), new EccBlockGroup(4, 17)));
        Version version27 = new Version(27, new ClipboardCallbackLambda(30, new EccBlockGroup(8, 122), new EccBlockGroup(4, 123)), new ClipboardCallbackLambda(28, new EccBlockGroup(22, 45), new EccBlockGroup(3, 46)), new ClipboardCallbackLambda(30, new EccBlockGroup(8, 23), new EccBlockGroup(26, 24)), new ClipboardCallbackLambda(30, new EccBlockGroup(12, 15), new EccBlockGroup(28, 16)));
        Version version28 = new Version(28, new ClipboardCallbackLambda(30, new EccBlockGroup(3, 117), new EccBlockGroup(10, 118)), new ClipboardCallbackLambda(28, new EccBlockGroup(3, 45), new EccBlockGroup(23, 46)), new ClipboardCallbackLambda(30, new EccBlockGroup(4, 24), new EccBlockGroup(31, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(11, 15), new EccBlockGroup(31, 16)));
        Version version29 = new Version(29, new ClipboardCallbackLambda(30, new EccBlockGroup(7, 116), new EccBlockGroup(7, 117)), new ClipboardCallbackLambda(28, new EccBlockGroup(21, 45), new EccBlockGroup(7, 46)), new ClipboardCallbackLambda(30, new EccBlockGroup(1, 23), new EccBlockGroup(37, 24)), new ClipboardCallbackLambda(30, new EccBlockGroup(19, 15), new EccBlockGroup(26, 16)));
        Version version30 = new Version(30, new ClipboardCallbackLambda(30, new EccBlockGroup(5, 115), new EccBlockGroup(10, 116)), new ClipboardCallbackLambda(28, new EccBlockGroup(19, 47), new EccBlockGroup(10, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(15, 24), new EccBlockGroup(25, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(23, 15), new EccBlockGroup(25, 16)));
        Version version31 = new Version(31, new ClipboardCallbackLambda(30, new EccBlockGroup(13, 115), new EccBlockGroup(3, 116)), new ClipboardCallbackLambda(28, new EccBlockGroup(2, 46), new EccBlockGroup(29, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(42, 24), new EccBlockGroup(1, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(23, 15), new EccBlockGroup(28, 16)));
        // Version 32's first entry is again one group of 17 blocks, so its total 145*17 = 2465
        // comes from a single loop pass.
        Version version32 = new Version(32, new ClipboardCallbackLambda(30, new EccBlockGroup[]{new EccBlockGroup(17, 115)}), new ClipboardCallbackLambda(28, new EccBlockGroup(10, 46), new EccBlockGroup(23, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(10, 24), new EccBlockGroup(35, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(19, 15), new EccBlockGroup(35, 16)));
        Version version33 = new Version(33, new ClipboardCallbackLambda(30, new EccBlockGroup(17, 115), new EccBlockGroup(1, 116)), new ClipboardCallbackLambda(28, new EccBlockGroup(14, 46), new EccBlockGroup(21, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(29, 24), new EccBlockGroup(19, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(11, 15), new EccBlockGroup(46, 16)));
        Version version34 = new Version(34, new ClipboardCallbackLambda(30, new EccBlockGroup(13, 115), new EccBlockGroup(6, 116)), new ClipboardCallbackLambda(28, new EccBlockGroup(14, 46), new EccBlockGroup(23, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(44, 24), new EccBlockGroup(7, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(59, 16), new EccBlockGroup(1, 17)));
        Version version35 = new Version(35, new ClipboardCallbackLambda(30, new EccBlockGroup(12, 121), new EccBlockGroup(7, 122)), new ClipboardCallbackLambda(28, new EccBlockGroup(12, 47), new EccBlockGroup(26, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(39, 24), new EccBlockGroup(14, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(22, 15), new EccBlockGroup(41, 16)));
        Version version36 = new Version(36, new ClipboardCallbackLambda(30, new EccBlockGroup(6, 121), new EccBlockGroup(14, 122)), new ClipboardCallbackLambda(28, new EccBlockGroup(6, 47), new EccBlockGroup(34, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(46, 24), new EccBlockGroup(10, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(2, 15), new EccBlockGroup(64, 16)));
        Version version37 = new Version(37, new ClipboardCallbackLambda(30, new EccBlockGroup(17, 122), new EccBlockGroup(4, 123)), new ClipboardCallbackLambda(28, new EccBlockGroup(29, 46), new EccBlockGroup(14, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(49, 24), new EccBlockGroup(10, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(24, 15), new EccBlockGroup(46, 16)));
        Version version38 = new Version(38, new ClipboardCallbackLambda(30, new EccBlockGroup(4, 122), new EccBlockGroup(18, 123)), new ClipboardCallbackLambda(28, new EccBlockGroup(13, 46), new EccBlockGroup(32, 47)), new ClipboardCallbackLambda(30, new EccBlockGroup(48, 24), new EccBlockGroup(14, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(42, 15), new EccBlockGroup(32, 16)));
        Version version39 = new Version(39, new ClipboardCallbackLambda(30, new EccBlockGroup(20, 117), new EccBlockGroup(4, 118)), new ClipboardCallbackLambda(28, new EccBlockGroup(40, 47), new EccBlockGroup(7, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(43, 24), new EccBlockGroup(22, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(10, 15), new EccBlockGroup(67, 16)));
        // The largest version: its first entry carries 19*118 + 6*119 = 2956 data codewords and
        // its last only 20*15 + 61*16 = 1276, yet both total 3706 once error correction is added.
        Version version40 = new Version(40, new ClipboardCallbackLambda(30, new EccBlockGroup(19, 118), new EccBlockGroup(6, 119)), new ClipboardCallbackLambda(28, new EccBlockGroup(18, 47), new EccBlockGroup(31, 48)), new ClipboardCallbackLambda(30, new EccBlockGroup(34, 24), new EccBlockGroup(34, 25)), new ClipboardCallbackLambda(30, new EccBlockGroup(20, 15), new EccBlockGroup(61, 16)));
        // Order must follow version number, because forNumber reads slot i - 1; swapping two
        // entries would return the wrong version for both numbers.
        Version[] versionArr = {version, version2, version3, version4, version5, version6, version7, version8, version9, version10, version11, version12, version13, version14, version15, version16, version17, version18, version19, version20, version21, version22, version23, version24, version25, version26, version27, version28, version29, version30, version31, version32, version33, version34, version35, version36, version37, version38, version39, version40};
        // Assigned only after all 40 versions are built, so forNumber never reads a partly filled
        // table.
        VERSIONS = versionArr;
    }
}
