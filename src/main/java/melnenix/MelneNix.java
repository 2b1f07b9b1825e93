package melnenix;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import lib.rms.store.RecordStorage;

/**
 * This MIDlet uses a birthday for calculating the remaining time of your life.
 */
public class MelneNix extends MIDlet {
    /**
     * Set in the constructor and cleared by exit(), so exit() works only once.
     */
    public static MelneNix instance;
    public static ConfigForm configForm = new ConfigForm();
    public static Display display;
    public static MainScreen mainScreen;
    public static RecordStorage store;
    public static Vector values;
    public static Calendar calendar;
    /**
     * birthTime is epoch millis, or -1 when no birthday was given. weight is in thousandths of a
     * kg, size in cm, bmi an integer, and age a year difference.
     */
    public static long birthTime = -1, weight = 0, size = 0, bmi = 0, age = 0;
    public static boolean smoker = false, male = false;
    public static Fonts fonts;

    public MelneNix() {
        instance = this;
        calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        display = Display.getDisplay(this);
        // Images load only once the MIDlet exists, so the main screen is created here.
        mainScreen = new MainScreen();
        store = new RecordStorage("dc12");
        values = store.readAll();
        fonts = new Fonts();
    }

    public void startApp() {
        // Only the first start sees STATE_SPLASH. A later resume re-reads the stored values and
        // recalculates, or shows the form if nothing is stored.
        if (mainScreen.state == MainScreen.STATE_SPLASH) {
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.start();
        } else if ((values = store.readAll()).size() == 0) {
            Display.getDisplay(this).setCurrent(configForm);
        } else {
            configForm.setValues(values);
            // Stored order is birthday, weight, size, sex and smoker, as written by ConfigForm.
            String err = validate((String) values.elementAt(0),
                    (String) values.elementAt(1), (String) values.elementAt(2),
                    (String) values.elementAt(3), (String) values.elementAt(4));
            display.setCurrent(mainScreen);
            if (err == null) {
                mainScreen.setState(MainScreen.STATE_CALC);
                mainScreen.calculate();
            } else {
                mainScreen.setState(MainScreen.STATE_ERROR);
                mainScreen.repaint();
            }
        }
    }

    /**
     * This method checks the inputs and stores the parsed values.
     * It returns the first error message found, or null if all inputs are valid.
     */
    public static String validate(String birthdayString, String weightString, String sizeString,
            String sexString, String smokerString) {
        String error = null;
        size = 0;
        try {
            // An unparsable or empty size stays 0, which fails the check below.
            size = Long.parseLong(sizeString);
        } catch (NumberFormatException nfe) {
        }
        // The checks run in the order size, weight, birthday, so only the first failing message is
        // returned.
        if ((size < 30) && (error == null)) {
            error = Labels.sizeError;
        }
        weight = 0;
        try {
            weight = Long.parseLong(weightString);
        } catch (NumberFormatException nfe) {
        }
        if ((weight <= 0) && (error == null)) {
            error = Labels.weightError;
        }

        // Calculate bmi if weight is not negative and size is at least 30
        if ((weight >= 0) && (size >= 30)) {
            // Thousandths of a kg times 10, divided by cm squared, gives kg/m², truncated. For
            // example 70500 and 180 give 705000 / 32400 = 21. When the condition fails, bmi keeps
            // its previous value.
            bmi = (10 * weight) / (size * size);
        }

        birthTime = -1;
        try {
            birthTime = Long.parseLong(birthdayString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(birthTime));
            // This compares calendar years only, so the result can be one more than the real age
            // before the birthday in the current year.
            age = calendar.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        } catch (NumberFormatException nfe) {
        }
        if ((birthTime == -1) && (error == null)) {
            error = Labels.birthdayError;
        }
        // sexString and smokerString must have at least two characters, as built by
        // selectionString. '1' in the second position means the second entry, "female" or "yes".
        if (sexString.charAt(1) == '1') {
            male = false;
        } else {
            male = true;
        }

        if (smokerString.charAt(1) == '1') {
            smoker = true;
        } else {
            smoker = false;
        }
        return error;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
