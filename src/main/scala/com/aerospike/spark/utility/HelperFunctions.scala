package com.aerospike.spark.utility

object HelperFunctions {
  /** The bytes of a hex string, two digits a byte. */
  def Hex2ByteArray(hex: String): Array[Byte] =
    hex.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
}
