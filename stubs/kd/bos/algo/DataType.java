// Stand-in for the host platform's data-set engine: the column data types.
package kd.bos.algo;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType
}
