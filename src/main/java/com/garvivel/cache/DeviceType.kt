package com.garvivel.cache

/**
 * Declaration order sets the ordinals, with PHONE as 0.
 */
enum class DeviceType {
    PHONE, TABLET, COMPUTER
}
