package com.talnetor.ketpet.common;

import java.nio.charset.Charset;

public class Simple implements ISimple {

    private static volatile Simple instance;

    private Simple() {
    }

    public static Simple getInstance() {

        if (instance == null) {
            synchronized (Simple.class) {
                if (instance == null) {
                    instance = new Simple();
                }
            }
        }
        return instance;
    }


    @Override
    public int d(String text) {
        // Scanning starts at the third byte; strings of two bytes or fewer yield an empty digit
        // string, which counts as 0.
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        int i = 2;
        while (i < bytes.length) {
            byte b = bytes[i];
            i++;
            // mix the byte with its (1-based) position and pick one digit of the result
            int mixed = (b / i ^ b << 1) * b;
            String digits = String.valueOf(mixed);
            // The index wraps into the digits, also when b ^ mixed is negative (non-ASCII bytes).
            char temp = digits.toCharArray()[((b ^ mixed) % digits.length() + digits.length()) % digits.length()];
            stringBuilder.append(String.valueOf(temp));
        }
        // Minus signs are stripped and at most nine digits kept, so the value fits in an int.
        String s = stringBuilder.toString().replace("-", "");
        if (s.length() > 9) {
            s = s.substring(s.length() - 9);
        }
        int parseInt = s.isEmpty() ? 0 : Integer.parseInt(s);
        // Result lies in 0..length-1, so it can index the same string; an empty text divides by
        // zero.
        return parseInt % text.length();
    }
}
