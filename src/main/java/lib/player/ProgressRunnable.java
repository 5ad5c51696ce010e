/*
 * Ticks once a second while the player is playing. Each tick copies the live position into the
 * current media, publishes it on ProgressEvents and saves now and then. It stops reposting itself
 * once playback stops.
 */
package lib.player;

final class ProgressRunnable implements Runnable {

	@Override
	public void run() {
		
		if (Player.IsPlaying()) {
			
			MediaBase currentMedia = Player.GetCurrentMedia();

			if (currentMedia != null) {
				
				int newPosition = Player.getCurrentPosition();

				if (newPosition > 0) {
					currentMedia.Position = newPosition;
				}

				Player.ProgressEvents.onNext(currentMedia);
				
				// Persist the position about once a minute
				if (((currentMedia.Position + 1000) / 1000) % 60 == 0)
					Player.saveMediaPosition();
				
			}

			Player._handler.postDelayed(this, 1000);
		}

	}

	
}
