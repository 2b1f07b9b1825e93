/*
 * Holds the fixed English texts shown by the configuration form, the main screen and the input
 * validation, as public constants that those classes read directly.
 */
package melnenix;

public class Labels {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday, value 1, maps to element 0.
     */
    public static final String[] weekdays = {"Su.", "Mo.", "Tue.", "Wed.", "Th.", "Fri.", "Sat."};
    /**
     * Indexed directly by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    public static final String[] months = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "June", "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec."};
    /**
     * Validation checks size first, then weight, then birthday, and returns only the first failing
     * message.
     */
    public static final String sizeError = "Please give your size in cm!";
    public static final String weightError = "Please give your weight in kg!";
    public static final String birthdayError = "Please type in your birthday!";
    public static final String smokerLabel = "Smoker";
    public static final String sexLabel = "Sex";
    public static final String maleLabel = "male";
    public static final String femaleLabel = "female";
    public static final String noLabel = "no";
    public static final String yesLabel = "yes";
    public static final String sizeLabel = "your size (cm)";
    public static final String weightLabel = "weigth (kg)";
    public static final String birthdayLabel = "birthday";
    public static final String saveLabel = "Save";
    public static final String errorLabel = "Error";
    public static final String deadMessage = "You are dead!";
    public static final String notBornMessage = "You are not born!";
    public static final String configTitle = "Configuration";
}
