package app.ui.contacts
