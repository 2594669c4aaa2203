class Dog implements Runnable {
	private SymbianRevive app;
	private int timeoutId;
	
	Dog(SymbianRevive app, int timeoutId) {
		this.app = app;
		this.timeoutId = timeoutId;
	}
	
	public void run() {
		try {
			Thread.sleep(25000);
		} catch (InterruptedException e) { }
		// Runs even when the sleep is interrupted, so interruption fires the timeout early.
		app.timeout(timeoutId);
	}
}
