package com.mivorio.dev842139.app983285;

/** How a page plays its remote tracks: streamed, or from a downloaded copy. */
enum PlaybackType {
	STREAM, DOWNLOAD
}
