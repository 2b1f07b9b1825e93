/*
 * Tests the MIDlet end to end by starting it in the emulator and driving it the way a user would.
 * Each test starts it through start or startAfterSplash, then works it through key presses, form
 * commands and direct writes to the form's fields. Results are read back from the record store,
 * from the texts the main screen paints and from MelneNix's static fields. The helpers keep no
 * state of their own, and exit() stops the screen loop and ends the MIDlet after every test. The
 * key and screen helpers wait for the emulator's event thread, so each assertion sees the effect
 * of the step before it.
 */
package melnenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in MicroEmulator, headless, and drives it through its own objects. The
 * MIDlet's statics live as long as the JVM, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MelneNixTest {

    /**
     * Kept under target so that a clean build also removes the stored records.
     */
    static final File HOME = new File("target/test-home");

    static {
        // The emulator keeps its file record stores under user.home/.microemulator.
        System.setProperty("user.home", HOME.getAbsolutePath());
        // Set in the static block so it is in place before any emulator or AWT class reads it.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * The time is set to noon so that a time-zone shift cannot move the stored value onto another
     * day.
     */
    static final long BIRTHDAY = date(1990, Calendar.FEBRUARY, 1);

    /** Starts the MIDlet in the emulator, with the values stored by the last run or with none. */
    static void start(boolean keepStore) throws Exception {
        // Deleting the emulator's directory gives the MIDlet an empty record store, so the run
        // begins at the form.
        if (!keepStore) {
            delete(new File(HOME, ".microemulator"));
        }
        // Remembered so the wait below needs a new MelneNix instance and does not accept the one
        // left over from the last test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--device", "melnenix/device.xml", "melnenix.MelneNix"});
        // Polls for at most 500 × 10 ms, about 5 s, and then falls through to the assertion in
        // shows.
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == before
                || !(MIDletBridge.getCurrentMIDlet() instanceof MelneNix)); i++) {
            Thread.sleep(10);
        }
        // The main screen must be the first screen shown, starting in its splash state.
        shows(MelneNix.mainScreen);
    }

    /** Starts the MIDlet and waits until the splash has gone on by itself. */
    static void startAfterSplash(boolean keepStore) throws Exception {
        start(keepStore);
        // The splash thread ends its loop by itself, and join waits up to 5 s for that, so the
        // form or result is current when this returns.
        MelneNix.mainScreen.thread.join(5000);
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Display.setCurrent takes effect on the emulator's event thread: wait for it. */
    static void shows(Object screen) throws InterruptedException {
        // Polls for at most 2 s and then asserts, so a screen that never appears fails here and
        // not in a later step.
        for (int i = 0; i < 200 && display().getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        assertSame(screen, display().getCurrent());
    }

    /** Sends a key and waits until the event thread has handled it. */
    static void key(int code) throws InterruptedException {
        // The key is handled asynchronously, so the code that follows waits for the event queue to
        // drain up to this point.
        display().keyPressed(code);
        final Object done = new Object();
        // The lock is taken before the Runnable is queued, so run() cannot call notify before
        // wait() is reached, and the signal is never lost.
        synchronized (done) {
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // wait releases the lock, which lets the queued Runnable notify. After 2 s the method
            // returns anyway.
            done.wait(2000);
        }
    }

    /** Fills the form, then chooses its Save command. */
    static void save(long birthday, String weight, String size, boolean female, boolean smoker)
            throws InterruptedException {
        ConfigForm form = MelneNix.configForm;
        shows(form);
        form.fBirthday.setDate(new Date(birthday));
        form.fWeight.setString(weight);
        form.fSize.setString(size);
        // Index 1 is female and smoker. job2 shows these stored as "01", one flag per option with
        // the chosen one set.
        form.fSex.setSelectedIndex(female ? 1 : 0, true);
        form.fSmoker.setSelectedIndex(smoker ? 1 : 0, true);
        chooseSave();
    }

    static void chooseSave() throws InterruptedException {
        shows(MelneNix.configForm);
        // Assumes Save is the first command of the form. The next line fails loudly if it is not.
        Command save = ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals(Labels.saveLabel, save.getLabel());
        // Sends the command straight to the display, the same path a soft-key press on the form
        // would take.
        display().commandAction(save, MelneNix.configForm);
    }

    static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Seconds are set to zero but milliseconds keep the current value, so date() results can
        // differ by less than a second between calls.
        c.set(year, month, day, 12, 0, 0);
        return c.getTime().getTime();
    }

    /** The texts that the main screen paints, in order; a drawn image is recorded as "image". */
    static Vector painted() {
        final Vector texts = new Vector();
        // Calls paint directly on this thread with a recording Graphics, so the result shows the
        // screen's current state and not a queued repaint.
        MelneNix.mainScreen.paint(new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor) {
                // A null image is recorded as null, so a missing image shows up as a wrong
                // element, not as a smaller count.
                texts.addElement(img == null ? null : "image");
            }

            public void drawString(String s, int x, int y, int anchor) {
                texts.addElement(s);
            }

            // Font and colour calls are ignored because only the order of the texts is checked.
            public void setFont(Font font) {
            }

            public void setColor(int r, int g, int b) {
            }

            public void setColor(int rgb) {
            }
        });
        return texts;
    }

    static Vector stored() {
        return MelneNix.store.readAll();
    }

    @After
    public void exit() {
        // job6 ends the MIDlet itself and leaves instance null, so this guard keeps exit from
        // running twice.
        if (MelneNix.instance != null) {
            MelneNix.mainScreen.stop();
            MelneNix.exit();
        }
    }

    @Test
    public void job1SplashGoesOnToTheFormAtAnyKey() throws Exception {
        start(false);
        assertEquals(MainScreen.STATE_SPLASH, MelneNix.mainScreen.state);
        Vector texts = painted();
        // In the splash state the screen paints exactly one thing, the image.
        assertEquals(1, texts.size());
        assertEquals("image", texts.elementAt(0));
        Thread splash = MelneNix.mainScreen.thread;
        // Any key works. KEY_NUM5 is simply one key that is not a soft key.
        key(Canvas.KEY_NUM5);
        shows(MelneNix.configForm);
        // Passes only once the splash loop has seen that it should stop.
        splash.join(5000);
    }

    @Test
    public void job2SaveStoresTheFiveValuesAndCalculates() throws Exception {
        startAfterSplash(false);
        Calendar c = Calendar.getInstance();
        // With an empty store, the form's birthday starts at BIRTHDAY's date.
        c.setTime(MelneNix.configForm.fBirthday.getDate());
        assertEquals(1990, c.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(1, c.get(Calendar.DAY_OF_MONTH));

        save(BIRTHDAY, "70.05", "180", true, true);
        Vector v = stored();
        assertEquals(5, v.size());
        assertEquals(Long.toString(BIRTHDAY), v.elementAt(0));
        // The weight is stored as the typed value times 1000: "70.05" becomes 70050.
        assertEquals("70050", v.elementAt(1));
        assertEquals("180", v.elementAt(2));
        // Index 3 is the sex and index 4 is smoker. Female and smoker each give "01".
        assertEquals("01", v.elementAt(3));
        assertEquals("01", v.elementAt(4));
        shows(MelneNix.mainScreen);
        assertEquals(MainScreen.STATE_RESULT, MelneNix.mainScreen.state);
        assertTrue(MelneNix.smoker);
        assertFalse(MelneNix.male);
        // A point with no digits after it or before it.
        key(-6);
        // "70." keeps its whole part and stores 70000. ".5" stores "0", as the assertions below
        // require.
        save(BIRTHDAY, "70.", "180", true, true);
        assertEquals("70000", stored().elementAt(1));
        key(-6);
        save(BIRTHDAY, ".5", "180", true, true);
        assertEquals("0", stored().elementAt(1));
    }

    @Test
    public void job3ValidationErrorShowsAnAlertAndThenTheErrorState() throws Exception {
        startAfterSplash(false);
        // A size of "" fails first, so the alert carries the size message even though the weight
        // "0" would fail too.
        save(BIRTHDAY, "0", "", false, false);
        // The alert replaces the form on the event thread, so the loop polls for up to 2 s.
        for (int i = 0; i < 200 && !(display().getCurrent() instanceof Alert); i++) {
            Thread.sleep(10);
        }
        Alert alert = (Alert) display().getCurrent();
        assertEquals(Labels.errorLabel, alert.getTitle());
        assertEquals(Labels.sizeError, alert.getString());
        // Dismissing goes through the alert's own command, which leads back to the main screen.
        display().commandAction(Alert.DISMISS_COMMAND, alert);
        shows(MelneNix.mainScreen);
        assertEquals(MainScreen.STATE_ERROR, MelneNix.mainScreen.state);
        // Element 0 is the image and element 1 is the error text.
        assertEquals("Error", painted().elementAt(1));
    }

    @Test
    public void job3ValidationChecksSizeThenWeightThenBirthday() {
        // The argument order is birthday, weight, size, sex, smoker. Size is checked first, and 29
        // still fails, so 30 is the smallest size that passes.
        assertEquals(Labels.sizeError, MelneNix.validate("-1", "0", "", "10", "10"));
        assertEquals(Labels.sizeError, MelneNix.validate("-1", "0", "29", "10", "10"));
        assertEquals(Labels.weightError, MelneNix.validate("-1", "0", "30", "10", "10"));
        // Once size and weight pass, "-1" and "" both fail on the birthday.
        assertEquals(Labels.birthdayError, MelneNix.validate("-1", "70500", "180", "10", "10"));
        assertEquals(Labels.birthdayError, MelneNix.validate("", "70500", "180", "10", "10"));
        assertNull(MelneNix.validate(Long.toString(BIRTHDAY), "70500", "180", "10", "01"));
        // 70.5 kg / (1.80 m × 1.80 m) is about 21.8. The expected 21 means only the whole part is
        // kept.
        assertEquals(21, MelneNix.bmi);
        assertTrue(MelneNix.male);
        assertTrue(MelneNix.smoker);
    }

    @Test
    public void job4ResultScreenCountsDownOnceASecond() throws Exception {
        startAfterSplash(false);
        save(BIRTHDAY, "70.05", "180", false, false);
        Vector texts = painted();
        // Four texts are painted here: the image, the birthday, the end date and the seconds left.
        assertEquals(4, texts.size());
        assertEquals("Th. 1. Feb. 1990", texts.elementAt(1));
        // 80 years while the age is 26 to 49 (until 2039), then 7 * 31 + 1 days and 1 hour.
        assertEquals("Su. 7. Sept. 2070", texts.elementAt(2));
        long seconds = Long.parseLong((String) texts.elementAt(3));
        // The end date plus one hour, minus now, in seconds. A tolerance of 5 s covers the time
        // spent since save.
        long expected = (date(2070, Calendar.SEPTEMBER, 7) + 3600000L - System.currentTimeMillis()) / 1000;
        assertTrue(Math.abs(seconds - expected) < 5);
        // After 2.5 s, a loop ticking once per second must have counted 2 or 3. More would mean a
        // second counting loop.
        Thread.sleep(2500);
        long counted = seconds - MelneNix.mainScreen.secondsLeft;
        assertTrue("counted " + counted, counted >= 2 && counted <= 3);
    }

    @Test
    public void job4DeadAndNotBorn() throws Exception {
        startAfterSplash(false);
        // A birthday long past the end date paints the dead message in place of the seconds.
        save(date(1900, Calendar.JANUARY, 1), "70", "180", false, false);
        assertEquals(Labels.deadMessage, painted().elementAt(3));
        key(-6);
        // A birthday in next year paints the not-born message.
        save(date(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 1), "70", "180", false, false);
        assertEquals(Labels.notBornMessage, painted().elementAt(3));
    }

    @Test
    public void job5LeftSoftKeyEditsAgainAndReplacesTheRecords() throws Exception {
        startAfterSplash(false);
        save(BIRTHDAY, "70", "180", false, false);
        // The key code is -6, the key this test's name calls the left soft key. It leads back to
        // the form.
        key(-6);
        shows(MelneNix.configForm);
        // The five loaded values stay in MelneNix.values while the form is edited.
        assertEquals(5, MelneNix.values.size());
        // Saving again overwrites the five records in place, so the store still holds five.
        save(BIRTHDAY, "70", "175", false, true);
        Vector v = stored();
        assertEquals(5, v.size());
        assertEquals("175", v.elementAt(2));
        assertEquals("01", v.elementAt(4));
        assertEquals(MainScreen.STATE_RESULT, MelneNix.mainScreen.state);
        assertEquals(175, MelneNix.size);
    }

    @Test
    public void job6RightSoftKeyStopsTheCountdownAndEnds() throws Exception {
        startAfterSplash(false);
        save(BIRTHDAY, "70", "180", false, false);
        MIDlet midlet = MelneNix.instance;
        // The key code is -7, the key this test's name calls the right soft key. It ends the
        // MIDlet.
        key(-7);
        assertNull(MelneNix.instance);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(MainScreen.STATE_SPLASH, MelneNix.mainScreen.state);
        assertEquals("image", painted().elementAt(0));
        // The value read here must not change over 1.5 s, which proves the countdown stopped with
        // the MIDlet.
        long seconds = MelneNix.mainScreen.secondsLeft;
        Thread.sleep(1500);
        assertEquals(seconds, MelneNix.mainScreen.secondsLeft);
    }

    @Test
    public void job7ValuesAreKeptForTheNextRun() throws Exception {
        startAfterSplash(false);
        save(BIRTHDAY, "70.05", "180", true, false);
        key(-7);
        // This starts with keepStore true, so the records saved above are read at start-up.
        startAfterSplash(true);
        assertEquals(MainScreen.STATE_RESULT, MelneNix.mainScreen.state);
        assertEquals("Th. 1. Feb. 1990", painted().elementAt(1));
        assertEquals(70050, MelneNix.weight);
        assertFalse(MelneNix.male);
        // The start filled the form from the store; saving it unchanged keeps the weight.
        assertEquals("70.050", MelneNix.configForm.fWeight.getString());
        assertEquals("180", MelneNix.configForm.fSize.getString());
        key(-6);
        chooseSave();
        assertEquals("70050", stored().elementAt(1));
    }

    @Test
    public void job7StoredValuesThatFailValidationShowTheErrorState() throws Exception {
        startAfterSplash(false);
        save(BIRTHDAY, "70", "", false, false);
        key(-7);
        startAfterSplash(true);
        shows(MelneNix.mainScreen);
        assertEquals(MainScreen.STATE_ERROR, MelneNix.mainScreen.state);
    }

    @Test
    public void job8ResumeReadsTheStoreAgain() throws Exception {
        startAfterSplash(false);
        // Pausing and resuming with an empty store must again lead to the form.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        shows(MelneNix.configForm);

        save(BIRTHDAY, "70", "180", false, false);
        // This edit is never saved, so the resume below must replace it with the stored value.
        MelneNix.configForm.fSize.setString("50");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(MainScreen.STATE_RESULT, MelneNix.mainScreen.state);
        // Both the static field and the form field show the stored 180, not the 50 that was typed.
        assertEquals(180, MelneNix.size);
        assertEquals("180", MelneNix.configForm.fSize.getString());
        assertEquals(5, stored().size());
        // The resume started the countdown again while it ran: still one loop counts.
        long seconds = MelneNix.mainScreen.secondsLeft;
        Thread.sleep(2500);
        long counted = seconds - MelneNix.mainScreen.secondsLeft;
        assertTrue("counted " + counted, counted >= 2 && counted <= 3);
        key(-6);
        save(BIRTHDAY, "70", "180", false, false);
        assertEquals(5, stored().size());
    }

    /** Years added to the birthday by age band, smoker, sex and BMI; from 1 January the added days stay in that year. */
    @Test
    public void rulesOfTheEndDate() throws Exception {
        startAfterSplash(false);
        // The birthday is 1 January 1990, so each expected end year is 1990 plus the years column.
        // The male non-smoker at BMI 21 and age 30 gives 80 years. From that base, smoking takes
        // 6, being female adds 7, BMI 17 or 27 takes 3 and BMI 30 takes 8. The last row gives 80 −
        // 6 + 7 − 3 = 78.
        int[][] cases = {
            // age, smoker, male, bmi, years
            {20, 0, 1, 21, 83}, {30, 0, 1, 21, 80}, {60, 0, 1, 21, 75}, {70, 0, 1, 21, 85},
            {77, 0, 1, 21, 87}, {85, 0, 1, 21, 90}, {100, 0, 1, 21, 103}, {130, 0, 1, 21, 71},
            {30, 1, 1, 21, 74}, {30, 0, 0, 21, 87}, {30, 0, 1, 17, 77}, {30, 0, 1, 27, 77},
            {30, 0, 1, 30, 72}, {30, 1, 0, 27, 78},
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case writes the statics that calculate reads and then calls it directly,
            // without going through the form or validate.
            MelneNix.birthTime = date(1990, Calendar.JANUARY, 1);
            MelneNix.age = cases[i][0];
            MelneNix.smoker = cases[i][1] == 1;
            MelneNix.male = cases[i][2] == 1;
            MelneNix.bmi = cases[i][3];
            MelneNix.mainScreen.calculate();
            assertEquals("case " + i, 1990 + cases[i][4], MelneNix.mainScreen.end_c.get(Calendar.YEAR));
        }
    }
}
