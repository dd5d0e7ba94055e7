package com.garvivel.desktop.dashboard

import com.garvivel.a.b.a
import com.garvivel.a.b.b
import java.util.ResourceBundle

private val factory: b = a.a

val LOG: a = factory.a("com.xooloodashboard")

/**
 * The bundle base name is this package plus ".Messages", so the Messages class must stay in this
 * package under that name.
 */
val RSRC: ResourceBundle = ResourceBundle.getBundle(Dashboard::class.java!!.getPackage().name + ".Messages")
