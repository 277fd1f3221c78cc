/*
 * Provides a single shared instance whose two methods rewrite strings inside a caller's array. The
 * indices come from Simple.d, which stays below the given string's length. c writes one character
 * of tag into bits[0]. v overwrites characters of bits[2] with characters of bits[1], cycling
 * through both. Results go back into the array because strings cannot be changed.
 */
package com.talnetor.ketpet.common;

public class Under implements IUnder {

    private static volatile Under instance;

    private Under() {
    }

    public static Under getInstance() {

        // With the volatile field, this second check under the lock lets only one thread create
        // the instance, and other threads see it fully built.
        if (instance == null) {
            synchronized (Under.class) {
                if (instance == null) {
                    instance = new Under();
                }
            }
        }
        return instance;
    }

    @Override
    public void c(String tag, String[] bits) {

        ISimple simple = Simple.getInstance();
        int tagIndex = simple.d(tag);
        int bitIndex = simple.d(bits[0]);


        // tagIndex is below tag.length(), so it indexes the char array; the same holds for
        // bitIndex on bits[0].
        char charFromTag = tag.toCharArray()[tagIndex];

        char[] bitToCharArray = bits[0].toCharArray();
        bitToCharArray[bitIndex] = charFromTag;
        bits[0] = String.valueOf(bitToCharArray);


    }

    @Override
    public void v(String[] bits) {
        ISimple simple = Simple.getInstance();
        String shuffleTargetString = bits[2];
        char[] salts = bits[1].toCharArray();
        char[] targetTagChars = shuffleTargetString.toCharArray();

        int n = salts.length;
        int m = targetTagChars.length;
        // times is below bits[1].length(), so there are fewer steps than salt characters.
        int begin = simple.d(bits[0]);
        int times = simple.d(bits[1]);

        int pointer = begin;
        for (int i = 0; i < times; i++) {
            // One pointer indexes both arrays, each wrapping at its own length. Example: begin 2,
            // times 3, n 4 and m 5 set target[2], target[3] and target[4] to salts[2], salts[3]
            // and salts[0].
            targetTagChars[(pointer) % (m)] = salts[pointer % n];
            pointer++;
        }

        bits[2] = String.valueOf(targetTagChars);
    }
}
