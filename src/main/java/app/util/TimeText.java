package app.util;

import java.util.Calendar;

/**
 * The date and time as text, for the label of a save slot.
 */
public final class TimeText
{
    /**
     * Gives "dd/mm hh:mm", each number two digits.
     */
    public static String now()
    {
        Calendar c = Calendar.getInstance();
        return (new StringBuffer()).append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append("/")
                .append(twoDigits(c.get(Calendar.MONTH) + 1)).append(" ")
                .append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(":")
                .append(twoDigits(c.get(Calendar.MINUTE))).toString();
    }

    private static String twoDigits(int n)
    {
        // Numbers 0 to 99 always come out as exactly two digits.
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
