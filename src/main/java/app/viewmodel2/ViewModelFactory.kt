/*
 * Builds any requested ViewModel by passing its Java class to AppUtils.createViewModel and casting
 * the result, unchecked, to the requested type.
 */
package app.viewmodel2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.ui.files.AppUtils
import kotlin.reflect.KClass

object ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        return AppUtils.createViewModel(modelClass.java) as T
    }
}
