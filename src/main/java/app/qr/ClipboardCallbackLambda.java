package app.qr;

/**
 * One error-correction level of a QR version: the error-correction codewords of each block and the
 * groups of blocks with their data codewords.
 */
public final class ClipboardCallbackLambda {
    public final int ecCodewordsPerBlock;
    public final EccBlockGroup[] ecBlockGroups;

    public ClipboardCallbackLambda(int ecCodewordsPerBlock, EccBlockGroup... ecBlockGroups) {
        this.ecCodewordsPerBlock = ecCodewordsPerBlock;
        this.ecBlockGroups = ecBlockGroups;
    }
}
