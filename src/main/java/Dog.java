/**
 * Sleeps 25 seconds, ignoring interruption, then calls the app's timeout with the generation
 * number given at construction.
 */
class Dog implements Runnable {
	private SymbianRevive app;
	private int gen;
	
	Dog(SymbianRevive app, int gen) {
		this.app = app;
		this.gen = gen;
	}
	
	public void run() {
		try {
			Thread.sleep(25000);
		} catch (InterruptedException e) { }
		app.timeout(gen);
	}
}
