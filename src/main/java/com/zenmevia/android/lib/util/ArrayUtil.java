/*
 * Copies an ArrayList into a primitive array of the same length, element by element in list order,
 * unboxing each Integer or parsing each String as a decimal long.
 */
package com.zenmevia.android.lib.util;

import java.util.ArrayList;

/**
 * Turns lists into primitive arrays for the API beans.
 */
public class ArrayUtil {

    public static int[] convertIntegerArrayListToArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Each string must be a number; one that is not throws NumberFormatException.
     */
    public static long[] convertStringArrayToLong(ArrayList<String> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = Long.parseLong(list.get(i));
        }
        return array;
    }
}
