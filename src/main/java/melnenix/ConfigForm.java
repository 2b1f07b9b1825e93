package melnenix;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Editor for the five stored values. Saving writes them to the store and immediately validates and
 * calculates.
 */
public class ConfigForm extends Form implements CommandListener {

    TextField fWeight, fSize;
    DateField fBirthday;
    ChoiceGroup fSex, fSmoker;

    /**
     * Create the Form screen that is shown, when the initial values of the parameters are set.
     */
    public ConfigForm() {
        super(Labels.configTitle);
        try {
            buildForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fill the Form-elements with values
     */
    private void buildForm() throws Exception {

        //Create each element of the Form screen
        fWeight = new TextField("", "", 15, TextField.DECIMAL);
        fSize = new TextField("", "", 15, TextField.NUMERIC);
        fSex = new ChoiceGroup("", Choice.EXCLUSIVE);
        fSmoker = new ChoiceGroup("", Choice.EXCLUSIVE);
        fSmoker.setLabel(Labels.smokerLabel);
        fSex.setLabel(Labels.sexLabel);
        fSex.append(Labels.maleLabel, null);
        fSex.append(Labels.femaleLabel, null);
        fSmoker.append(Labels.noLabel, null);
        fSmoker.append(Labels.yesLabel, null);
        fSize.setLabel(Labels.sizeLabel);
        fSize.setConstraints(TextField.NUMERIC);
        fWeight.setLabel(Labels.weightLabel);
        fWeight.setConstraints(TextField.DECIMAL);
        fBirthday = new DateField("", DateField.DATE);
        fBirthday.setLabel(Labels.birthdayLabel);
        fBirthday.setInputMode(DateField.DATE);
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        // Only year, month and day are replaced, so the default keeps the current time of day.
        c.set(Calendar.YEAR, 1990);
        //default date: 01.02.1990
        c.set(Calendar.MONTH, Calendar.FEBRUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        fBirthday.setDate(c.getTime());

        // Register the command listener for the GUI
        setCommandListener(this);

        // Add a save button via command object
        addCommand(new Command(Labels.saveLabel, Command.EXIT, 1));

        // Add all elements from the top to the down
        append(fBirthday);
        append(fWeight);
        append(fSize);
        append(fSex);
        append(fSmoker);

    }

    /**
     * Parse a value with the precision of 3 decimals.
     */
    private long parseFixed(String weight) {
        // The result is in thousandths of a kg. It stays 0 when neither form of the input parses.
        long kilos = 0, thousandths = 0;
        try {
            // Without a '.', indexOf returns -1 and substring throws, so the whole string is
            // parsed as integer kg below.
            kilos = Long.parseLong(weight.substring(0, weight.indexOf(".")));
            String fraction = weight.substring(weight.indexOf(".") + 1);
            // The fraction is padded or cut to three digits, so "70.5" gives 500 + 70 * 1000 = 70500
            // and "70." gives 70000.
            if (fraction.length() == 1) {
                fraction = fraction + "00";
            } else if (fraction.length() == 2) {
                fraction = fraction + "0";
            } else if (fraction.length() == 0) {
                fraction = "0";
            } else if (fraction.length() > 3) {
                fraction = fraction.substring(0, 3);
            }
            thousandths = Long.parseLong(fraction) + kilos * 1000;
        } catch (StringIndexOutOfBoundsException sioobe) {
            try {
                // "70" gives 70000. An empty or non-numeric string gives 0.
                thousandths = Long.parseLong(weight) * 1000;
            } catch (NumberFormatException nfe) {
            }
        } catch (NumberFormatException nfe) {
            // Nothing or a sign alone before the '.', as in ".5" or "-.5", gives 0 as well.
        }
        return thousandths;
    }

    /**
     * Set the value vector to the representation of the screen.
     */
    public void setValues(Vector values) {
        long bd = Long.parseLong((String) values.elementAt(0));
        // A stored -1 leaves the date field unchanged.
        if (bd != -1) {
            fBirthday.setDate(new Date(bd));
        }
        long thousandths = Long.parseLong((String) values.elementAt(1));
        long kilos = thousandths / 1000;
        // This turns stored thousandths back into a decimal string with a three-digit fraction,
        // for example 70500 becomes "70.500" and 70050 becomes "70.050".
        String s = Long.toString(kilos) + "." + Long.toString(1000 + thousandths - kilos * 1000).substring(1);
        fWeight.setString(s);
        fSize.setString((String) values.elementAt(2));
        applySelection(fSex, (String) (values.elementAt(3)));
        applySelection(fSmoker, (String) (values.elementAt(4)));
    }

    /**
     * The command-action listener.
     * Stores the entered values in the rms.
     * Writes the entered values to the main display.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            String err = null;
            // The main screen is shown first. Any Alert below returns to it in STATE_ERROR.
            MelneNix.mainScreen.setState(MainScreen.STATE_CALC);
            MelneNix.display.setCurrent(MelneNix.mainScreen);

            //birthday in millis, "-1" if none is set
            String bdate = "-1";

            // With nothing stored yet, the five records are appended in the order that
            // MelneNix reads them.
            if (MelneNix.values.size() == 0) {
                if (fBirthday.getDate() != null) {
                    MelneNix.store.add(Long.toString((fBirthday.getDate().getTime())));
                    bdate = Long.toString(fBirthday.getDate().getTime());
                } else {
                    MelneNix.store.add("-1");
                }

                MelneNix.store.add(Long.toString(parseFixed(fWeight.getString())));

                // An empty size is stored as "0" so the record always holds a number.
                if (fSize.getString().length() != 0) {
                    MelneNix.store.add(fSize.getString());
                } else {
                    MelneNix.store.add("0");
                }
                MelneNix.store.add(selectionString(fSex));
                MelneNix.store.add(selectionString(fSmoker));
            } else {
                if (fBirthday.getDate() != null) {
                    // Positions 1 to 5 follow the same order as the five add calls above:
                    // birthday, weight, size, sex, smoker.
                    MelneNix.store.set(1, Long.toString((fBirthday.getDate().getTime())));
                    bdate = Long.toString(fBirthday.getDate().getTime());
                } else {
                    MelneNix.store.set(1, "-1");
                }
                MelneNix.store.set(2, Long.toString(parseFixed(fWeight.getString())));
                if (fSize.getString().length() != 0) {
                    MelneNix.store.set(3, fSize.getString());
                } else {
                    MelneNix.store.set(3, "0");
                }
                MelneNix.store.set(4, selectionString(fSex));
                MelneNix.store.set(5, selectionString(fSmoker));
            }
            // Validation uses the form contents rather than the store. An empty size string fails
            // to parse and yields the size error.
            err = MelneNix.validate(bdate, Long.toString(MelneNix.configForm.parseFixed(fWeight.getString())), fSize.getString(), MelneNix.configForm.selectionString(MelneNix.configForm.fSex), MelneNix.configForm.selectionString(MelneNix.configForm.fSmoker));
            if (err != null) {
                MelneNix.mainScreen.setState(MainScreen.STATE_ERROR);
                Alert alert = new Alert(Labels.errorLabel, err, null, AlertType.CONFIRMATION);
                alert.setTimeout(Alert.FOREVER);
                MelneNix.display.setCurrent(alert, MelneNix.mainScreen);
            } else {
                MelneNix.mainScreen.calculate();
            }
        }
    }

    /**
     * Set the selected index of the ChoiceGroup.
     */
    private void applySelection(ChoiceGroup group, String indices) {
        // indices needs at least two characters. Each '1' selects that entry, and in an EXCLUSIVE
        // group the last one selected wins.
        for (int i = 0; i < 2; i++) {
            if (indices.charAt(i) == '1') {
                group.setSelectedIndex(i, true);
            }
        }
    }

    /**
     * Returns a 2-char String representing the ChoiceGroup.
     * E.g.: '10' means first entry, '01' means second entry.
     */
    private String selectionString(ChoiceGroup group) {
        // The result always has exactly two characters, one per entry. This assumes the group has
        // two entries, as built in buildForm.
        String s = "";
        for (int i = 0; i < 2; i++) {
            if (group.isSelected(i)) {
                s = s + "1";
            } else {
                s = s + "0";
            }
        }
        return s;
    }
}
