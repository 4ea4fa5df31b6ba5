package com.pritabex.app.contact

/** The contact model under the package name `app.transfer.DispatchAction` (kind 3) imports it by. */
typealias Contact = app.contacts.Contact
