/* Stand-in for the Windows host's native library "jservice". The host's calls are served by the Java
 * stand-ins in stubs/jni (the desktop.windows classes); this library only has to load. */
int jservice_stand_in(void) { return 0; }
