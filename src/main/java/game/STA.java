package game;

import app.engine.core.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA
extends MIDlet
{
	public static STA instance;
	
	private GameCanvas gameCanvas;

	public STA() {
	}

	public void startApp() {
		// A second startApp call only resumes the canvas. The canvas and its thread are created
		// once.
		if (this.gameCanvas != null) {
			this.gameCanvas.showNotify();
			return;
		}
		
		instance = this;
		this.gameCanvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(this.gameCanvas);
		new Thread(this.gameCanvas).start();
	}

	public void pauseApp() {
		if (this.gameCanvas != null) {
			if(GameCanvas.musicOn){
				// The current music is saved before it is stopped. musicOn is set back to true afterwards,
				// which marks the music to be restarted on the next resume.
				MainScreen.pausedMusic = GameCanvas.currentMusic;
				GameCanvas.stopMusic();
				
				GameCanvas.musicOn = true;
			}
			
			this.gameCanvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		
	}

}
