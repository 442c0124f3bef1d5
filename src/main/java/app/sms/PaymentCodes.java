/*
 * Builds an SMS payment request from a text config bundled as a resource. createPayment checks the
 * caller's numeric IDs, and resolveSmsCode re-reads the config on every call and looks keys up
 * with findConfigValue. It decodes the code and destination with shiftDigits and, when
 * ';'-separated alternatives exist, picks one by clock time via splitString. The filled template
 * goes into a PaymentInfo, with a second free code from resolveFreeCode when the chosen
 * destination is flagged; no state is kept between calls.
 */
package app.sms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PaymentCodes {

    /**
     * Walks the config one '\n'-terminated line at a time, trims it and returns the text after the
     * first ':' of the first line starting with key, or null if none matches; a matching line
     * without ':' returns the whole trimmed line, since indexOf gives -1.
     */
    private static String findConfigValue(String config, String key) {
        int lineEnd = config.indexOf("\n");
        String line = null;
        for (int lineStart = 0; lineEnd > 0; lineEnd = config.indexOf("\n", lineStart)) {
            line = config.substring(lineStart, lineEnd).trim();
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1);
            }

            lineStart = lineEnd + 1;
        }

        return null;
    }

   
    private static String shiftDigits(String encoded) {
    	byte source[];
    	//去掉末位字符，再对数字和大写字母做位移解码
        byte decoded[] = new byte[(source = (encoded = encoded.substring(0, encoded.length() - 1)).getBytes()).length];
        for (int i = 0; i < source.length; i++) {
            byte ch;
            // Digits '0'-'2' become '7'-'9' and '3'-'9' become '0'-'6'; 'A'-'C' become 'X'-'Z' and
            // 'D'-'Z' become 'A'-'W'; other bytes pass through, so "35Q!" yields "02N".
            decoded[i] = (ch = source[i]) < '0' || ch > '9' ? (ch < 'A' || ch > 'Z' ? ch : (byte) (ch + (ch <= 'C' ? 23 : -3))) : (byte) (ch + (ch <= '2' ? 7 : -3));
        }
        return new String(decoded);
    }

    /**
     * vendorId and gameId must be three-character numbers; actionId and modelId may be null, or
     * else two and three characters; amount must be at most two characters, numeric and even; any
     * breach throws IllegalArgumentException before the config is read.
     */
    public static PaymentInfo createPayment(String vendorId, String gameId, String actionId, String modelId, String amount) {
    	if (vendorId == null || gameId == null || vendorId.length() != 3 || gameId.length() != 3 || !isNumeric(vendorId) || !isNumeric(gameId)) {
    		throw new IllegalArgumentException("无效厂商、游戏ID！");
    	}
    	if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
    		throw new IllegalArgumentException("无效动作ID！");
    	}
    	if (modelId != null && (modelId.length() != 3 || !isNumeric(modelId))) {
    		throw new IllegalArgumentException("无效机型ID！");
    	}
    	if (amount == null || amount.length() > 2 || !isNumeric(amount) || Integer.parseInt(amount) % 2 != 0) {
    		throw new IllegalArgumentException("无效计费金额！");
    	}
    	PaymentInfo info = new PaymentInfo();
    	// Null optional IDs become zeros, so the message text always carries 3+3+2+3 ID
    	// characters.
    	modelId = modelId == null ? "000" : modelId;
    	actionId = actionId == null ? "00" : actionId;
    	Integer.parseInt(amount);
    	String[] codes;
    	// resolveSmsCode answers [destination, text, kind "1" or "2", description, free flag
    	// "true"/"false"].
    	int kind = Integer.parseInt((codes = resolveSmsCode(vendorId, gameId, actionId, modelId))[2]);
    	info.setDestination(codes[0]);
        info.setText(codes[1]);
        info.setKind(kind);
        info.setDescription(codes[3]);
        // freeDest and freeText stay null unless the chosen destination carried the 'X' marker.
        if (codes[4].equals("true")) {
            String[] freeCodes = resolveFreeCode(vendorId, gameId, actionId, modelId, amount);
            info.setFreeDest(freeCodes[0]);
            info.setFreeText(freeCodes[1]);
        }
        return info;
    }

    private static String[] resolveSmsCode(String vendorId, String gameId, String actionId, String modelId) {
        try {
        	//读取
            String config = readConfigText();
            String code1 = findConfigValue(config,"DJSMSCode1");
            String code2 = findConfigValue(config,"DJSMSCode2");
            if ((code1 == null || code1.length() == 0) && (code2 == null || code2.length() == 0)) {
               throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            //代码1可用，且代码2为空或按时间约三成概率时，使用代码1；否则使用代码2
            if ((code2 == null || code2.length() <= 0 || System.currentTimeMillis() % 10L >= 7L) && (code1 != null && code1.length() != 0)) {
               String code = shiftDigits(code1);
               String dest = shiftDigits(findConfigValue(config,"DJSMSDest1"));
               String desc = findConfigValue(config,"DJSMSDesc1");
               // 59 is ';'. Code, destination and description are split alike and read at the same
               // pick, so their lists must line up position by position; pick is the clock modulo
               // the count, e.g. time ending 1001 with three alternatives gives index 2.
               if (code.indexOf(59) > 0) {
                  String[] codeParts = splitString(code, ";");
                  String[] destParts = splitString(dest, ";");
                  String[] descParts = splitString(desc, ";");
                  int pick = (int)(System.currentTimeMillis() % (long)codeParts.length);
                  code = codeParts[pick];
                  dest = destParts[pick];
                  desc = descParts[pick];
               }

               // A destination starting with 'X' or 'x' marks the free variant: the marker is
               // dropped and the text keeps only the part before '|' (124). Otherwise the IDs
               // replace '|', e.g. "AB|CD" with IDs 001, 002, 03, 004 gives "AB00100203004CD".
               boolean free = dest.toUpperCase().startsWith("X");
               int bar;
               String text = free ? code.substring(0, (bar = code.indexOf(124))) : code.substring(0, (bar = code.indexOf(124))) + vendorId + gameId + actionId + modelId + code.substring(bar + 1);
               return new String[]{free ? dest.substring(1) : dest, text, "1", desc, free ? "true" : "false"};
            } else {
               String code = shiftDigits(code2);
               String dest = shiftDigits(findConfigValue(config,"DJSMSDest2"));
               String desc = findConfigValue(config,"DJSMSDesc2");
               if (code.indexOf(59) > 0) {
                  String[] codeParts = splitString(code, ";");
                  String[] destParts = splitString(dest, ";");
                  String[] descParts = splitString(desc, ";");
                  int pick = (int)(System.currentTimeMillis() % (long)codeParts.length);
                  code = codeParts[pick];
                  dest = destParts[pick];
                  desc = descParts[pick];
               }

               boolean free;
               int bar;
               String text = (free = dest.toUpperCase().startsWith("X")) ? code.substring(0, (bar = code.indexOf('|'))) : code.substring(0, (bar = code.indexOf('|'))) + vendorId + gameId + actionId + modelId + code.substring(bar + 1);
               return new String[]{free ? dest.substring(1) : dest, text, "2", desc, free ? "true" : "false"};
            }
         } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
         }
	}
    
    /**
     * Same selection as resolveSmsCode, but the IDs are always inserted and "-" plus amount
     * appended, e.g. "F|G" with IDs 001, 002, 00, 000 and amount 4 gives "F00100200000G-4"; any
     * exception becomes IllegalArgumentException.
     */
    private static String[] resolveFreeCode(String vendorId, String gameId, String actionId, String modelId, String amount) {
         try {
            String config = readConfigText();
            String code = shiftDigits(findConfigValue(config,"DJFreeCode"));
            String dest = shiftDigits(findConfigValue(config,"DJFreeDest"));
            if (code.indexOf(';') > 0) {
               String[] codeParts = splitString(code, ";");
               String[] destParts = splitString(dest, ";");
               int pick = (int)(System.currentTimeMillis() % (long)codeParts.length);
               code = codeParts[pick];
               dest = destParts[pick];
            }

            int bar;
            String text = code.substring(0, bar = code.indexOf('|')) + vendorId + gameId + actionId + modelId + code.substring(bar + 1) + "-" + amount;
            return new String[]{dest, text};
         } catch (Exception e) {
            throw new IllegalArgumentException("未找到免费代码！");
         }
      }
    
    /**
     * Keeps empty pieces between adjacent separators and after a trailing one, e.g. "a;;b;" gives
     * "a", "", "b", ""; text without the separator gives a one-element array.
     */
    private static String[] splitString(String text, String separator) {
        Vector parts = new Vector();
        int separatorLength = separator.length();

        int start = 0;
        int found;
        for (found = 0; text.indexOf(separator, start) >= start; start = found + separatorLength) {
           if ((found = text.indexOf(separator, start)) == start) {
              parts.addElement("");
           } else {
              parts.addElement(text.substring(start, found));
           }
        }

        if (start < text.length()) {
           parts.addElement(text.substring(start));
        } else {
           parts.addElement("");
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Reads the classpath resource "/dcn.bin" in 512-byte chunks, decoding each as UTF-8, and
     * closes the stream even when reading fails.
     */
    private static String readConfigText() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;

        String result;
        try {
           stream = (new Object()).getClass().getResourceAsStream("/dcn.bin");
           byte[] chunk = new byte[512];

           int read = 0;
           while ((read = stream.read(chunk)) > 0) {
              buffer.append(new String(chunk, 0, read, "utf-8"));
           }
        } finally {
           if (stream != null) {
              stream.close();
           }

        }

        // Carriage returns become spaces so findConfigValue's trim strips them from CRLF lines.
        return result = buffer.toString().replace('\r', ' ');
     }
    
    private static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
