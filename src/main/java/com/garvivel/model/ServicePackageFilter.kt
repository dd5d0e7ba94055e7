/*
 * Reports whether a package name begins with the com.garvivel.service. prefix, case-sensitively.
 */
package com.garvivel.model

object ServicePackageFilter {
    @JvmStatic
    fun isServicePackage(packageName: String): Boolean = packageName.startsWith("com.garvivel.service.")
}
