package com.pritabex.app.data.repository

import model.Profile

/** Where a profile comes from: the signed-in user's id and that user's profile. */
interface ProfileRepository {
    fun currentUserId(): String?

    suspend fun loadProfile(userId: String): Profile?
}
