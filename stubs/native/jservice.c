/* Stand-in for the Windows host's native library "jservice". The host's calls are served by the Java
 * stand-ins in stubs/jni/com/xooloo/desktop/windows; this library only has to load. */
int jservice_stand_in(void) { return 0; }
