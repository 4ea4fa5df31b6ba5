/*
 * Provides two sync overloads. The first opens an uploader session and then readies it. The second
 * changes clipboard sharing for a device through the model's batch. For the current device, only
 * the clipboard flag is set, and the model reloads on success or emits an error on failure. For
 * any other device, clipboard sharing may be enabled first, then a copy of the selected id set is
 * updated and submitted to the session store before the model reloads.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.db.CachedDevice
import app.trust.TaskAction
import app.ui.compose.DeviceViewModel

/**
 * Re-establishes the uploader session, and toggles clipboard sharing for a device
 * together with the set of selected device ids.
 */
class InboxSyncAction
{
    suspend fun sync(uploader: FileUploader, value: Boolean)
    {
        // establishSession receives the negation of value, while ensureReady receives value
        // itself: value true passes false here.
        val importantText = !value
        val primarySession = uploader.establishSession(importantText)
        // Must run after establishSession because it consumes the session returned there.
        uploader.ensureReady(primarySession, value)
    }

    suspend fun sync(
        device: CachedDevice,
        model: DeviceViewModel,
        value: Boolean
    )
    {
        val errorHandler = model.errors
        val batch = model.batch
        val id = device.deviceId

        // For the current device the selected id set is left untouched.
        if (device.isCurrentDevice)
        {
            val useAlt = batch.setClipboardEnabled(id, value)

            if (useAlt)
            {
                model.reload()
            }
            else
            {
                errorHandler.emitError(
                    null,
                    "Could not update clipboard sharing"
                )
            }
        }

        else
        {
            // Selecting another device first turns its clipboard sharing on.
            if (value && device.clipboardEnabled.not())
            {
                val canExecute = batch.setClipboardEnabled(id, true)

                if (canExecute.not())
                {
                    errorHandler.emitError(
                        null,
                        "Could not update clipboard sharing"
                    )

                    // Returning here leaves the selection unchanged when enabling clipboard
                    // sharing fails.
                    return
                }
            }

            val oldValues = batch.selectedIdsView.value

            // Works on a copy; adding an id already present or removing an absent one still
            // submits an equal set.
            val mutable = oldValues.toMutableSet()

            if (value)
            {
                mutable.add(id)
            }
            else
            {
                mutable.remove(id)
            }

            batch.sessionStore.submit(
                TaskAction(
                    10,
                    mutable,
                    batch
                )
            )

            model.reload()
        }
    }
}
