package melnenix;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MainScreen of the MelneNix MIDlet.
 * It holds the main iterationloop, for counting seconds.
 */
public class MainScreen extends BaseScreen {

    /**
     * STATE_RESULT is 0, so paint draws the result texts only after calculate() has run.
     */
    public static final int STATE_CALC = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_SPLASH = 5;
    public static final int STATE_RESULT = 0;
    public int state = STATE_SPLASH;
    long secondsLeft = 0;
    Date now = new Date(System.currentTimeMillis());
    Calendar birth_c = Calendar.getInstance();
    Calendar end_c = Calendar.getInstance();
    Image background;

    /**
     * Create the MainScreen and set the background image.
     * If the splash image cannot be loaded, set the state to STATE_CALC,
     * which skips the splash, and load bg.png instead.
     */
    public MainScreen() {
        try {
            preload();
            try {
                background = Image.createImage("/melnenix/splash.png");
                state = STATE_SPLASH;
            } catch (IOException e) {
                e.printStackTrace();
                state = STATE_CALC;
                background = Image.createImage("/melnenix/bg.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void preload() throws Exception {
    }

    /**
     * Paint the current state of the MainScreen
     */
    public void paint(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // On the splash only the image is drawn. The switch below also draws nothing for
        // STATE_SPLASH.
        if (state != STATE_SPLASH) {
            g.setFont(Fonts.textFont);
            g.setColor(0x212A22);
        }
        switch (state) {
            case STATE_CALC:
                g.drawString("CALC..", 109, 200, Graphics.TOP | Graphics.HCENTER);
                break;
            case STATE_ERROR:
                g.drawString("Error", 109, 200, Graphics.TOP | Graphics.HCENTER);
                break;
            case STATE_RESULT:
                // birth_c holds the birthday here, because calculate() restores it after deriving
                // the end date.
                g.drawString(Labels.weekdays[birth_c.get(Calendar.DAY_OF_WEEK) - 1] + " " + birth_c.get(Calendar.DATE) + ". " + Labels.months[birth_c.get(Calendar.MONTH)] + " " + birth_c.get(Calendar.YEAR), 109, 120, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Labels.weekdays[end_c.get(Calendar.DAY_OF_WEEK) - 1] + " " + end_c.get(Calendar.DATE) + ". " + Labels.months[end_c.get(Calendar.MONTH)] + " " + end_c.get(Calendar.YEAR), 109, 160, Graphics.TOP | Graphics.HCENTER);
                // The "dead" check comes before the "not born" check.
                if (secondsLeft < 0) {
                    g.drawString(Labels.deadMessage, 109, 200, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                if (birth_c.getTime().getTime() > (System.currentTimeMillis())) {
                    //not yet born
                    g.drawString(Labels.notBornMessage, 109, 200, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                g.drawString(Long.toString(secondsLeft), 109, 200, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Set the state of the MainScreen.
     * possible states:
     *          STATE_RESULT    displays the dates and the seconds left
     *          STATE_CALC      calculates things
     *          STATE_ERROR     displays an error
     *          STATE_SPLASH    only shows the full screen splash.png
     * @param state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Calculate the end date and the number of seconds left, then show the result.
     */
    public void calculate() {
        int add_age = 0;

        // precalculate current time and date
        birth_c.setTime(new Date(MelneNix.birthTime));
        now = new Date(System.currentTimeMillis());
        MelneNix.calendar.setTime(now);

        // Base number of years depending on the current age
        if (MelneNix.age < 26) {
            add_age = 83;
        } else if (MelneNix.age >= 26 && MelneNix.age < 50) {
            add_age = 80;
        } else if (MelneNix.age >= 50 && MelneNix.age < 65) {
            add_age = 75;
        } else if (MelneNix.age >= 65 && MelneNix.age < 75) {
            add_age = (int) MelneNix.age + 15;
        } else if (MelneNix.age >= 75 && MelneNix.age < 80) {
            add_age = (int) MelneNix.age + 10;
        } else if (MelneNix.age >= 80 && MelneNix.age < 90) {
            add_age = (int) MelneNix.age + 5;
        } else if (MelneNix.age >= 90 && MelneNix.age < 120) {
            add_age = (int) MelneNix.age + 3;
        } else {
            add_age = 71;
        }

        // Smokers lose 6 years
        if (MelneNix.smoker == true) {
            add_age = add_age - 6;
        }

        // Male: life expectation is 7 years lower
        if (MelneNix.male == false) {
            // For example, a 30-year-old female smoker with BMI 27 gets 80 - 6 + 7 - 3 = 78 years.
            add_age = add_age + 7;
        }

        // BMI goes into the result
        // BMI interpretation
        // Extreme underweight            < 15
        // Severe underweight        15.0  - 16.0
        // Underweight               16.0  - 18.5
        // Normal range              18.5  - 25
        // Overweight (aka pre-obese)25    - 30
        // Obese Class I             30.0  - 35.0
        // Obese Class II            35.0  - 40.0
        // Obese Class III           40 and over
        if (MelneNix.bmi < 18) {
            add_age = add_age - 3;
        } else if (MelneNix.bmi >= 18 && MelneNix.bmi < 25) {
            add_age = add_age;
        } else if (MelneNix.bmi >= 25 && MelneNix.bmi < 30) {
            add_age = add_age - 3;
        } else {
            add_age = add_age - 8;
        }

        // Add the years to the birthday
        birth_c.set(Calendar.YEAR, birth_c.get(Calendar.YEAR) + add_age);

        // End date: shifted birthday plus offsets derived from its weekday, day and month
        long end = birth_c.getTime().getTime() + birth_c.get(Calendar.DAY_OF_WEEK) * 31L * 24L * 60L * 60L * 1000L + birth_c.get(Calendar.DATE) * 24L * 60L * 60L * 1000L + birth_c.get(Calendar.MONTH) * 60L * 60L * 1000L;
        end_c.setTime(new Date(end));
        birth_c.setTime(new Date(MelneNix.birthTime));
        // run() then decrements this value once per loop instead of recomputing it from the clock.
        secondsLeft = (end_c.getTime().getTime() - System.currentTimeMillis()) / 1000;
        state = STATE_RESULT;
        start();
    }

    /**
     * Called if a key is being pressed.
     * On the splash screen any key shows the result.
     * Otherwise the left soft key shows the Configuration-Form
     * and the right soft key exits the MIDlet.
     */
    public void keyPressed(int keyCode) {
        System.out.println("KeyCode=" + keyCode);
        if (state == STATE_SPLASH) {
            stop();
            showResult();
        } else {
            // These raw key codes are compared directly.
            if (keyCode == -6) {
                // left soft key: reload the stored values and show the configuration-screen
                MelneNix.values = MelneNix.store.readAll();
                MelneNix.display.setCurrent(MelneNix.configForm);
            } else if (keyCode == -7) {
                // right soft key: reset to the splash screen and exit
                stop();
                // Resetting to splash state and image means a later startApp() shows the splash
                // again.
                state = MainScreen.STATE_SPLASH;
                try {
                    background = Image.createImage("/melnenix/splash.png");
                } catch (IOException ioe) {
                    state = MainScreen.STATE_CALC;
                    try {
                        background = Image.createImage("/melnenix/bg.png");
                    } catch (IOException ioee) {
                    }
                }
                MelneNix.exit();
            }
        }
    }

    private void showResult() {
        try {
            background = Image.createImage("/melnenix/bg.png");
        } catch (IOException ioee) {
        }
        // The screen shows "CALC.." until calculate() switches it to STATE_RESULT.
        state = MainScreen.STATE_CALC;
        // This mirrors the non-splash branch of MelneNix.startApp().
        if (MelneNix.values.size() == 0) {
            stop();
            MelneNix.display.setCurrent(MelneNix.configForm);
        } else {
            MelneNix.configForm.setValues(MelneNix.values);
            String err = MelneNix.validate((String) MelneNix.values.elementAt(0),
                    (String) MelneNix.values.elementAt(1),
                    (String) MelneNix.values.elementAt(2),
                    (String) MelneNix.values.elementAt(3),
                    (String) MelneNix.values.elementAt(4));
            MelneNix.display.setCurrent(MelneNix.mainScreen);
            if (err == null) {
                MelneNix.mainScreen.setState(MainScreen.STATE_CALC);
                MelneNix.mainScreen.calculate();
            } else {
                MelneNix.mainScreen.setState(MainScreen.STATE_ERROR);
                MelneNix.mainScreen.repaint();
            }
        }
    }

    /**
     * Run method.
     * If in splash-state, wait for given millis, after this call showResult().
     * Otherwise update the time and count down the seconds once per second.
     */
    public void run() {
        // The loop ends as soon as the thread field no longer refers to this thread.
        while (Thread.currentThread() == super.thread) {
            if (state == STATE_SPLASH) {
                this.repaint();
                try {
                    // The splash stays visible for 3 seconds, unless a key press ends it earlier
                    // through keyPressed.
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                stop();
                showResult();
            } else {
                now.setTime(System.currentTimeMillis());
                MelneNix.calendar.setTime(now);
                // This assumes one loop per second, matching the 1000 ms sleep below.
                secondsLeft--;
                this.repaint();
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }
}
