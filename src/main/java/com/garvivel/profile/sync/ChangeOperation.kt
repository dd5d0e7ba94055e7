package com.garvivel.profile.sync

/**
 * What a sync entry does to its item.
 */
enum class ChangeOperation {
    ADD, UPDATE, REMOVE
}
