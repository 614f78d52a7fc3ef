/*
 * Repaints a battle canvas every 50 ms (about 20 frames a second) on its own Timer thread, and
 * ends that thread when hidden once a newer instance exists.
 */
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时重画画布。构造时自行启动；画布不在屏幕上时不画，有了新的画布后自行停止。
 */
final class CanvasTimer extends TimerTask {
	private static CanvasTimer latest;
	private final BattleCanvas canvas;
	private final Timer timer;

	CanvasTimer(BattleCanvas canvas) {
		this.canvas = canvas;
		latest = this;
		timer = new Timer();
		timer.schedule(this, 0, 50);
	}

	public void run() {
		if (canvas.isShown()) {
			canvas.repaint();
			canvas.serviceRepaints();
		} else if (latest != this) {
			timer.cancel();
		}
	}
}
