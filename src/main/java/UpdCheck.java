/**
 * Stores its own thread in the app's updThread, waits 1.5 seconds ignoring interruption, then runs
 * checkUpdates and discards any Throwable it raises.
 */
class UpdCheck implements Runnable {
	private SymbianRevive app;
	
	UpdCheck(SymbianRevive app) {
		this.app = app;
	}
	
	public void run() {
		app.updThread = Thread.currentThread();
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) { }
		try {
			app.checkUpdates();
		} catch (Throwable e) {
		}
	}
}
