package com.garvivel.model

/** Reference to the gender of an [Account], used to read the current value. */
val GenderProperty = Account::gender
