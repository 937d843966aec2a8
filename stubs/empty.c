/* Codec stand-in: an empty shared library for this machine, served as libffmpeg.so.<arch> by standin.CodecServer. */
