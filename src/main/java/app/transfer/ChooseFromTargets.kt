/*
 * Holds cached devices to pick from; toString prints them as Choose(targets=...).
 */
package app.transfer

import com.pritabex.app.data.db.CachedDevice

data class ChooseFromTargets(val targets: List<CachedDevice>) : TargetChoice {
    override fun toString(): String = "Choose(targets=$targets)"
}
