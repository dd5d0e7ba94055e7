package com.garvivel.model

import com.garvivel.cache.CategoryChecks

internal class PlatformResolver(private val profile: ApplicationPolicy) : () -> Platform {
    override fun invoke(): Platform {
        val profileId = profile.id
        // Prefix checks run first, so an id starting with "osx:" is MACOS even if it also matches
        // a service package.
        return when {
            profileId.startsWith("win32:") || profileId.startsWith("winpkg:") -> {
                Platform.WINDOWS
            }

            profileId.startsWith("osx:") -> {
                Platform.MACOS
            }

            ServicePackageFilter.isServicePackage(profileId) -> {
                Platform.SERVICE
            }

            CategoryChecks.isCategory(profileId) -> {
                Platform.CATEGORY
            }

            else -> {
                // Any id that matches no rule is treated as ANDROID.
                Platform.ANDROID
            }
        }
    }
}
