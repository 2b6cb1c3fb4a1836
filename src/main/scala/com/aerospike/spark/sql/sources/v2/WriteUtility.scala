/*
 * Turns one Spark InternalRow into the parts of an Aerospike put and runs it. constructKey builds
 * the Key from a digest column or from a plain or dotted nested key column. updatePolicy copies
 * the configured WritePolicy when a generation or TTL column must be applied to the row. makeBins
 * converts each configured bin column through makeBin. syncWriteRow runs client.put on the given
 * executor and sends Aerospike failures to exceptionHandler.
 */
package com.aerospike.spark.sql.sources.v2

import java.util.concurrent.{CompletableFuture, Executor}

import com.aerospike.client.{AerospikeClient, AerospikeException, Bin, Key, Value}
import com.aerospike.client.cdt.MapOrder
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.converters.JavaConverter
import com.aerospike.spark.utility.HelperFunctions.Hex2ByteArray
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.{BinaryType, DateType, MapType, TimestampType}
import org.apache.spark.sql.types.{DataType, StructType}
import org.apache.spark.unsafe.types.UTF8String

object WriteUtility extends Logging {

  def makeBin(binName: String,
              convertedValue: Any,
              schema: StructType
             ): Bin = {
    // The field is looked up by name, so binName must match a schema column.
    val dataType = schema(binName).dataType

    dataType match {
      case mt: MapType   =>
        // Map and struct columns are both written as key-ordered maps, so convertedValue must
        // already be a java.util.Map for these types.
        val result = JavaConverter.convertMapToSortedMap(
          convertedValue.asInstanceOf[java.util.Map[Object, Object]])
        new Bin(binName, result, MapOrder.KEY_ORDERED)
      case st: StructType       =>
        val result = JavaConverter.convertMapToSortedMap(
          convertedValue.asInstanceOf[java.util.Map[Object, Object]])
        new Bin(binName, result, MapOrder.KEY_ORDERED)
      case _ => new Bin(binName, convertedValue)
    }
  }

  /**
    * Performs an asynchronous write operation, and 
    * returns a CompletableFuture for tracking.
    * @param client Aerospike client
    * @param pk Aerospike key
    * @param bins bins to write
    * @param policy client write policy
    * @param executor An executor to run the write function
    * @return
    */
  def syncWriteRow(client: AerospikeClient, 
                   pk: Key, 
                   bins: Seq[Bin],
                   policy: WritePolicy,
                   executor: Executor): CompletableFuture[Unit] = {
    // The exception handle receives wraps the one thrown by put, so its cause is matched to find
    // an AerospikeException; any other cause rethrows the wrapper and the future fails.
    CompletableFuture.runAsync(() =>client.put(policy, pk, bins:_*), executor)
    .handle((ct, th) => 
      if (th != null ) {
        th.getCause() match {
          case ae: AerospikeException => exceptionHandler(ae)
          case _ => throw th;
        }
      }
    )
  }
  
  def updatePolicy(writeConfig: WriteConfiguration,
                   iRow: InternalRow): WritePolicy = {
     val policyWithGenerationInfo = if (writeConfig.genInfo.isDefined) {
        // The configured policy is copied before the row's generation is set, so the shared policy
        // is not changed by one row's values.
        val newPolicy: WritePolicy = new WritePolicy(writeConfig.policy);
        newPolicy.generation = iRow.getInt(writeConfig.genInfo.get.genIndex)
        newPolicy
      } else writeConfig.policy
      
      // ttl
      if (writeConfig.ttlInfo.isDefined) {
        // This copies from the generation policy when one was made, so both settings stack. With
        // genInfo and ttlInfo both set, two copies are made, carrying generation and expiration
        // from the row.
        val policyWithTTL:WritePolicy = new WritePolicy(policyWithGenerationInfo);
        policyWithTTL.expiration = iRow.getInt(writeConfig.ttlInfo.get.ttlIndex)
        policyWithTTL
      } else policyWithGenerationInfo
  }
  
  def makeBins(writeConfig: WriteConfiguration,
               iRow: InternalRow,
               schema: StructType): Seq[Bin] = {
    
    writeConfig.binsToWrite.map{binName: String =>
        val binIndex = schema.fieldIndex(binName)
        val binDataType = schema(binName).dataType
        // With sendNullBins a null column becomes a null bin; otherwise the bin is left out, so a
        // row with every listed column null yields an empty Seq.
        if (iRow.isNullAt(binIndex)) {
          // Aerospike clears the bin on server when Bin.value == null
          if(writeConfig.sendNullBins) Some(Bin.asNull(binName)) else None
        } else {
          val convertedValue = JavaConverter.convertRowValue(iRow, binIndex, binDataType)
          Some(makeBin(binName, convertedValue, schema))
        }
    }.filter(op => op.isDefined).map(op => op.get)
  }
  
  def constructKey(writeConfig: WriteConfiguration,
                   iRow: InternalRow,
                   schema: StructType): Key = {
    if (writeConfig.digestInfo.isDefined) {
     // A StringType digest is read as hex and turned into bytes, and a BinaryType digest is used
     // as is. The Key then gets Value.NULL as its user key.
     val digest = writeConfig.digestInfo.get.digestType match {
       case StringType => 
         val stringVal = JavaConverter.convertRowValue(iRow, writeConfig.digestInfo.get.digestIndex, StringType).asInstanceOf[String]
         Hex2ByteArray(stringVal)
       case BinaryType => iRow.getBinary(writeConfig.digestInfo.get.digestIndex)
       case _ => throw new Throwable(s"unsupported digest type ${writeConfig.digestInfo.get.digestType}. Only HexString(StringType) and BinaryType array are allowed");
       
     }
     new Key(writeConfig.namespace,
        digest,
        writeConfig.writeSet,
        Value.NULL)
    } else {
      val keyInfo = writeConfig.keyInfo.get
      val keyObject = {
        // if key represents a nested field then we have to 
        // get the schema for each level of nest to 
        // get the offset right.
        if(keyInfo.nestedKey) {
          val keyColumn = keyInfo.keyColumn
          // For "a.b.c", column a is read from the row, then the loop steps into fields b and c of
          // nested UnsafeRows. m holds the type at each level, and a null at any level makes data
          // null.
          val tokens = keyColumn.split("\\.")
          val topLevelPath = tokens(0)
          var m = schema(topLevelPath).dataType
          val restPath = tokens.slice(1, tokens.length)
          var restPathIndex = 0  
          var result:Any = None
          var data = iRow.get(schema.fieldIndex(topLevelPath),m)
          while (restPathIndex < restPath.size){
            m match {
              case t: StructType =>
                val idx = t.fieldIndex(restPath(restPathIndex))
                val dataType = t.apply(restPath(restPathIndex)).dataType
                m = dataType
                val dataSlice = data.asInstanceOf[UnsafeRow]
                restPathIndex += 1
                data = if (dataSlice == null || dataSlice.isNullAt(idx)) null else dataSlice.get(idx, dataType)
              case _ => 
                result = data.asInstanceOf[UnsafeRow]
                  .get(0,m)
            }
          }
          data match {
              case d: UTF8String =>
                d.toString
              // Date values count days, so 1 becomes 86400000 ms. Timestamp values count
              // microseconds and are floor-divided to milliseconds, so -1 becomes -1.
              case d: Integer if m == DateType =>
                d * 86400000L
              case d: java.lang.Long if m == TimestampType =>
                Math.floorDiv(d, 1000L)
              case _ => data
            }
        } else {
          // For a plain key, the column index and type come from keyInfo, and keyType must be set
          // or get throws.
          JavaConverter.convertRowValue(iRow, keyInfo.keyIndex, keyInfo.keyType.get)
        }
      }
      // A null key is only logged here; the Key is still built from Value.get(null).
      if (keyObject == null)
        logWarning(s"row: ${iRow} key: ${keyObject} schema: ${schema} ")

      new Key(writeConfig.namespace,
      writeConfig.writeSet,
      Value.get(keyObject))
    }
  }
  
  // Result code 13 is only logged; every other error is rethrown.
  def exceptionHandler(ex: AerospikeException): CompletableFuture[_] = {
    ex.getResultCode() match {
        case 13 =>
          val errMessage = ex.getMessage() + "  code:" + ex.getResultCode
          logWarning(errMessage)
          // Because a value is returned instead of an exception, the handle stage and so the
          // write's future complete normally.
          CompletableFuture.completedFuture(())
        case _ => throw ex
      }
  }

  
}
