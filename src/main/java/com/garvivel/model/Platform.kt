package com.garvivel.model

/**
 * Platform an application identifier belongs to, as told by [PlatformResolver].
 */
enum class Platform {
    WINDOWS, MACOS, SERVICE, CATEGORY, ANDROID
}
