/* Stand-in for libavutil-56.so, libavcodec-58.so, libavformat-58.so, libswresample-3.so and libswscale-5.so, the
 * FFmpeg 4 libraries the Java side loads by name before libffmpeg: each is built from this empty file and linked
 * to Debian's library of the same kind, so loading it loads Debian's FFmpeg (see the pom's native execution). */
