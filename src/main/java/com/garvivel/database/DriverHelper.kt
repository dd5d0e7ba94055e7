package com.garvivel.database

/**
 * Executes [sql] on the driver, without arguments unless [args] are given.
 */
fun SqlDriver.execute(sql: String, args: Array<Any?>? = null) = execute(sql, args)
