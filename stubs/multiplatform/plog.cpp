// Stand-in for the maker's prebuilt "multiplatform" core library (can't be had): the natives, written from their Java callers.
#include <jni.h>
