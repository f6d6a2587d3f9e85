package com.cydevia.lagukangenband;

// Callback for deleting the file of a merged cache map; the result is not used
final class CacheMapDeleteCallback implements FileDeleteTask.DeleteCallback {
	final AudioCacheService service;
	final String path;
	
	CacheMapDeleteCallback(AudioCacheService service, String path) {
		this.service = service;
		this.path = path;
	}
	
	/**
	 * Does nothing for either outcome; a failed deletion leaves the file in place.
	 */
	@Override
	public final void onFinished(boolean deleted) {
	}
}
