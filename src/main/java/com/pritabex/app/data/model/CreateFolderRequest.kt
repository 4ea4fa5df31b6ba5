/*
 * Data class whose only field is a non-null displayName string.
 */
package com.pritabex.app.data.model

data class CreateFolderRequest(
    val displayName: String
)
