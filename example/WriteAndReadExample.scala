/*
 * Writes three rows into namespace test, set people, then batch-reads their keys plus one that was
 * never written and prints each record found. Each row gets a key from its id column, bins from
 * name and tags, and a TTL from column 3. It is written on a one-thread executor, and its future
 * is awaited before the next row. BatchMax 2 splits the four keys into two batches.
 */
package example

import java.util.concurrent.Executors

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.sql.sources.v2._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection
import org.apache.spark.sql.catalyst.util.ArrayBasedMapData
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/** Plays a data source's part: writes a few rows with WriteUtility, then reads them back. */
object WriteAndReadExample {
  def main(args: Array[String]): Unit = {
    val config = new AerospikeConfig(Map(AerospikeConfig.BatchMax -> "2"))
    val schema = StructType(Seq(StructField("id", LongType), StructField("name", StringType),
      StructField("tags", MapType(StringType, IntegerType)), StructField("ttl", IntegerType)))
    val writeConfig = WriteConfiguration("test", "people", Seq("name", "tags"), sendNullBins = false,
      new WritePolicy(), ttlInfo = Some(TTLInfo(3)), keyInfo = Some(KeyInfo("id", 0, Some(LongType), nestedKey = false)))
    // UnsafeProjection reuses one output buffer, so each row is copied; without the copy all three
    // would hold the last row.
    val toUnsafe = UnsafeProjection.create(schema)
    def tags(pairs: (String, Int)*) = ArrayBasedMapData(pairs.toMap.map { case (k, v) => UTF8String.fromString(k) -> v })
    // Row 2 has a null name and row 3 null tags; with sendNullBins off, those bins are left out
    // rather than cleared.
    val rows = Seq(
      InternalRow(1L, UTF8String.fromString("Ann"), tags("b" -> 2, "a" -> 1), 600),
      InternalRow(2L, null, tags("x" -> 9), 0),
      InternalRow(3L, UTF8String.fromString("Cy"), null, 3600)).map(toUnsafe(_).copy())

    val client = AerospikeConnection.getClient(config)
    val executor = Executors.newSingleThreadExecutor()
    val keys = rows.map { row =>
      val key = WriteUtility.constructKey(writeConfig, row, schema)
      WriteUtility.syncWriteRow(client, key, WriteUtility.makeBins(writeConfig, row, schema),
        WriteUtility.updatePolicy(writeConfig, row), executor).get()
      key
    }
    // The executor's worker is not a daemon thread, so without shutdown the program would not
    // exit.
    executor.shutdown()

    val neverWritten = new Key("test", "people", com.aerospike.client.Value.get(99L))
    // As the batch test shows, a key without a record is left out of the result, so key 99 prints
    // nothing.
    BatchGetUtility.batchGetKeys((keys :+ neverWritten).toArray, config = config)
      .foreach(found => println(s"${found.key} -> ${found.record}"))
  }
}
