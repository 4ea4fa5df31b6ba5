/*
 * Checks that ErrorMessages.classify picks an ErrorKind from an exception's causes or its message,
 * and that cleanMessage removes status tags, giving null when only tags are left.
 */
package app.auth

import java.io.FileNotFoundException
import java.io.IOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ErrorMessagesTest {
    @Test
    fun classifyWalksTheCauseChain() {
        // The UnknownHostException is found as the cause of the RuntimeException, not at the top
        // of the chain.
        assertEquals(ErrorKind.OFFLINE, ErrorMessages.classify(RuntimeException(UnknownHostException("relay"))))
        assertEquals(ErrorKind.SECURE, ErrorMessages.classify(IllegalStateException(SSLException("handshake"))))
        assertEquals(ErrorKind.STORAGE, ErrorMessages.classify(IOException(FileNotFoundException("x"))))
        // There is no cause here; the disk-full text in the message alone makes it STORAGE.
        assertEquals(ErrorKind.STORAGE, ErrorMessages.classify(IOException("write failed: No space left on device")))
        assertEquals(ErrorKind.GENERIC, ErrorMessages.classify(IllegalStateException("boom")))
    }

    @Test
    fun cleanMessageStripsStatusTags() {
        assertEquals("Not found", ErrorMessages.cleanMessage("Not found (HTTP 404) [not_found]"))
        // The message is nothing but tags, so no text is left and the result is null.
        assertNull(ErrorMessages.cleanMessage("[quota_exceeded; HTTP 413]"))
    }
}
