package media

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

/** An image the owner [item] asked to save: the clipboard event [image] whose payload is written out. */
class PendingSave(val item: Account, val image: ClipboardRecentEvent)
