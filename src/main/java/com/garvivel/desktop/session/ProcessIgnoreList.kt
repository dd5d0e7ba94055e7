package com.garvivel.desktop.session

/**
 * Entries take the form "win32:<exe name>" for desktop binaries or "winpkg:<package family name>"
 * for packaged apps. They are matched exactly and are case-sensitive, so the win32 names are kept
 * in lower case.
 */
object ProcessIgnoreList {

    /**
     * This set of browser names is not read anywhere in this object.
     */
    private val browserProcesses: Set<String> = setOf<String>(
        "win32:iexplore.exe",
        "win32:firefox.exe",
        "win32:chrome.exe",
        "win32:opera.exe"
    )

    /**
     * Shell, system and broker processes are always allowed, so they are never blocked or reported
     * as user applications.
     */
    val ignoredProcesses: Set<String> = setOf(
        "win32:applicationframehost.exe",
        "win32:backgroundwindow.exe",
        "win32:credentialuibroker.exe",
        "win32:explorer.exe",
        "win32:dllhost.exe",
        "win32:javaw.exe",
        "win32:lhdfrgui.exe",
        "win32:msiexec.exe",
        "win32:securedeletebackground.exe",
        "win32:werfault.exe",
        "winpkg:Microsoft.AAD.BrokerPlugin_cw5n1h2txyewy",
        "winpkg:Microsoft.Appconnector_8wekyb3d8bbwe",
        "winpkg:Microsoft.BioEnrollment_cw5n1h2txyewy",
        "winpkg:Microsoft.ConnectivityStore_8wekyb3d8bbwe",
        "winpkg:Microsoft.Getstarted_8wekyb3d8bbwe",
        "winpkg:Microsoft.LockApp_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.AssignedAccessLockApp_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.CloudExperienceHost_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.Cortana_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.ParentalControls_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.SecondaryTileExperience_cw5n1h2txyewy",
        "winpkg:Microsoft.Windows.ShellExperienceHost_cw5n1h2txyewy",
        "winpkg:Microsoft.WindowsFeedback_cw5n1h2txyewy",
        "winpkg:Microsoft.WindowsPhone_8wekyb3d8bbwe",
        "winpkg:Windows.ContactSupport_cw5n1h2txyewy",
        "winpkg:windows.devicesflow_cw5n1h2txyewy",
        "winpkg:Windows.PrintDialog_cw5n1h2txyewy",
        "winpkg:Windows.PurchaseDialog_cw5n1h2txyewy",
        "winpkg:XeroxCorp.PrintExperience_f7egpvdyrs2a8"
    )
}
