package melnenix;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas whose run() method runs on a thread of its own, between start() and stop().
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    /**
     * The thread that runs run(). Its loop ends as soon as this field no longer refers to it.
     */
    protected Thread thread;

    /**
     * Run run() on a new thread, unless a loop is already running.
     */
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Make the running loop end.
     */
    public void stop() {
        thread = null;
    }
}
