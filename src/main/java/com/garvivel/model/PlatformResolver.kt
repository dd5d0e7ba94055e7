/*
 * Maps a policy's id to a Platform when invoked: prefix tests come first, then the service-package
 * and category checks, else Android.
 */
package com.garvivel.model

import com.garvivel.cache.CategoryChecks

internal class PlatformResolver(private val policy: ApplicationPolicy) : () -> Platform {
    override fun invoke(): Platform {
        val applicationId = policy.id
        // The first matching branch wins, so an id with a known prefix never reaches the later
        // checks.
        return when {
            applicationId.startsWith("win32:") || applicationId.startsWith("winpkg:") -> {
                Platform.WINDOWS
            }

            applicationId.startsWith("osx:") -> {
                Platform.MACOS
            }

            ServicePackageFilter.isServicePackage(applicationId) -> {
                Platform.SERVICE
            }

            CategoryChecks.isCategory(applicationId) -> {
                Platform.CATEGORY
            }

            else -> {
                Platform.ANDROID
            }
        }
    }
}
