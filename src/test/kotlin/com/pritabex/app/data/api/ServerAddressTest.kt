/*
 * Checks the rules SecureUrls applies to server addresses, and resolveDynamicBaseUrl, which moves
 * requests aimed at the placeholder host onto the stored server. A request to any other host, or a
 * missing stored server, returns the very same URL object. A stored plain-http address that is not
 * loopback makes the rewrite throw IOException.
 */
package com.pritabex.app.data.api

import app.auth.SecureUrls
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerAddressTest {
    @Test
    fun secureUrlsAcceptHttpsAndLoopbackHttpOnly() {
        assertTrue(SecureUrls.isSecureUrl("https://relay.example.org"))
        assertTrue(SecureUrls.isSecureUrl("http://localhost:8080"))
        assertTrue(SecureUrls.isSecureUrl("http://127.0.0.1:9000"))
        assertFalse(SecureUrls.isSecureUrl("http://relay.example.org"))
        assertFalse(SecureUrls.isSecureUrl("ftp://relay.example.org"))
        assertFalse(SecureUrls.isSecureUrl(null))
        // Normalizing trims the surrounding spaces and the trailing slash. An address that fails
        // the security check gives null.
        assertEquals("https://relay.example.org", SecureUrls.normalizeUrl("  https://relay.example.org/ "))
        assertNull(SecureUrls.normalizeUrl("http://relay.example.org/"))
    }

    @Test
    fun placeholderRequestsAreRewrittenToTheStoredServer() {
        val original = "https://placeholder.local/api/v1/devices?limit=5".toHttpUrl()
        val rewritten = resolveDynamicBaseUrl(original, "http://localhost:8123/")
        // Path and query are kept, while scheme, host and port come from the stored address.
        assertEquals("http://localhost:8123/api/v1/devices?limit=5", rewritten.toString())

        val other = "https://cdn.example.org/file".toHttpUrl()
        // assertSame checks that the identical object comes back, not an equal copy.
        assertSame(other, resolveDynamicBaseUrl(other, "http://localhost:8123"))
        assertSame(original, resolveDynamicBaseUrl(original, null))
    }

    @Test(expected = IOException::class)
    fun aStoredPlainHttpServerElsewhereIsRefused() {
        resolveDynamicBaseUrl("https://placeholder.local/x".toHttpUrl(), "http://relay.example.org")
    }
}
