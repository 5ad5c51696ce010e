package lib.player;

class SeekRunnable implements Runnable {

	int _offset = 0;

	public SeekRunnable(int ms) {
		_offset = ms;

	}

	@Override
	public void run() {
		int currentPosition = Player.GetCurrentPosition();

		// Each repeat widens the jump by another five seconds
		int newOffset = _offset > 0 ? 5000 : -5000;
		_offset += newOffset;

		Player.Seek(currentPosition + _offset);

		Player._handler.postDelayed(this, 500);
	}

}
