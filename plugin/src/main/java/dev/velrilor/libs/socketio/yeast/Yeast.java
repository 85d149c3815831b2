/*
 * Generates short, sortable ID strings by writing the current millisecond time in base 64.
 * Repeated calls within the same millisecond append a '.' and a counter, using the static prev and
 * seed state.
 */
package dev.velrilor.libs.socketio.yeast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Yeast {
    private static char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();
    private static int length = alphabet.length;
    private static int seed = 0;
    private static String prev;

    private static Map<Character, Integer> map = new HashMap<>(length);

    static {
        for (int i = 0; i < length; i++) map.put(alphabet[i], i);
    }

    private Yeast() {
    }

    /**
     * Writes digits most significant first, so 100 becomes "1a"; zero still yields "0" because of
     * do-while.
     */
    public static String encode(long num) {
        StringBuilder encoded = new StringBuilder();
        long lNumber = num;
        do {
            encoded.insert(0, alphabet[(int) (lNumber % length)]);
            lNumber /= length;
        } while (lNumber > 0);
        return encoded.toString();
    }

    /**
     * Inverts encode: "1a" gives 1*64+36 = 100.
     */
    public static long decode(String s) {
        long decoded = 0;
        for (char c : s.toCharArray()) {
            decoded = decoded * length + map.get(c);
        }
        return decoded;
    }

    public static String yeast() {
        String now = encode(new Date().getTime());
        if (!now.equals(prev)) {
            seed = 0;
            prev = now;
            return now;
        }
        // The first repeat in a millisecond returns time + ".0", the next ".1".
        return now + '.' + encode(seed++);
    }
}
