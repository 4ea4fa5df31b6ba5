/*
 * Reports whether the device runs at least a given Android release. A preview build one SDK level
 * below the target also matches when its codename sorts at or above the target's.
 */
package buildcheck

import android.os.Build
import androidx.core.view.j_2
import java.util.Locale

object BuildVersionChecks {
    init {
        // Queries the SDK extension versions once; the results are not kept.
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.R) {
            j_2.b(30)
        }
        if (sdk >= Build.VERSION_CODES.R) {
            j_2.b(31)
        }
        if (sdk >= Build.VERSION_CODES.R) {
            j_2.b(33)
        }
        if (sdk >= Build.VERSION_CODES.R) {
            j_2.b(1000000)
        }
    }

    fun isAtLeastTiramisu(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 && isCodenameAtLeast("Tiramisu"))

    fun isAtLeastVanillaIceCream(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && isCodenameAtLeast("VanillaIceCream"))

    /**
     * Final builds, whose CODENAME is "REL", never match. Otherwise the upper-cased codenames are
     * compared lexically, so "VANILLAICECREAM" counts as at least "TIRAMISU".
     */
    fun isCodenameAtLeast(codename: String): Boolean {
        val current = Build.VERSION.CODENAME
        return current != "REL" &&
            current.uppercase(Locale.ROOT) >= codename.uppercase(Locale.ROOT)
    }
}
