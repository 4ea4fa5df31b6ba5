package com.pritabex.app.widget

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.auth.EncryptedSessionStore
import app.transfer.ActivityInjector
import com.pritabex.app.R
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject
import kotlinx.coroutines.launch
import widget.CopyClipAction
import widget.WidgetProjection

/** Started by a tap on a clip of the recent-clips widget: copies that clip and closes. */
@AndroidEntryPoint
class CopyClipActivity : ComponentActivity(), GeneratedComponentManagerHolder {
    @Inject lateinit var tokenStore: EncryptedSessionStore
    @Inject lateinit var clipboardRepository: ClipboardRepository

    private val componentManager by lazy { ActivityComponentManager(this) }

    init {
        addOnContextAvailableListener(ActivityInjector(this, 3))
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /** Members already given (by whoever built this activity) are kept. */
    fun inject() {
        if (!::tokenStore.isInitialized) {
            (generatedComponent() as CopyClipActivity_GeneratedInjector).injectCopyClipActivity(this)
        }
    }

    private var started = false

    /** The copy starts once the window has focus, as CopyClipAction writes the clipboard only then. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !started) {
            started = true
            lifecycleScope.launch { CopyClipAction(this@CopyClipActivity).run() }
        }
    }

    /** The tap was made for another owner or an old widget: nothing is copied and the widget is redrawn. */
    fun refuseStaleClick() {
        Toast.makeText(applicationContext, R.string.widget_clip_copy_failed, Toast.LENGTH_SHORT).show()
        WidgetProjection.refreshWidgets(this)
        finish()
    }
}
