/*
 * Stand-in for the native libraries that com.braravik.model.NoteSource loads (gnustl_shared, the
 * C++ runtime, and marsyas_wrap, the Marsyas framework's JNI side). The Java classes in
 * stubs/java/edu/uvic/marsyas do Marsyas' work, so these libraries only have to load.
 */
