/*
 * Decides system apps through ServicePackageFilter.isServicePackage; register skips such packages.
 */
package com.garvivel.appcache

import com.garvivel.model.ServicePackageFilter

object SystemAppChecker {
    @JvmStatic
    fun isSystemApp(packageName: String): Boolean =
        ServicePackageFilter.isServicePackage(packageName)
}
