package com.garvivel.model

/** Reference to the birth date of an [Account], used to read the current value. */
val BirthDateProperty = Account::birthDate
