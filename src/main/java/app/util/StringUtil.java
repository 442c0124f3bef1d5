/*
 * Small helpers for byte values, string replacement and integer square roots.
 */
package app.util;

public final class StringUtil
{
    public static int toUnsigned(int i)
    {
        if(i < 0)
        {
            // Maps a signed byte value to the range 0 to 255: -1 gives 255 and -128 gives 128.
            return i + 256;
        }
        else
        {
            return i;
        }
    }

    /**
     * Matching ignores case when ignore_case is set; a null find throws.
     */
    public static String replaceAll(String text, String find, String replacement, boolean ignore_case)
    {
        String res = "";
        if(text != null && replacement != null)
        {
            String find_l = ignore_case ? find.toLowerCase() : find;
            int idx;
            // Each match is cut out and the search resumes after it, so the replacement is never
            // rescanned: replacing x with - in aXbX with ignore_case set gives a-b-.
            while((idx = (ignore_case ? text.toLowerCase() : text).indexOf(find_l)) != -1)
            {
                String pre = text.substring(0, idx);
                String post = text.substring(idx + find_l.length());
                res = (new StringBuffer()).append(res).append(pre).append(replacement).toString();
                text = post;
            }
            return (new StringBuffer()).append(res).append(text).toString();
        } else
        {
            return text;
        }
    }

    public static long sqrt(long val)
    {
        long temp;
        long res = 0L;
        long sq = 0x4000000000000000L;
        for(; sq > 0L; sq >>= 2)
        {
            // Bit-pair method: sq walks down the powers of four, and for a nonnegative val, res
            // ends as the floor of the square root; 10 gives 3.
            if(val >= (temp = res + sq))
            {
                val -= temp;
                res = (res >> 1) + sq;
            } else
            {
                res >>= 1;
            }
        }

        return res;
    }
}
