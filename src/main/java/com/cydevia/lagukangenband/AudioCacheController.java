package com.cydevia.lagukangenband;

/**
 * What keeps the track cache: AudioCacheService.
 */
interface AudioCacheController {
}
