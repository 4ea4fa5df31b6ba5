package app.auth

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceKeyStoreTest {
    @Test
    fun keyPairIsMadeOncePersistsAndSignsAChallenge() {
        AndroidKeyStoreStandIn.install()
        val pair = DeviceKeyStore(ApplicationProvider.getApplicationContext()).getOrCreateKeyPair()
        val reopened = DeviceKeyStore(ApplicationProvider.getApplicationContext())
        assertEquals(pair, reopened.getOrCreateKeyPair())
        // loadVerifiedKeyPair signs its binding challenge with the stored private key and returns
        // the pair only when the stored public key verifies that signature.
        assertEquals(pair, reopened.loadVerifiedKeyPair())
    }
}
