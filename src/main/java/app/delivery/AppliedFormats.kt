package app.delivery

import com.pritabex.app.data.repository.ClipboardRecipientDelivery

/** A rich clip that some device applied as plain text only ("plain" in its receipt). */
fun List<ClipboardRecipientDelivery>.plainTextFallbackUsed(richSent: Boolean): Boolean =
    richSent && any { it.appliedFormat == "plain" }

/** A rich clip delivered to some device that did not say in which format it applied it. */
fun List<ClipboardRecipientDelivery>.markedUnconfirmed(richSent: Boolean): Boolean =
    richSent && any { it.appliedFormat == null }
