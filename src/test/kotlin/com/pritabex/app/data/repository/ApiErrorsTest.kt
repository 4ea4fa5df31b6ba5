/*
 * Checks ApiErrors' helpers with fixed inputs: a relay status and body mapped to an error code and
 * retry flag, thrown transfer exceptions mapped to codes, and whether a failed outbox record is
 * kept or deleted. The tests share no state.
 */
package com.pritabex.app.data.repository

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.FileNotFoundException
import java.net.SocketTimeoutException

class ApiErrorsTest {
    @Test
    fun relayBodyCodeCountsOnlyWhenKnownAndRetryFollowsTheStatus() {
        val named = ApiErrors.parseRelayError(404, """{"reason":"self_recipient"}""")
        assertEquals("self_recipient", named.code)
        assertFalse(named.retryable)
        // A reason the helper does not know is dropped, so this 404 falls back to
        // device_not_found.
        assertEquals("device_not_found", ApiErrors.parseRelayError(404, """{"reason":"no such thing"}""").code)
        val busy = ApiErrors.parseRelayError(503, """{"code":"upload_limit_exceeded"}""")
        assertEquals("upload_limit_exceeded", busy.code)
        assertTrue(busy.retryable)
    }

    @Test
    fun thrownErrorsAreClassifiedByTypeBeforePhase() {
        assertEquals("source_unavailable", ApiErrors.classifyTransferError(FileNotFoundException(), ImportStatus.Upload).code)
        // The same timeout gives source_unreadable while the source is read but network_timeout
        // during upload.
        assertEquals("source_unreadable", ApiErrors.classifyTransferError(SocketTimeoutException(), ImportStatus.Source).code)
        assertEquals("network_timeout", ApiErrors.classifyTransferError(SocketTimeoutException(), ImportStatus.Upload).code)
    }

    @Test
    fun recordThatMayExistOnTheRelayIsNeverDeleted() {
        assertEquals(RetryAction.Retain, ApiErrors.resolveRetryAction("queued", true, null, RelayOutcome.AMBIGUOUS))
        assertEquals(RetryAction.Delete, ApiErrors.resolveRetryAction("queued", true, null, RelayOutcome.NOT_ATTEMPTED))
    }
}
