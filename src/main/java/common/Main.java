/*
 * MIDlet entry point: the constructor records the static instance and builds the Text canvas,
 * which starts the game thread, while pause and destroy only set flags that thread reads.
 */
package common;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	public static Main  instance;
	private Text        text;
	
	public Main() {
		instance = this;
	    text = new Text(this);
    }
    
    protected void startApp() {
        System.out.println("startapp");
        
    }
    
    protected void pauseApp() {
        if (text != null) {
            Text.paused = true;
        }
        System.out.println("pause app");
    }

    protected void destroyApp(boolean unconditional) {
        Text.running = false;
    }
    


}
