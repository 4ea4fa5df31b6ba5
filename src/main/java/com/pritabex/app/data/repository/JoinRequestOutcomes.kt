package com.pritabex.app.data.repository


// The join-request outcomes and contact send results under the names androidx.room.f_2 uses for them.

/** The approval went ahead with a contact-key grant: the code is compared on the joining device. */
typealias EncryptedReadyOutcome = DeviceJoinOutcome.GrantApproved

typealias DecisionAppliedOutcome = DeviceJoinOutcome.Completed

typealias AlreadyHandledOutcome = DeviceJoinOutcome.AlreadyResolved

typealias FailedOutcome = DeviceJoinOutcome.Failed

typealias ContactSendResult = SendResult

typealias ContactSendSuccess = SendSuccess

typealias ContactSendFailure = SendFailure
