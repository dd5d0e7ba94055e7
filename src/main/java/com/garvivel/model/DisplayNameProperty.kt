package com.garvivel.model

/** Reference to the display name of an [Account], used to read the current value. */
val DisplayNameProperty = Account::displayName
