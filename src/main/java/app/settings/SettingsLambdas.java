/*
 * Holds one composable-lambda wrapper per composable body, each built once when the class is first
 * loaded. Each field pairs an integer key with a body that is either a static field of
 * SettingsLambdaBodies, SettingsMoreLambdaBodies or SettingsOtherLambdaBodies, or the INSTANCE of
 * a single-purpose class such as PowerIconLambda. All 94 wrappers are created with tracking set to
 * false. Fields are initialized in declaration order, so reading any one of them first runs every
 * initializer and loads every body holder.
 */
package app.settings;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Abstract with only static members, so it is never instantiated. Callers read the fields
 * directly, and because a field gives the same object on every read, Compose sees an unchanged
 * lambda argument and can skip callers whose other inputs are equal.
 */
public abstract class SettingsLambdas {
    /**
     * composableLambdaInstance builds a wrapper not tied to any Composer. Its first argument is
     * the group key the wrapper starts when invoked, and the last is the body it calls. false
     * turns off tracking, so the wrapper records no reading scopes and replacing its body would
     * not recompose them, which suits bodies fixed at class load.
     */
    public static final ComposableLambda settingsLambda01 = ComposableLambdaKt.composableLambdaInstance(529088570, false, SettingsLambdaBodies.lambda1);
    /**
     * Bodies from SettingsLambdaBodies and SettingsMoreLambdaBodies alternate with no pattern by
     * position, so find a wrapper's code through its argument, not its place in the list.
     */
    public static final ComposableLambda settingsLambda02 = ComposableLambdaKt.composableLambdaInstance(1443170239, false, SettingsMoreLambdaBodies.lambda2);
    public static final ComposableLambda settingsLambda03 = ComposableLambdaKt.composableLambdaInstance(385064101, false, SettingsMoreLambdaBodies.lambda3);
    public static final ComposableLambda settingsLambda04 = ComposableLambdaKt.composableLambdaInstance(527816097, false, SettingsLambdaBodies.lambda4);
    public static final ComposableLambda settingsLambda05 = ComposableLambdaKt.composableLambdaInstance(-1260053725, false, SettingsLambdaBodies.lambda5);
    public static final ComposableLambda settingsLambda06 = ComposableLambdaKt.composableLambdaInstance(999101800, false, SettingsMoreLambdaBodies.lambda6);
    public static final ComposableLambda settingsLambda07 = ComposableLambdaKt.composableLambdaInstance(-178245438, false, SettingsLambdaBodies.lambda7);
    /**
     * Reading SettingsOtherLambdaBodies.lambda8 here loads that holder during this class's
     * initialization, as the first two fields load the other two holders.
     */
    public static final ComposableLambda settingsLambda08 = ComposableLambdaKt.composableLambdaInstance(2080910087, false, SettingsOtherLambdaBodies.lambda8);
    public static final ComposableLambda settingsLambda09 = ComposableLambdaKt.composableLambdaInstance(711516475, false, SettingsLambdaBodies.lambda9);
    public static final ComposableLambda settingsLambda10 = ComposableLambdaKt.composableLambdaInstance(-1076353347, false, SettingsLambdaBodies.lambda10);
    public static final ComposableLambda settingsLambda11 = ComposableLambdaKt.composableLambdaInstance(1182802178, false, SettingsMoreLambdaBodies.lambda11);
    public static final ComposableLambda settingsLambda12 = ComposableLambdaKt.composableLambdaInstance(2009183220, false, SettingsLambdaBodies.lambda12);
    public static final ComposableLambda settingsLambda13 = ComposableLambdaKt.composableLambdaInstance(-195809031, false, SettingsMoreLambdaBodies.lambda13);
    public static final ComposableLambda settingsLambda14 = ComposableLambdaKt.composableLambdaInstance(-1065229601, false, SettingsMoreLambdaBodies.lambda14);
    public static final ComposableLambda settingsLambda15 = ComposableLambdaKt.composableLambdaInstance(826165685, false, SettingsLambdaBodies.lambda15);
    public static final ComposableLambda settingsLambda16 = ComposableLambdaKt.composableLambdaInstance(-1378826566, false, SettingsMoreLambdaBodies.lambda16);
    public static final ComposableLambda settingsLambda17 = ComposableLambdaKt.composableLambdaInstance(2046720160, false, SettingsMoreLambdaBodies.lambda17);
    /**
     * Ten fields take the INSTANCE of a class without a number, starting here. Every numbered body
     * is paired with the field of the same number, for example lambda2 with settingsLambda02,
     * which keeps a wrapper and its body easy to match.
     */
    public static final ComposableLambda settingsLambda18 = ComposableLambdaKt.composableLambdaInstance(984452611, false, ConnectionSectionHeader.INSTANCE);
    public static final ComposableLambda settingsLambda19 = ComposableLambdaKt.composableLambdaInstance(692026318, false, SettingsMoreLambdaBodies.lambda19);
    /**
     * SettingsLambda20Content follows that pairing, as every SettingsLambdaNNContent class below
     * does, each number matching its field suffix.
     */
    public static final ComposableLambda settingsLambda20 = ComposableLambdaKt.composableLambdaInstance(1226373962, false, SettingsLambda20Content.INSTANCE);
    public static final ComposableLambda settingsLambda21 = ComposableLambdaKt.composableLambdaInstance(-196011219, false, SettingsMoreLambdaBodies.lambda21);
    public static final ComposableLambda settingsLambda22 = ComposableLambdaKt.composableLambdaInstance(338336425, false, SettingsLambda22Content.INSTANCE);
    public static final ComposableLambda settingsLambda23 = ComposableLambdaKt.composableLambdaInstance(-791488661, false, SettingsLambdaBodies.lambda23);
    public static final ComposableLambda settingsLambda24 = ComposableLambdaKt.composableLambdaInstance(-1084048756, false, SettingsMoreLambdaBodies.lambda24);
    public static final ComposableLambda settingsLambda25 = ComposableLambdaKt.composableLambdaInstance(-549701112, false, SettingsLambda25Content.INSTANCE);
    public static final ComposableLambda settingsLambda26 = ComposableLambdaKt.composableLambdaInstance(-1972086293, false, SettingsMoreLambdaBodies.lambda26);
    public static final ComposableLambda settingsLambda27 = ComposableLambdaKt.composableLambdaInstance(-1437738649, false, SettingsLambda27Content.INSTANCE);
    public static final ComposableLambda settingsLambda28 = ComposableLambdaKt.composableLambdaInstance(1727403561, false, SettingsLambdaBodies.lambda28);
    /**
     * DividerItem and the next field's DividerItemComposable are separate classes under separate
     * keys, so swapping them changes the body a caller gets while the caller's key stays the same.
     */
    public static final ComposableLambda settingsLambda29 = ComposableLambdaKt.composableLambdaInstance(-1835282968, false, DividerItem.INSTANCE);
    public static final ComposableLambda settingsLambda30 = ComposableLambdaKt.composableLambdaInstance(1571646791, false, DividerItemComposable.INSTANCE);
    /**
     * The list is not sorted by key, and negative keys appear freely, so a wrapper can be found
     * only by field name, never by key order.
     */
    public static final ComposableLambda settingsLambda31 = ComposableLambdaKt.composableLambdaInstance(-341231608, false, SettingsMoreLambdaBodies.lambda31);
    public static final ComposableLambda settingsLambda32 = ComposableLambdaKt.composableLambdaInstance(193116036, false, SettingsLambda32Content.INSTANCE);
    public static final ComposableLambda settingsLambda33 = ComposableLambdaKt.composableLambdaInstance(-1229269145, false, SettingsMoreLambdaBodies.lambda33);
    public static final ComposableLambda settingsLambda34 = ComposableLambdaKt.composableLambdaInstance(-694921501, false, SettingsLambda34Content.INSTANCE);
    public static final ComposableLambda settingsLambda35 = ComposableLambdaKt.composableLambdaInstance(427519907, false, SettingsMoreLambdaBodies.lambda35);
    public static final ComposableLambda settingsLambda36 = ComposableLambdaKt.composableLambdaInstance(-33799258, false, SettingsMoreLambdaBodies.lambda36);
    public static final ComposableLambda settingsLambda37 = ComposableLambdaKt.composableLambdaInstance(-187572313, false, SettingsLambda37Content.INSTANCE);
    public static final ComposableLambda settingsLambda38 = ComposableLambdaKt.composableLambdaInstance(-460517630, false, SettingsMoreLambdaBodies.lambda38);
    public static final ComposableLambda settingsLambda39 = ComposableLambdaKt.composableLambdaInstance(-921836795, false, SettingsMoreLambdaBodies.lambda39);
    public static final ComposableLambda settingsLambda40 = ComposableLambdaKt.composableLambdaInstance(-1075609850, false, SettingsLambda40Content.INSTANCE);
    /**
     * SpacedDividerItem and the following StorageTitleItem are also unnumbered; moving a body to
     * another field gives it that field's key.
     */
    public static final ComposableLambda settingsLambda41 = ComposableLambdaKt.composableLambdaInstance(356740483, false, SpacedDividerItem.INSTANCE);
    public static final ComposableLambda settingsLambda42 = ComposableLambdaKt.composableLambdaInstance(-531297054, false, StorageTitleItem.INSTANCE);
    public static final ComposableLambda settingsLambda43 = ComposableLambdaKt.composableLambdaInstance(1170337055, false, SettingsMoreLambdaBodies.lambda43);
    public static final ComposableLambda settingsLambda44 = ComposableLambdaKt.composableLambdaInstance(709017890, false, SettingsMoreLambdaBodies.lambda44);
    public static final ComposableLambda settingsLambda45 = ComposableLambdaKt.composableLambdaInstance(555244835, false, SettingsLambda45Content.INSTANCE);
    public static final ComposableLambda settingsLambda46 = ComposableLambdaKt.composableLambdaInstance(-1419334591, false, SettingsLambdaBodies.lambda46);
    public static final ComposableLambda settingsLambda47 = ComposableLambdaKt.composableLambdaInstance(-1186619575, false, SettingsMoreLambdaBodies.lambda47);
    public static final ComposableLambda settingsLambda48 = ComposableLambdaKt.composableLambdaInstance(-1801711795, false, SettingsLambda48Content.INSTANCE);
    public static final ComposableLambda settingsLambda49 = ComposableLambdaKt.composableLambdaInstance(-2074657112, false, SettingsMoreLambdaBodies.lambda49);
    public static final ComposableLambda settingsLambda50 = ComposableLambdaKt.composableLambdaInstance(1605217964, false, SettingsLambda50Content.INSTANCE);
    /**
     * DividerItem2 here and SettingsDividerItem2 under field 60 are different classes despite the
     * shared suffix.
     */
    public static final ComposableLambda settingsLambda51 = ComposableLambdaKt.composableLambdaInstance(-1257398999, false, DividerItem2.INSTANCE);
    public static final ComposableLambda settingsLambda52 = ComposableLambdaKt.composableLambdaInstance(-2145436536, false, AccountSectionHeader.INSTANCE);
    public static final ComposableLambda settingsLambda53 = ComposableLambdaKt.composableLambdaInstance(-1058894647, false, SettingsLambda53Content.INSTANCE);
    public static final ComposableLambda settingsLambda54 = ComposableLambdaKt.composableLambdaInstance(-1331839964, false, SettingsMoreLambdaBodies.lambda54);
    public static final ComposableLambda settingsLambda55 = ComposableLambdaKt.composableLambdaInstance(-1946932184, false, SettingsLambda55Content.INSTANCE);
    public static final ComposableLambda settingsLambda56 = ComposableLambdaKt.composableLambdaInstance(2075089795, false, SettingsMoreLambdaBodies.lambda56);
    public static final ComposableLambda settingsLambda57 = ComposableLambdaKt.composableLambdaInstance(1613770630, false, SettingsMoreLambdaBodies.lambda57);
    /**
     * The key 1459997575 is the number PowerIconLambda passes to traceEventStart, and that trace
     * label names lambda-58 to match this field, so changing the key here needs the matching
     * change there for traces and groups to agree.
     */
    public static final ComposableLambda settingsLambda58 = ComposableLambdaKt.composableLambdaInstance(1459997575, false, PowerIconLambda.INSTANCE);
    public static final ComposableLambda settingsLambda59 = ComposableLambdaKt.composableLambdaInstance(795158277, false, SettingsLambdaBodies.lambda59);
    public static final ComposableLambda settingsLambda60 = ComposableLambdaKt.composableLambdaInstance(-1402619388, false, SettingsDividerItem2.INSTANCE);
    public static final ComposableLambda settingsLambda61 = ComposableLambdaKt.composableLambdaInstance(2004310371, false, SettingsDangerHeaderItem.INSTANCE);
    public static final ComposableLambda settingsLambda62 = ComposableLambdaKt.composableLambdaInstance(-589022816, false, SettingsMoreLambdaBodies.lambda62);
    public static final ComposableLambda settingsLambda63 = ComposableLambdaKt.composableLambdaInstance(-1050341981, false, SettingsMoreLambdaBodies.lambda63);
    public static final ComposableLambda settingsLambda64 = ComposableLambdaKt.composableLambdaInstance(-1204115036, false, SettingsLambda64Content.INSTANCE);
    public static final ComposableLambda settingsLambda65 = ComposableLambdaKt.composableLambdaInstance(-1868954334, false, SettingsLambdaBodies.lambda65);
    public static final ComposableLambda settingsLambda66 = ComposableLambdaKt.composableLambdaInstance(1348987850, false, SettingsMoreLambdaBodies.lambda66);
    public static final ComposableLambda settingsLambda67 = ComposableLambdaKt.composableLambdaInstance(887668685, false, SettingsMoreLambdaBodies.lambda67);
    public static final ComposableLambda settingsLambda68 = ComposableLambdaKt.composableLambdaInstance(733895630, false, SettingsLambda68Content.INSTANCE);
    public static final ComposableLambda settingsLambda69 = ComposableLambdaKt.composableLambdaInstance(69056332, false, SettingsLambdaBodies.lambda69);
    public static final ComposableLambda settingsLambda70 = ComposableLambdaKt.composableLambdaInstance(-2128721333, false, SettingsLambda70Content.INSTANCE);
    public static final ComposableLambda settingsLambda71 = ComposableLambdaKt.composableLambdaInstance(1278208426, false, SettingsLambda71Content.INSTANCE);
    public static final ComposableLambda settingsLambda72 = ComposableLambdaKt.composableLambdaInstance(-1315124761, false, SettingsMoreLambdaBodies.lambda72);
    public static final ComposableLambda settingsLambda73 = ComposableLambdaKt.composableLambdaInstance(-1930216981, false, SettingsLambda73Content.INSTANCE);
    public static final ComposableLambda settingsLambda74 = ComposableLambdaKt.composableLambdaInstance(-497866648, false, SettingsLambda74Content.INSTANCE);
    public static final ComposableLambda settingsLambda75 = ComposableLambdaKt.composableLambdaInstance(-1385904185, false, SettingsLambda75Content.INSTANCE);
    /**
     * Fields 76 through 90 take each holder body from SettingsOtherLambdaBodies; the remaining
     * holder bodies, 92 and 94, come from SettingsLambdaBodies again.
     */
    public static final ComposableLambda settingsLambda76 = ComposableLambdaKt.composableLambdaInstance(315729924, false, SettingsOtherLambdaBodies.lambda76);
    public static final ComposableLambda settingsLambda77 = ComposableLambdaKt.composableLambdaInstance(-145589241, false, SettingsOtherLambdaBodies.lambda77);
    public static final ComposableLambda settingsLambda78 = ComposableLambdaKt.composableLambdaInstance(-299362296, false, SettingsLambda78Content.INSTANCE);
    public static final ComposableLambda settingsLambda79 = ComposableLambdaKt.composableLambdaInstance(1132988037, false, SettingsLambda79Content.INSTANCE);
    public static final ComposableLambda settingsLambda80 = ComposableLambdaKt.composableLambdaInstance(-1460345150, false, SettingsOtherLambdaBodies.lambda80);
    public static final ComposableLambda settingsLambda81 = ComposableLambdaKt.composableLambdaInstance(-2075437370, false, SettingsLambda81Content.INSTANCE);
    public static final ComposableLambda settingsLambda82 = ComposableLambdaKt.composableLambdaInstance(2065756871, false, SettingsLambda82Content.INSTANCE);
    public static final ComposableLambda settingsLambda83 = ComposableLambdaKt.composableLambdaInstance(1946584609, false, SettingsOtherLambdaBodies.lambda83);
    public static final ComposableLambda settingsLambda84 = ComposableLambdaKt.composableLambdaInstance(1331492389, false, SettingsLambda84Content.INSTANCE);
    public static final ComposableLambda settingsLambda85 = ComposableLambdaKt.composableLambdaInstance(1177719334, false, SettingsLambda85Content.INSTANCE);
    public static final ComposableLambda settingsLambda86 = ComposableLambdaKt.composableLambdaInstance(-410372021, false, SettingsOtherLambdaBodies.lambda86);
    public static final ComposableLambda settingsLambda87 = ComposableLambdaKt.composableLambdaInstance(-1025464241, false, SettingsLambda87Content.INSTANCE);
    public static final ComposableLambda settingsLambda88 = ComposableLambdaKt.composableLambdaInstance(-1179237296, false, SettingsLambda88Content.INSTANCE);
    public static final ComposableLambda settingsLambda89 = ComposableLambdaKt.composableLambdaInstance(-1298409558, false, SettingsOtherLambdaBodies.lambda89);
    public static final ComposableLambda settingsLambda90 = ComposableLambdaKt.composableLambdaInstance(-1759728723, false, SettingsOtherLambdaBodies.lambda90);
    public static final ComposableLambda settingsLambda91 = ComposableLambdaKt.composableLambdaInstance(-1913501778, false, SettingsLambda91Content.INSTANCE);
    public static final ComposableLambda settingsLambda92 = ComposableLambdaKt.composableLambdaInstance(406886092, false, SettingsLambdaBodies.lambda92);
    public static final ComposableLambda settingsLambda93 = ComposableLambdaKt.composableLambdaInstance(-1814421088, false, SettingsLambda93Content.INSTANCE);
    /**
     * Last of the 94 fields, so it is built only after the 93 before it. An exception in any
     * earlier initializer fails class initialization, and then no field, this one included, can be
     * read.
     */
    public static final ComposableLambda settingsLambda94 = ComposableLambdaKt.composableLambdaInstance(-1142522910, false, SettingsLambdaBodies.lambda94);
}
