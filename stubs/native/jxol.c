/* Stand-in for the native list engine library "jxol". The engine's calls are served by the Java
 * stand-ins in stubs/jni; this library only has to load, as it tells that the engine is there. */
int jxol_stand_in(void) { return 0; }
