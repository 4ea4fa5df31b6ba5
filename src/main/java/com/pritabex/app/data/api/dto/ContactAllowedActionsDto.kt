/*
 * Four nullable flags for permitted contact actions, each null unless given.
 */
package com.pritabex.app.data.api.dto

data class ContactAllowedActionsDto(
    val canCreateInvitation: Boolean? = null,
    val canRemoveContact: Boolean? = null,
    val canRenameContact: Boolean? = null,
    val canShareFolder: Boolean? = null
)
