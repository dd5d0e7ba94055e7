package com.garvivel.c.continuation

/**
 * The databases of one profile, as opened through [ProfileDataSource.openDatabase].
 */
enum class StoreKind {
    METADATA, SETTINGS, REPORT, REQUEST
}
