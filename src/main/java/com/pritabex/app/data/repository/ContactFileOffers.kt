package com.pritabex.app.data.repository

import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferDto

/** One contact file offer as the relay lists it (transfers/contact-offers), by the name the Files pieces use. */
typealias TransferRecord = ManualTransferDto

/** An outgoing file of the Outbox, by the name OutboxListBuilder gives it. */
typealias FileSendTask = OutboxItem
