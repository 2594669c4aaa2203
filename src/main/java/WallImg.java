/*
 * Runnable that, when run, passes its stored URL and Form to the app's loadWall.
 */
import javax.microedition.lcdui.Form;

class WallImg implements Runnable {
	private SymbianRevive app;
	private String url;
	private Form f;
	
	WallImg(SymbianRevive app, String url, Form f) {
		this.app = app;
		this.url = url;
		this.f = f;
	}
	
	public void run() {
		app.loadWall(url, f);
	}
}
