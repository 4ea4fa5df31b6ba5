/*
 * Drives JoinViewModel against a relay server started for each test. setUp signs an owner device
 * in by email code and keeps an API client that carries its token. joinByCode has that owner
 * create an account-scope invite, feeds the invite code to the view model, and returns the id of
 * the resulting pending request. Tests then approve the request, deny it, or recreate the view
 * model, and check the session store. Other tests feed an unknown or changed invite link and check
 * the error and loading state. Tests wait for asynchronous results with awaitMain.
 */
package app.join

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse
import app.trust.ApprovalCrypto
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class JoinViewModelTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    private val server = RelayStandIn(0).start()
    private lateinit var store: EncryptedSessionStore
    private lateinit var keys: DeviceKeyStore
    private lateinit var vm: JoinViewModel

    /** The approving device, signed in on the stand-in; its API sends its token. */
    private lateinit var owner: EmailVerifyResponse
    private lateinit var ownerApi: PritaBexApi

    /**
     * Builds a Gson Retrofit client for this server. With a non-null token, every request gets an
     * Authorization Bearer header. With null, requests go out unauthenticated, as the emailStart
     * and emailVerify calls in setUp send them.
     */
    private fun api(token: String?): PritaBexApi =
        Retrofit.Builder().baseUrl("${server.url}/")
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)

    @Before
    fun setUp() = runBlocking {
        // The key store hook is installed before DeviceKeyStore is built below.
        AndroidKeyStoreStandIn.install()
        val context: Context = ApplicationProvider.getApplicationContext()
        store = EncryptedSessionStore(context)
        keys = DeviceKeyStore(context)
        vm = JoinViewModel(context, store, keys, IssuerBoundApiFactory(store, AuthInterceptor(store)))
        api(null).emailStart(EmailStartRequest("ana@example.org"))
        // The verification code is read back from the server for the address just started.
        // body()!! fails setup if verification did not return an owner.
        owner = api(null).emailVerify(EmailVerifyRequest("ana@example.org", server.lastCode("ana@example.org"),
            device = EmailVerifyDevice("laptop", "Laptop"))).body()!!
        ownerApi = api(owner.accessToken)
        // This device was pointed at the stand-in before: a bare code joins on the stored server.
        store.prefs.edit().putString("server_url", server.url).apply()
    }

    @After
    fun stop() = server.stop()

    /**
     * Takes the owner's first folder for the invite and writes the invite code straight into
     * _uiState before calling join. It waits until the view model both waits for approval and
     * shows a pairing fingerprint. The owner must then see exactly one pending request (single
     * throws otherwise), and its id is returned for the caller to approve or deny.
     */
    private fun joinByCode(): String {
        val folderId = runBlocking { ownerApi.getFolders().body()!!.first().folderId!! }
        val invite = runBlocking { ownerApi.createAccountScopeInvite(CreateAccountScopeInviteRequest(folderId, "laptop", "Laptop")).body()!! }
        vm._uiState.value = vm.uiState.value.copy(inviteLink = server.inviteCode(invite.inviteId)!!)
        vm.join()
        awaitMain { vm.uiState.value.waitingForDeviceApproval && vm.uiState.value.pairingFingerprint != null }
        return runBlocking { ownerApi.getPendingDeviceJoinRequests(app.auth.Account("", "", 0, ""), store.currentAuthSession()).body()!!.single().joinRequestId }
    }

    @Test
    fun joinByInviteCodeFinishesWithTheApprovedKeyGrant() {
        val requestId = joinByCode()
        runBlocking { assertTrue(ownerApi.approveDeviceJoinRequest(requestId, app.auth.Account("", "", 0, "")).isSuccessful) }
        awaitMain { vm.isSigningIn.value }

        val identity = store.currentIdentity()!!
        assertEquals(owner.userId, identity.id)
        assertEquals(server.url, identity.relay)
        assertEquals(requestId, store.getApprovedGrantRequest(identity, keys.getStoredPublicKey()))
        assertEquals(store.pendingDeviceLink, null)
    }

    @Test
    fun inviteLinkOpenedOnTheJoinScreenJoinsWithTheFolderKey() {
        // The inviting device wraps its folder key as DeviceRepository does: AES-GCM under a key
        // derived from the hex secret that travels in the link as k, the folder id as AAD.
        val folderId = runBlocking { ownerApi.getFolders().body()!!.first().folderId!! }
        // Fixed test inputs: a 32-byte folder key, a 64-character hex secret and a 12-byte nonce,
        // used with a 128-bit GCM tag below.
        val folderKey = ByteArray(32) { it.toByte() }
        val secret = "ab".repeat(32)
        val nonce = ByteArray(12) { 7 }
        val key = ApprovalCrypto.hkdf(secret.toByteArray(), folderId.toByteArray(), "acme-folder-e2e-v1".toByteArray())
        val wrapped = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(folderId.toByteArray())
            doFinal(folderKey)
        }
        val b64 = Base64.getEncoder()
        val invite = runBlocking {
            ownerApi.createAccountScopeInvite(CreateAccountScopeInviteRequest(folderId, "laptop", "Laptop",
                e2eFolderKeyCiphertext = b64.encodeToString(wrapped), e2eFolderKeyNonce = b64.encodeToString(nonce))).body()!!
        }
        var joined = 0
        // The secret is appended as k to the server's join URL. The callback counts completions so
        // the test can wait for exactly one.
        compose.setContent { JoinScreen(Uri.parse("${invite.joinUrl}&k=$secret"), { joined++ }, null, null, null, uiState = vm) }
        // Calling waitForIdle inside the condition lets composition handle the link before each
        // check.
        awaitMain { compose.waitForIdle(); vm.uiState.value.waitingForDeviceApproval }
        val requestId = runBlocking { ownerApi.getPendingDeviceJoinRequests(app.auth.Account("", "", 0, ""), store.currentAuthSession()).body()!!.single().joinRequestId }
        runBlocking { ownerApi.approveDeviceJoinRequest(requestId, app.auth.Account("", "", 0, "")) }
        awaitMain { compose.waitForIdle(); joined == 1 }

        // The stored folder key must equal the plaintext key, which shows that the join unwrapped
        // it with the secret from the link.
        assertEquals(b64.encodeToString(folderKey), store.folderKeyBase64)
        // Leaving resets the join to a fresh form on this device's name.
        assertEquals(JoinUiState(vm.uiState.value.deviceName), vm.uiState.value)
    }

    @Test
    fun storedJoinRequestResumesPollingAfterARestart() {
        // A second JoinViewModel on the same store and key store plays the restart.
        // checkPairingStatus must pick the stored request up again without join being called.
        val requestId = joinByCode()
        val context: Context = ApplicationProvider.getApplicationContext()
        val restarted = JoinViewModel(context, store, keys, IssuerBoundApiFactory(store, AuthInterceptor(store)))
        restarted.checkPairingStatus()
        awaitMain { restarted.uiState.value.waitingForDeviceApproval }
        runBlocking { ownerApi.approveDeviceJoinRequest(requestId, app.auth.Account("", "", 0, "")) }
        awaitMain { restarted.isSigningIn.value }

        assertEquals(owner.userId, store.currentIdentity()!!.id)
    }

    @Test
    fun deniedJoinEndsWaitingWithAnErrorAndNoSession() {
        // A denied request must end the waiting with an error, leave no session and clear the
        // pending link.
        val requestId = joinByCode()
        runBlocking { assertTrue(ownerApi.denyDeviceJoinRequest(requestId, app.auth.Account("", "", 0, "")).isSuccessful) }
        awaitMain { !vm.uiState.value.waitingForDeviceApproval }

        assertTrue(vm.uiState.value.error != null)
        assertFalse(store.hasSession)
        assertEquals(store.pendingDeviceLink, null)
    }

    @Test
    fun unknownInviteCodeShowsTheJoinErrorAndAllowsRetry() {
        // An unrecognised code must fail with the join_err_failed string, clear loading and store
        // no pending link, so the form can be submitted again.
        vm._uiState.value = vm.uiState.value.copy(inviteLink = "no-such-code")
        vm.join()
        awaitMain { vm.uiState.value.error != null }

        assertEquals(ApplicationProvider.getApplicationContext<Context>().getString(com.pritabex.app.R.string.join_err_failed), vm.uiState.value.error)
        assertFalse(vm.uiState.value.isLoading)
        assertEquals(store.pendingDeviceLink, null)
    }

    @Test
    fun inviteLinkChangedDuringAJoinDropsTheOldJoinsAnswer() {
        // Changing the link while the first join is in flight must discard that join's later
        // failure. The test waits until the view model scope has no child jobs, then expects no
        // error and no loading.
        vm.updateInviteLink("no-such-code")
        vm.join()
        vm.updateInviteLink("another-code")
        // The old join's answer (unknown code) comes back and is dropped.
        awaitMain { vm.viewModelScope.coroutineContext.job.children.none() }

        assertEquals(null, vm.uiState.value.error)
        assertFalse(vm.uiState.value.isLoading)
    }
}
