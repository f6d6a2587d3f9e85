package com.cydevia.lagukangenband;

/** How remote tracks are played: streamed, or downloaded first. */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
