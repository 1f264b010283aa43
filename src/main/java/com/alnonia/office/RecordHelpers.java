/*
 * Computes record-style hash codes, toString text and unmodifiable sets from positional arguments.
 * Each hash method is fixed to one sequence of field types, uses the wrapper hashCode for
 * primitives and Objects.hashCode for references, and so depends on argument order. recordToString
 * builds Type[name=value, ...] from parallel names and values, and the set helpers pass straight
 * to Set.of.
 */
package com.alnonia.office;

import java.util.Objects;
import java.util.Set;

/**
 * Hash, toString and set helpers for records. Each hash folds its fields in argument order as h *
 * 31 + next, and int overflow wraps silently.
 */
public final class RecordHelpers {
    /**
     * Seven fields fold to six multiplications by 31; a change in the first argument still reaches
     * the result, scaled by 31 to the sixth power.
     */
    public static int hashBoolIntFloatsObjects(boolean first, int second, float third, float fourth, float fifth, Object sixth, Object seventh) {
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        return (((((Boolean.hashCode(first) * 31 + second) * 31 + Float.hashCode(third)) * 31 + Float.hashCode(fourth)) * 31
                + Float.hashCode(fifth)) * 31 + Objects.hashCode(sixth)) * 31 + Objects.hashCode(seventh);
    }

    public static int hashBoolIntPairObject(boolean first, int second, int third, Object fourth) {
        // Objects.hashCode gives 0 for a null field.
        return ((Boolean.hashCode(first) * 31 + second) * 31 + third) * 31 + Objects.hashCode(fourth);
    }

    /**
     * Any difference in the first int shifts the result by a multiple of 31 to the seventh power,
     * wrapping past the int range for most inputs.
     */
    public static int hashBoolIntsObjects(boolean first, int second, int third, int fourth, int fifth, int sixth, Object seventh, Object eighth) {
        return ((((((Boolean.hashCode(first) * 31 + second) * 31 + third) * 31 + fourth) * 31 + fifth) * 31 + sixth) * 31
                + Objects.hashCode(seventh)) * 31 + Objects.hashCode(eighth);
    }

    public static int hashThreeObjects(Object first, Object second, Object third) {
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hashTwoObjects(Object first, Object second) {
        // Worked example: hashTwoObjects("a", "b") = 97 * 31 + 98 = 3105, using String hash codes
        // 97 and 98.
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashLongFourObjects(long first, Object second, Object third, Object fourth, Object fifth) {
        return (((Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth))
                * 31 + Objects.hashCode(fifth);
    }

    public static int hashLongThreeObjects(long first, Object second, Object third, Object fourth) {
        return ((Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth);
    }

    public static int hashLongTwoObjects(long first, Object second, Object third) {
        return (Long.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hashLongObject(long first, Object second) {
        // Long.hashCode xors the high and low halves, so hashLongObject(-1L, null) = 0 * 31 + 0 =
        // 0, the same as for 0L.
        return Long.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashIntThreeObjects(int first, Object second, Object third, Object fourth) {
        return ((first * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth);
    }

    public static int hashIntObject(int first, Object second) {
        return first * 31 + Objects.hashCode(second);
    }

    public static int hashIntTwoLongs(int first, long second, long third) {
        return (first * 31 + Long.hashCode(second)) * 31 + Long.hashCode(third);
    }

    public static int hashIntLong(int first, long second) {
        // Worked example: hashIntLong(1, 5L) = 1 * 31 + 5 = 36, since a small non-negative long
        // hashes to itself.
        return first * 31 + Long.hashCode(second);
    }

    public static int hashIntPairObject(int first, int second, Object third) {
        return (first * 31 + second) * 31 + Objects.hashCode(third);
    }

    public static int hashIntPair(int first, int second) {
        // Worked example: hashIntPair(1, 2) = 1 * 31 + 2 = 33.
        return first * 31 + second;
    }

    public static int hashFourIntsTwoObjects(int first, int second, int third, int fourth, Object fifth, Object sixth) {
        return ((((first * 31 + second) * 31 + third) * 31 + fourth) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth);
    }

    public static int hashFourInts(int first, int second, int third, int fourth) {
        // Worked example: hashFourInts(1, 2, 3, 4) = ((33 * 31 + 3) * 31) + 4 = 31810.
        return ((first * 31 + second) * 31 + third) * 31 + fourth;
    }

    public static int hashIntPairTwoObjects(int first, int second, Object third, Object fourth) {
        return ((first * 31 + second) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth);
    }

    public static int hashIntsDoublesObjects(int first, int second, int third, double fourth, double fifth, double sixth, Object seventh, Object eighth) {
        return ((((((first * 31 + second) * 31 + third) * 31 + Double.hashCode(fourth)) * 31 + Double.hashCode(fifth)) * 31
                + Double.hashCode(sixth)) * 31 + Objects.hashCode(seventh)) * 31 + Objects.hashCode(eighth);
    }

    public static int hashIntFloatThreeObjects(int first, float second, Object third, Object fourth, Object fifth) {
        // Float.hashCode hashes the bit pattern, so 0.0f and -0.0f hash differently while every
        // NaN hashes the same.
        return (((first * 31 + Float.hashCode(second)) * 31 + Objects.hashCode(third)) * 31 + Objects.hashCode(fourth)) * 31
                + Objects.hashCode(fifth);
    }

    public static int hashIntFiveFloats(int first, float second, float third, float fourth, float fifth, float sixth) {
        return ((((first * 31 + Float.hashCode(second)) * 31 + Float.hashCode(third)) * 31 + Float.hashCode(fourth)) * 31
                + Float.hashCode(fifth)) * 31 + Float.hashCode(sixth);
    }

    public static int hashFloatTwoObjects(float first, Object second, Object third) {
        return (Float.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hashFloatObject(float first, Object second) {
        // Worked overflow: Float.hashCode(1.0f) is 1065353216, and times 31 it wraps, so
        // hashFloatObject(1.0f, null) = -1333788672.
        return Float.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashThreeFloatsObject(float first, float second, float third, Object fourth) {
        return ((Float.hashCode(first) * 31 + Float.hashCode(second)) * 31 + Float.hashCode(third)) * 31 + Objects.hashCode(fourth);
    }

    /**
     * For example Double.hashCode(1.0) is 1072693248, the high word of its bits, since the low
     * word is zero.
     */
    public static int hashSixDoubles(double first, double second, double third, double fourth, double fifth, double sixth) {
        // Double.hashCode and Long.hashCode fold the high and low 32 bits together before mixing.
        return ((((Double.hashCode(first) * 31 + Double.hashCode(second)) * 31 + Double.hashCode(third)) * 31 + Double.hashCode(fourth))
                * 31 + Double.hashCode(fifth)) * 31 + Double.hashCode(sixth);
    }

    public static int hashBoolObject(boolean first, Object second) {
        // Worked example: hashBoolObject(true, null) = 1231 * 31 + 0 = 38161.
        return Boolean.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static String recordToString(Object[] values, Class type, String names) {
        // The names string is semicolon-separated and paired by index with values. An empty string
        // gives "Type[]", and fewer values than names throws ArrayIndexOutOfBoundsException.
        String[] split = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(type.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            // Extra values past the last name are ignored, and a null value prints as null; for
            // example values {1, "x"} with names "a;b" on a type named Point give Point[a=1, b=x].
            builder.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public static Set setOfEight(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
        // Set.of throws IllegalArgumentException on duplicate elements and NullPointerException on
        // null ones.
        return Set.of(first, second, third, fourth, fifth, sixth, seventh, eighth);
    }

    public static Set setOfFour(Object first, Object second, Object third, Object fourth) {
        // The set is unmodifiable and its iteration order is unspecified, so callers cannot rely
        // on argument order when iterating.
        return Set.of(first, second, third, fourth);
    }

    public static Set setOfTen(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth, Object ninth, Object tenth) {
        return Set.of(first, second, third, fourth, fifth, sixth, seventh, eighth, ninth, tenth);
    }

    public static Set setOfThree(Object first, Object second, Object third) {
        return Set.of(first, second, third);
    }
}
