// Stand-in for the host platform's data-set engine: value conversion and comparison helpers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;

final class Values {
    private Values() {
    }

    static String text(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static boolean integral(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType;
    }

    static BigDecimal decimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        return new BigDecimal(String.valueOf(v).trim());
    }

    // Numeric addition: null if either side is null; Long when both are integral.
    static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (integral(a) && integral(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return decimal(a).add(decimal(b));
    }

    // Compares two non-null values: numerically when both are numbers, else by text.
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        return text(a).compareTo(text(b));
    }

    // Result type of combining two types; null stands for "unknown" (a null literal).
    static DataType merge(DataType a, DataType b) {
        if (a == null || a == b) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (a == DataType.StringType || b == DataType.StringType) {
            return DataType.StringType;
        }
        return integral(a) && integral(b) ? DataType.LongType : DataType.BigDecimalType;
    }
}
