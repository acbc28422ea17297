/*
 * Delete listener that keeps a service and a path but does nothing with the delete result.
 */
package com.dalrirex.teretere.rajab192;

final class AudioCacheService_DeleteListener implements FileDeleteTask.FileDeleteListener {
	final AudioCacheService service;
	final String path;

	AudioCacheService_DeleteListener(AudioCacheService service, String path) {
        this.service = service;
		this.path = path;
	}

	@Override
	public final void onFinished(boolean deleted) {
	}

}
