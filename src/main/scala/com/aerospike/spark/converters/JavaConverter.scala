/*
 * Converts one field of a Spark internal row, array or map into the Java value a bin holds,
 * calling itself for array elements, map entries and struct fields; a separate helper re-sorts a
 * map by key.
 */
package com.aerospike.spark.converters

import org.apache.spark.sql.catalyst.expressions.SpecializedGetters
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._

/** Turns Spark's internal values into the Java values that bins hold. */
object JavaConverter {

  def convertRowValue(row: SpecializedGetters, index: Int, dataType: DataType): Any =
    // A null at any depth gives Java null; integral types widen to Long and Float to Double.
    if (row.isNullAt(index)) null else dataType match {
      case StringType => row.getUTF8String(index).toString
      case ByteType => row.getByte(index).toLong
      case ShortType => row.getShort(index).toLong
      case IntegerType => row.getInt(index).toLong
      case LongType => row.getLong(index)
      case FloatType => row.getFloat(index).toDouble
      case DoubleType => row.getDouble(index)
      case BooleanType => row.getBoolean(index)
      case BinaryType => row.getBinary(index)
      case DateType => row.getInt(index) * 86400000L
      // Microseconds to milliseconds, rounding down: 2000000 gives 2000, and -1 gives -1 rather
      // than 0.
      case TimestampType => Math.floorDiv(row.getLong(index), 1000L)
      case ArrayType(elementType, _) =>
        val array = row.getArray(index)
        (0 until array.numElements).map(i => convertRowValue(array, i, elementType)).asJava
      case MapType(keyType, valueType, _) =>
        val map = row.getMap(index)
        val result = new java.util.HashMap[Any, Any]()
        for (i <- 0 until map.numElements)
          result.put(convertRowValue(map.keyArray, i, keyType), convertRowValue(map.valueArray, i, valueType))
        result
      case struct: StructType =>
        // A struct becomes a map from field name to value, so nested structs nest as maps.
        val inner = row.getStruct(index, struct.size)
        val result = new java.util.HashMap[String, Any]()
        struct.fields.indices.foreach(i => result.put(struct(i).name, convertRowValue(inner, i, struct(i).dataType)))
        result
    }

  /** The map's entries ordered by key. */
  def convertMapToSortedMap(map: java.util.Map[Object, Object]): java.util.Map[Object, Object] =
    // Natural ordering, so keys must be mutually comparable: mixed String and Long keys, or a null
    // key, throw.
    new java.util.TreeMap[Object, Object](map)
}
