/*
 * Declares the relay's endpoints as Retrofit suspend methods; Retrofit turns each call into an
 * OkHttp request that then passes through the interceptors. Nearly all methods return Response<T>,
 * so a non-2xx status comes back as a value the caller must check rather than as an exception;
 * downloadBrowseBlob is the only method that returns its body directly. When a method has no tag
 * argument, or its nullable tag is passed as null, AuthInterceptor falls back to the stored
 * current session. Upload flows are split into start, chunk and complete calls, with the chunk and
 * complete calls addressed by the id in their path.
 */
package com.pritabex.app.data.api

import app.auth.Account
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferExtendedRegistration
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.clipboard.ManualTransferRoot
import com.pritabex.app.data.model.AccountDeleteConfirmRequest
import com.pritabex.app.data.model.ChunkUploadResponse
import com.pritabex.app.data.model.FileRecordDto
import com.pritabex.app.data.model.TransferRecord
import com.pritabex.app.data.model.TransferStatusResponse
import com.pritabex.app.data.model.UploadSessionResponse
import com.pritabex.app.data.model.AccountDeleteOtpRequest
import com.pritabex.app.data.model.AccountKeyEnvelopeAckRequest
import com.pritabex.app.data.model.AccountKeyEnvelopeAckResponse
import com.pritabex.app.data.model.AccountKeyEnvelopeResponse
import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.AuthRefreshResponse
import com.pritabex.app.data.model.BillingCheckoutRequest
import com.pritabex.app.data.model.BillingCheckoutResponse
import com.pritabex.app.data.model.BillingPortalResponse
import com.pritabex.app.data.model.BrowseRequestBody
import com.pritabex.app.data.model.BrowseRequestCreated
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.ClipboardAppliedRequest
import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardPublishResponse
import com.pritabex.app.data.model.ClipboardRecentResponse
import com.pritabex.app.data.model.ClipboardSkippedRequest
import com.pritabex.app.data.model.ContactClipboardClaimRequest
import com.pritabex.app.data.model.ContactClipboardClaimResponse
import com.pritabex.app.data.model.ContactClipboardCopiedRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantMutationResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ContactClipboardRevisionRequest
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.ConsumeInviteResponse
import com.pritabex.app.data.model.ContactTransferMutationResponse
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteResponse
import com.pritabex.app.data.model.CreateFolderRequest
import com.pritabex.app.data.model.DeviceClipboardRequest
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.DeviceE2eKeyResponse
import com.pritabex.app.data.model.DeviceJoinPollResponse
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.DeviceRenameRequest
import com.pritabex.app.data.model.DeviceRevokeRequest
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse
import com.pritabex.app.data.model.FileEventRequest
import com.pritabex.app.data.model.FolderInfo
import com.pritabex.app.data.model.InvitePreviewResponse
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.MyDevicesResponse
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.model.PushTokenRequest
import com.pritabex.app.data.model.RemoteDevicesResponse
import com.pritabex.app.data.model.ResolveInviteRequest
import com.pritabex.app.data.model.ShareLinkLookupResponse
import com.pritabex.app.data.model.ShareLinkResponse
import com.pritabex.app.data.model.ShareLinkRevokeResponse
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import com.pritabex.app.data.model.ShareLinkUploadCompleteRequest
import com.pritabex.app.data.model.ShareLinkUploadLimitsResponse
import com.pritabex.app.data.model.ShareLinksResponse
import com.pritabex.app.data.repository.ClipboardRecipientDelivery
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Tag

/**
 * The relay's HTTP API. Paths are relative to the server address; a trailing Account or
 * AuthSessionSnapshot argument is a request tag: DynamicBaseUrlInterceptor sends the request to
 * that identity's server and refuses it when the identity is no longer the signed-in one, and
 * AuthInterceptor adds that session's credentials.
 */
interface PritaBexApi {
  // Sign-in and account
  @POST("auth/email/start")
  suspend fun emailStart(@Body body: EmailStartRequest): Response<Unit>

  /**
   * The reply is parsed into EmailVerifyResponse only for a successful status; otherwise body() is
   * null and the server's reply is in errorBody().
   */
  @POST("auth/email/verify")
  suspend fun emailVerify(@Body body: EmailVerifyRequest): Response<EmailVerifyResponse>

  /**
   * This method takes no tag argument, so AuthInterceptor uses the stored session unless a tag was
   * set elsewhere. It adds that session's bearer token if the token is non-blank. A 401 here signs
   * that session out when it is still the stored one.
   */
  @POST("auth/refresh")
  suspend fun refreshToken(@Body body: AuthRefreshRequest): Response<AuthRefreshResponse>

  /**
   * Passing null leaves the request without an Account tag, because OkHttp removes a tag that is
   * set to null.
   */
  @GET("me/quota")
  suspend fun getMeQuota(@Tag session: Account? = null): Response<MeQuotaResponse>

  /**
   * Both deletion steps require an explicit snapshot, so the token sent is the one that snapshot
   * carries, even if the stored session has changed by the time the request runs.
   */
  @POST("me/delete/otp")
  suspend fun requestAccountDeletionOtp(
    @Body body: AccountDeleteOtpRequest,
    @Tag session: AuthSessionSnapshot,
  ): Response<Unit>

  @POST("me/delete/confirm")
  suspend fun confirmAccountDeletion(
    @Body body: AccountDeleteConfirmRequest,
    @Tag session: AuthSessionSnapshot,
  ): Response<Unit>

  /**
   * The refresh token goes as a header alongside the bearer token that AuthInterceptor takes from
   * the tagged snapshot.
   */
  @POST("push/token")
  suspend fun registerPushToken(
    @Header("X-Refresh-Token") refreshToken: String,
    @Body body: PushTokenRequest,
    @Tag authSession: AuthSessionSnapshot,
  ): Response<Unit>

  /**
   * Neither billing call takes a tag argument.
   */
  @POST("billing/checkout")
  suspend fun createBillingCheckout(@Body body: BillingCheckoutRequest): Response<BillingCheckoutResponse>

  @POST("billing/portal")
  suspend fun createBillingPortal(): Response<BillingPortalResponse>

  // Folders and invites
  @GET("folders")
  suspend fun getFolders(): Response<List<FolderInfo>>

  @POST("folders")
  suspend fun createFolder(@Body body: CreateFolderRequest): Response<FolderInfo>

  /**
   * Retrofit URL-encodes path values, so an id containing a slash stays a single path segment.
   */
  @POST("folders/{folderId}/members/{userId}/accept")
  suspend fun acceptFolderMembership(
    @Path("folderId") folderId: String,
    @Path("userId") userId: String,
  ): Response<Unit>

  @POST("invites/preview")
  suspend fun resolveInvite(@Body body: ResolveInviteRequest): Response<InvitePreviewResponse>

  @POST("invites/join")
  suspend fun consumeInvite(@Body body: ConsumeInviteRequest): Response<ConsumeInviteResponse>

  /**
   * Leaving the account out sends the request without an Account tag.
   */
  @POST("invites/account")
  suspend fun createAccountScopeInvite(
    @Body body: CreateAccountScopeInviteRequest,
    @Tag session: Account? = null,
  ): Response<CreateAccountScopeInviteResponse>

  // Devices
  @GET("devices")
  suspend fun getMyDevices(@Tag session: AuthSessionSnapshot): Response<MyDevicesResponse>

  /**
   * No body and no tag argument; the reply is parsed into DeviceLinkResponse.
   */
  @POST("devices/link")
  suspend fun createDeviceLink(): Response<DeviceLinkResponse>

  @PUT("devices/{deviceId}/name")
  suspend fun renameDevice(@Path("deviceId") deviceId: String, @Body body: DeviceRenameRequest): Response<Unit>

  @PUT("devices/{deviceId}/clipboard")
  suspend fun setDeviceClipboard(@Path("deviceId") deviceId: String, @Body body: DeviceClipboardRequest): Response<Unit>

  @POST("devices/{deviceId}/revoke")
  suspend fun revokeDevice(@Path("deviceId") deviceId: String, @Body body: DeviceRevokeRequest): Response<Unit>

  @PUT("devices/me/e2e-key")
  suspend fun publishDeviceE2eKey(@Body body: DeviceE2eKeyRequest): Response<DeviceE2eKeyResponse>

  /**
   * Tags of different types coexist on one request, because OkHttp keys each tag by its class.
   * AuthInterceptor reads only the AuthSessionSnapshot tag for the token.
   */
  @GET("devices/join-requests")
  suspend fun getPendingDeviceJoinRequests(
    @Tag owner: Account,
    @Tag session: AuthSessionSnapshot,
  ): Response<List<PendingJoinRequest>>

  /**
   * The relay address goes as a query value that Retrofit encodes; this call has no tag argument.
   */
  @GET("devices/join-requests/{joinRequestId}/poll")
  suspend fun pollDeviceJoinRequest(
    @Path("joinRequestId") joinRequestId: String,
    @Query("relayUrl") relayUrl: String,
  ): Response<DeviceJoinPollResponse>

  /**
   * Retrofit keys a tag by the parameter's declared type, so this one is stored under Account, not
   * under AuthSessionSnapshot.
   */
  @POST("devices/join-requests/{joinRequestId}/approve")
  suspend fun approveDeviceJoinRequest(
    @Path("joinRequestId") joinRequestId: String,
    @Tag owner: Account,
  ): Response<Unit>

  @POST("devices/join-requests/{joinRequestId}/deny")
  suspend fun denyDeviceJoinRequest(
    @Path("joinRequestId") joinRequestId: String,
    @Tag owner: Account,
  ): Response<Unit>

  // Clipboard between own devices
  @GET("clipboard/e2e-policy")
  suspend fun getClipboardE2ePolicy(): Response<ClipboardE2ePolicyResponse>

  /**
   * The Int key version is written into the path as its decimal string; for example, 3 requests
   * clipboard/account-keys/3/envelope.
   */
  @GET("clipboard/account-keys/{keyVersion}/envelope")
  suspend fun getAccountKeyEnvelope(@Path("keyVersion") keyVersion: Int): Response<AccountKeyEnvelopeResponse>

  @POST("clipboard/account-keys/envelope/ack")
  suspend fun ackAccountKeyEnvelope(@Body body: AccountKeyEnvelopeAckRequest): Response<AccountKeyEnvelopeAckResponse>

  @POST("clipboard/publish")
  suspend fun clipboardPublish(@Body body: ClipboardPublishRequest): Response<ClipboardPublishResponse>

  /**
   * A null since leaves the query parameter out entirely, because Retrofit skips null query
   * values.
   */
  @GET("clipboard/latest")
  suspend fun clipboardLatest(@Query("since") since: Long?, @Tag session: Account): Response<ClipboardLatestResponse>

  /**
   * Both query values are always sent, with the Boolean written as true or false.
   */
  @GET("clipboard/recent")
  suspend fun clipboardRecent(
    @Query("limit") limit: Int,
    @Query("includeApplies") includeApplies: Boolean,
    @Tag accountAuth: Account,
  ): Response<ClipboardRecentResponse>

  @POST("clipboard/applied")
  suspend fun clipboardApplied(@Body body: ClipboardAppliedRequest, @Tag session: Account): Response<Unit>

  @POST("clipboard/skipped")
  suspend fun clipboardSkipped(@Body body: ClipboardSkippedRequest, @Tag session: Account): Response<Unit>

  /**
   * The body is parsed as a JSON list, or whatever the configured converter produces for
   * List<ClipboardRecipientDelivery>.
   */
  @GET("clipboard/events/{eventId}/deliveries")
  suspend fun clipboardDeliveries(
    @Path("eventId") eventId: Long,
    @Tag session: Account,
  ): Response<List<ClipboardRecipientDelivery>>

  /**
   * Response<Unit> discards any body the server sends; only the status matters to the caller.
   */
  @DELETE("clipboard/events/{eventId}")
  suspend fun deleteClipboardEvent(@Path("eventId") eventId: Long, @Tag session: Account): Response<Unit>

  // Clipboard with contacts
  @GET("contact-clipboard/keyset")
  suspend fun getContactClipboardOwnKeySet(
    @Query("peek") peek: Boolean = false,
    @Tag session: Account? = null,
  ): Response<ContactClipboardKeySetResponse>

  /**
   * The request body is serialized by the converter, and the reply is parsed into the same key-set
   * type that the GET returns.
   */
  @PUT("contact-clipboard/keyset")
  suspend fun putContactClipboardOwnKeySet(
    @Body body: ContactClipboardKeySetPutRequest,
    @Tag session: Account? = null,
  ): Response<ContactClipboardKeySetResponse>

  @POST("contact-clipboard/keyset/reset")
  suspend fun resetContactClipboardOwnKeySet(
    @Body body: ContactClipboardKeySetResetRequest,
    @Tag session: Account,
  ): Response<ContactClipboardKeySetResponse>

  /**
   * The participant id is path-encoded. This call has no tag argument, so AuthInterceptor uses the
   * stored session unless a tag was set elsewhere.
   */
  @GET("contact-clipboard/keysets/{participantId}")
  suspend fun getContactClipboardContactKeySet(
    @Path("participantId") participantId: String,
  ): Response<ContactClipboardKeySetResponse>

  /**
   * A null cursor leaves that parameter out. incoming and pageSize are always sent.
   */
  @GET("contact-clipboard/offers")
  suspend fun getContactClipboardOffers(
    @Query("incoming") incoming: Boolean,
    @Query("pageSize") pageSize: Int,
    @Query("cursor") cursor: String?,
  ): Response<ContactClipboardOfferPageResponse>

  /**
   * The offer part is named by its annotation. The unnamed MultipartBody.Part must carry its own
   * Content-Disposition name, since Retrofit forbids a name on that parameter type.
   */
  @Multipart
  @POST("contact-clipboard/offers")
  suspend fun createContactClipboardOffer(
    @Part("offer") offer: RequestBody,
    @Part payload: MultipartBody.Part,
  ): Response<ContactClipboardOfferResponse>

  /**
   * index and count go as query values beside the batch id; for example, index 0 with count 3
   * marks the first of three items. The envelope is a named part and the payload a self-named
   * part.
   */
  @Multipart
  @POST("transfers/manual-batches/{batchId}/items")
  suspend fun sendManualBatchItem(
    @Path("batchId") batchId: String,
    @Query("index") index: Int,
    @Query("count") count: Int,
    @Query("recipient") recipientUserId: String,
    @Query("fileName") fileName: String,
    @Header("X-PritaBex-Admission") admission: String,
    @Part("envelope") envelope: RequestBody,
    @Part payload: MultipartBody.Part,
  ): Response<ResponseBody>

  @Streaming
  @GET("transfers/{transferId}/content")
  suspend fun downloadContactTransfer(@Path("transferId") transferId: String): Response<ResponseBody>

  /**
   * The claim request is serialized by the converter, and the reply is parsed into
   * ContactClipboardClaimResponse.
   */
  @POST("contact-clipboard/offers/{offerId}/claim")
  suspend fun claimContactClipboardOffer(
    @Path("offerId") offerId: String,
    @Body body: ContactClipboardClaimRequest,
  ): Response<ContactClipboardClaimResponse>

  /**
   * The claim token travels as a header and the apply-attempt id as a query value; the body is
   * streamed and must be closed by the caller.
   */
  @Streaming
  @GET("contact-clipboard/offers/{offerId}/content")
  suspend fun downloadContactClipboardContent(
    @Path("offerId") offerId: String,
    @Query("applyAttemptId") applyAttemptId: String,
    @Header("X-PritaBex-Claim-Token") claimToken: String,
  ): Response<ResponseBody>

  /**
   * Both the decline call and the copied call below answer with the offer type, parsed by the
   * converter.
   */
  @POST("contact-clipboard/offers/{offerId}/decline")
  suspend fun declineContactClipboardOffer(
    @Path("offerId") offerId: String,
    @Body body: ContactClipboardRevisionRequest,
  ): Response<ContactClipboardOfferResponse>

  @POST("contact-clipboard/offers/{offerId}/copied")
  suspend fun markContactClipboardCopied(
    @Path("offerId") offerId: String,
    @Body body: ContactClipboardCopiedRequest,
  ): Response<ContactClipboardOfferResponse>

  /**
   * The grant is keyed by the join-request id in the path, and all three grant calls require an
   * Account tag.
   */
  @PUT("contact-clipboard/device-grants/{joinRequestId}")
  suspend fun putContactClipboardDeviceGrant(
    @Path("joinRequestId") joinRequestId: String,
    @Body body: ContactClipboardDeviceGrantPutRequest,
    @Tag account: Account,
  ): Response<ContactClipboardDeviceGrantMutationResponse>

  @GET("contact-clipboard/device-grants/{joinRequestId}")
  suspend fun getContactClipboardDeviceGrant(
    @Path("joinRequestId") joinRequestId: String,
    @Tag account: Account,
  ): Response<ContactClipboardDeviceGrantResponse>

  @POST("contact-clipboard/device-grants/{joinRequestId}/complete")
  suspend fun completeContactClipboardDeviceGrant(
    @Path("joinRequestId") joinRequestId: String,
    @Tag account: Account,
  ): Response<ContactClipboardDeviceGrantMutationResponse>

  // Files: contact transfers, remote browsing, file events
  @GET("transfers/contact-offers")
  suspend fun getContactTransferOffers(): Response<List<ManualTransferDto>>

  /**
   * The envelope is parsed by the converter into ManualTransferKeyEnvelope.
   */
  @GET("transfers/{transferId}/manual-e2e/envelope")
  suspend fun manualE2eEnvelope(@Path("transferId") transferId: String): Response<ManualTransferKeyEnvelope>

  @GET("transfers/manual-e2e/roots/{participantId}")
  suspend fun manualE2eRoot(@Path("participantId") participantId: String): Response<ManualTransferRoot>

  /**
   * A raw ResponseBody is returned, so the caller parses the reply itself and must close it.
   */
  @POST("transfers/manual-e2e/register")
  suspend fun manualE2eRegister(@Body body: ManualTransferE2eRegistration): Response<ResponseBody>

  @POST("transfers/manual-e2e/lifetime/register")
  suspend fun manualE2eLifetimeRegister(@Body body: ManualTransferExtendedRegistration): Response<ResponseBody>

  /**
   * The receipt RequestBody is sent as given, with its own media type, and bypasses the converter.
   */
  @POST("transfers/{transferId}/accept")
  suspend fun acceptContactTransfer(
    @Path("transferId") transferId: String,
    @Body receipt: RequestBody,
  ): Response<ContactTransferMutationResponse>

  // offers9: the receiver declines one contact transfer offer
  @POST("transfers/{transferId}/decline")
  suspend fun declineContactTransfer(@Path("transferId") transferId: String): Response<ContactTransferMutationResponse>

  /**
   * Both ids are always sent as query values, and the raw reply is left to the caller.
   */
  @GET("transfers/manual-e2e/preflight")
  suspend fun manualE2ePreflight(
    @Query("recipientDeviceId") recipientDeviceId: String,
    @Query("recipientUserId") recipientUserId: String,
  ): Response<ResponseBody>

  /**
   * Like the preflight above, with a profile query value added.
   */
  @GET("transfers/manual-e2e/lifetime/preflight")
  suspend fun manualE2eLifetimePreflight(
    @Query("recipientDeviceId") recipientDeviceId: String,
    @Query("recipientUserId") recipientUserId: String,
    @Query("profile") profile: String,
  ): Response<ResponseBody>

  @GET("transfers/manual-e2e/lifetime/state")
  suspend fun manualE2eLifetimeState(@Query("profile") profile: String): Response<ResponseBody>

  /**
   * folderId is sent as a query value; the explicit snapshot decides which token AuthInterceptor
   * adds.
   */
  @GET("remote/devices")
  suspend fun getRemoteDevices(
    @Query("folderId") folderId: String,
    @Tag session: AuthSessionSnapshot,
  ): Response<RemoteDevicesResponse>

  /**
   * The body is serialized by the converter; the reply is parsed into BrowseRequestCreated.
   */
  @POST("remote/devices/{deviceId}/browse")
  suspend fun createBrowseRequest(
    @Path("deviceId") deviceId: String,
    @Body body: BrowseRequestBody,
    @Tag session: AuthSessionSnapshot,
  ): Response<BrowseRequestCreated>

  /**
   * The request id is path-encoded, and the reply is parsed into BrowseStatus.
   */
  @GET("remote/browse/{requestId}")
  suspend fun getBrowseStatus(
    @Path("requestId") requestId: String,
    @Tag session: AuthSessionSnapshot,
  ): Response<BrowseStatus>

  @Streaming
  @GET("remote/browse/{requestId}/blob")
  suspend fun downloadBrowseBlob(@Path("requestId") requestId: String, @Tag session: AuthSessionSnapshot): ResponseBody

  /**
   * Streamed like the other downloads; the caller checks the status before reading the body.
   */
  @Streaming
  @GET("remote/files/{browseFileId}")
  suspend fun downloadBrowseFile(
    @Path("browseFileId") browseFileId: String,
    @Tag session: AuthSessionSnapshot,
  ): Response<ResponseBody>

  /**
   * The event body is serialized by the converter, and only the status comes back.
   */
  @POST("files/{fileId}/events")
  suspend fun reportFileEvent(
    @Path("fileId") fileId: String,
    @Body body: FileEventRequest,
    @Tag session: AuthSessionSnapshot,
  ): Response<Unit>

  // Own-device files: a chunked upload addressed to one device, that device's inbox and the
  // download, and the delivery status the sender reads back. The upload is the sealed wire file
  // (size and hash are the wire's), its admission in a header and its key envelope as the body.
  @POST("files/uploads")
  suspend fun startFileUpload(
    @Query("operationId") operationId: String,
    @Query("originalFileName") originalFileName: String,
    @Query("sizeBytes") sizeBytes: Long,
    @Query("contentHash") contentHash: String,
    @Query("targetDeviceId") targetDeviceId: String,
    @Header("X-PritaBex-Admission") admission: String,
    @Body envelope: RequestBody,
    @Tag session: AuthSessionSnapshot,
  ): Response<UploadSessionResponse>

  /**
   * One chunk of an upload session, addressed by its index in the path. The body is the given
   * RequestBody, sent without conversion.
   */
  @PUT("files/uploads/{sessionId}/chunks/{index}")
  suspend fun uploadFileChunk(
    @Path("sessionId") sessionId: String,
    @Path("index") index: Int,
    @Body body: RequestBody,
    @Tag session: AuthSessionSnapshot,
  ): Response<ChunkUploadResponse>

  /**
   * Takes no body; the reply is parsed into TransferRecord.
   */
  @POST("files/uploads/{sessionId}/complete")
  suspend fun completeFileUpload(@Path("sessionId") sessionId: String, @Tag session: AuthSessionSnapshot): Response<TransferRecord>

  /**
   * The record id is path-encoded, and the reply is parsed into TransferStatusResponse.
   */
  @GET("transfers/{recordId}/status")
  suspend fun getTransferStatus(@Path("recordId") recordId: String, @Tag session: AuthSessionSnapshot): Response<TransferStatusResponse>

  /**
   * The reply is parsed as a list of FileRecordDto.
   */
  @GET("files/inbox")
  suspend fun getInbox(@Tag session: AuthSessionSnapshot): Response<List<FileRecordDto>>

  /**
   * The body is streamed unbuffered, so the caller must close it.
   */
  @Streaming
  @GET("files/{fileId}/content")
  suspend fun downloadFile(@Path("fileId") fileId: String, @Tag session: AuthSessionSnapshot): Response<ResponseBody>

  // Share links
  @GET("share-links")
  suspend fun listShareLinks(@Tag owner: Account, @Query("limit") limit: Int): Response<List<ShareLinkResponse>>

  /**
   * limit is always sent as a query value.
   */
  @GET("share-links/summary")
  suspend fun getShareLinks(@Query("limit") limit: Int, @Tag identity: Account): Response<ShareLinksResponse>

  /**
   * The token is URL-encoded into the path.
   */
  @DELETE("share-links/{token}")
  suspend fun revokeShareLink(@Path("token") token: String, @Tag owner: Account): Response<ShareLinkRevokeResponse>

  /**
   * Every query value is always sent, with requireReady written as true or false.
   */
  @GET("share-links/lookup")
  suspend fun lookupShareLink(
    @Tag account: Account,
    @Query("activityId") activityId: String,
    @Query("mode") mode: String,
    @Query("contentHash") contentHash: String,
    @Query("requireReady") requireReady: Boolean,
  ): Response<ShareLinkLookupResponse>

  /**
   * The reply is parsed into ShareLinkUploadLimitsResponse.
   */
  @GET("share-links/uploads/limits")
  suspend fun getShareLinkUploadLimits(@Tag account: Account): Response<ShareLinkUploadLimitsResponse>

  /**
   * The size is sent under the query name sizeBytes. A null maxDownloads leaves that parameter
   * out.
   */
  @POST("share-links/uploads")
  suspend fun startShareLinkUpload(
    @Tag account: Account,
    @Query("activityId") activityId: String,
    @Query("contentHash") contentHash: String,
    @Query("sizeBytes") encryptedSize: Long,
    @Query("expiresInHours") expiresInHours: Int,
    @Query("maxDownloads") maxDownloads: Int?,
  ): Response<ShareLinkUploadBeginResponse>

  /**
   * This overload sends no checksum header. Kotlin chooses between the two overloads by their
   * parameters, and both send to the same path.
   */
  @PUT("share-links/uploads/{uploadId}/chunks/{index}")
  suspend fun uploadShareLinkChunk(
    @Path("uploadId") uploadId: String,
    @Path("index") index: Int,
    @Body body: RequestBody,
    @Tag account: Account,
  ): Response<Unit>

  /**
   * Same request as the overload above, plus an X-Chunk-Sha256 header carrying the given value.
   */
  @PUT("share-links/uploads/{uploadId}/chunks/{index}")
  suspend fun uploadShareLinkChunk(
    @Path("uploadId") uploadId: String,
    @Path("index") index: Int,
    @Body body: RequestBody,
    @Header("X-Chunk-Sha256") sha256: String,
    @Tag session: Account,
  ): Response<Unit>

  /**
   * The completion body is serialized by the converter, and the reply is parsed into
   * ShareLinkResponse.
   */
  @POST("share-links/uploads/{uploadId}/complete")
  suspend fun completeShareLinkUpload(
    @Path("uploadId") uploadId: String,
    @Body body: ShareLinkUploadCompleteRequest,
    @Tag account: Account,
  ): Response<ShareLinkResponse>
}
