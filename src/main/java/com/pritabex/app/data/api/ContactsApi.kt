/*
 * Declares the contact, invite and folder-membership endpoints as a Retrofit interface. Every
 * method suspends and returns the raw Response, so a non-2xx status comes back as a value for the
 * caller to check rather than being thrown. Paths have no leading slash, so they resolve under the
 * base URL's path.
 */
package com.pritabex.app.data.api

import com.pritabex.app.data.api.dto.ConsumeContactInviteRequest
import com.pritabex.app.data.api.dto.ConsumeContactInviteResponseDto
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import com.pritabex.app.data.api.dto.ResolveContactInviteRequest
import com.pritabex.app.data.api.dto.ResolveContactInviteResponseDto
import com.pritabex.app.data.api.dto.SetContactNicknameRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * A Response<Unit> return means only the status code is read.
 */
interface ContactsApi {
  @POST("invites/create")
  suspend fun createContactInvite(
    @Body body: Map<String, @JvmSuppressWildcards Any>,
  ): Response<CreateContactInviteResponseDto>

  @POST("invites/resolve")
  suspend fun resolveContactInvite(
    @Body body: ResolveContactInviteRequest,
  ): Response<ResolveContactInviteResponseDto>

  /**
   * Uses the same request and response types as invites/resolve; only the server path differs.
   */
  @POST("invites/resolve-code")
  suspend fun resolveContactInviteCode(
    @Body body: ResolveContactInviteRequest,
  ): Response<ResolveContactInviteResponseDto>

  @POST("invites/consume")
  suspend fun consumeContactInvite(
    @Body body: ConsumeContactInviteRequest,
  ): Response<ConsumeContactInviteResponseDto>

  @GET("me/contacts")
  suspend fun getMeContacts(): Response<MeContactsSnapshotDto>

  @PUT("me/contacts/{contactUserId}/nickname")
  suspend fun setContactNickname(
    @Path("contactUserId") contactUserId: String,
    @Body body: SetContactNicknameRequestDto,
  ): Response<Unit>

  @DELETE("me/contacts/{contactUserId}")
  suspend fun removeContact(@Path("contactUserId") contactUserId: String): Response<Unit>

  @POST("me/contacts/{contactUserId}/block")
  suspend fun blockContact(@Path("contactUserId") contactUserId: String): Response<Unit>

  @POST("folders/{folderId}/members/{userId}/accept")
  suspend fun acceptFolderMembership(
    @Path("folderId") folderId: String,
    @Path("userId") userId: String,
  ): Response<Unit>

  /**
   * Accepting posts to the member's accept path, while declining deletes the membership itself.
   */
  @DELETE("folders/{folderId}/members/{userId}")
  suspend fun declineFolderMembership(
    @Path("folderId") folderId: String,
    @Path("userId") userId: String,
  ): Response<Unit>

  // offers9: the inviter revokes a contact invite it created
  @POST("invites/{inviteId}/revoke")
  suspend fun revokeContactInvite(@Path("inviteId") inviteId: String): Response<Unit>
}
