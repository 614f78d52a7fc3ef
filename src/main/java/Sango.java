/*
 * Application lifecycle class that builds the battle canvas and its worker thread, links each to
 * the other, shows the canvas and starts the thread; exitApp ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Sango extends MIDlet {
    private BattleCanvas gameCanvas;
    private BattleThread gameThread;
    
    public void startApp() {
        Display display;
        Displayable displayable;
        
        display = Display.getDisplay(this);
        displayable = display.getCurrent();
        
        // The current screen is null only before anything has been shown, so resuming after a
        // pause keeps the running game.
        if(displayable == null) {
            restartGame();
        }
    }

    public void pauseApp() {
        
    }

    public void destroyApp(boolean unconditional) {
        
    }
    
    public final void exitApp() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    public final void restartGame() {
        Display display;
        
        // Old references are dropped before System.gc(); any exception from the two-second sleep
        // is ignored.
        gameCanvas = null;
        gameThread = null;
        
        try {
            System.gc();
            Thread.sleep(2000);
            
        }
        catch(Exception e) {
            
        }
        
        gameCanvas = new BattleCanvas(this);
        gameThread = new BattleThread();
        // Both links are made before start() below.
        gameThread.setListener(gameCanvas);
        gameCanvas.attachEngine(gameThread);
        gameCanvas.switchScreen((byte)0);
        
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
        
        gameThread.start();
    }
}
