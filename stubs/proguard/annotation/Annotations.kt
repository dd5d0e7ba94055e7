// Stand-in for ProGuard's annotations (proguard.annotation), which no registry here serves.
// They only mark what an obfuscating build must keep; at run time they do nothing.
package proguard.annotation

@Retention(AnnotationRetention.BINARY)
annotation class Keep

@Retention(AnnotationRetention.BINARY)
annotation class KeepName

@Retention(AnnotationRetention.BINARY)
annotation class KeepApplication

@Retention(AnnotationRetention.BINARY)
annotation class KeepClassMemberNames
