/*
 * Checks WriteUtility on one twelve-column row. makeBins must turn each column type into a bin
 * value, and constructKey must build the key from a key column, a digest column or a nested path.
 * updatePolicy must take generation and TTL from the row. syncWriteRow must write on a given
 * executor and let only some errors fail the future. The shared config writes columns 1 to 9 and
 * keys on column 0.
 */
package com.aerospike.spark.sql.sources.v2

import java.util.concurrent.{ExecutionException, Executor}
import java.util.concurrent.atomic.AtomicInteger

import com.aerospike.client._
import com.aerospike.client.policy.WritePolicy
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, ArrayData}
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class WriteUtilityTest {
  private val city = StructType(Seq(StructField("name", StringType)))
  private val schema = StructType(Seq(StructField("id", LongType), StructField("name", StringType),
    StructField("score", DoubleType), StructField("ok", BooleanType), StructField("raw", BinaryType),
    StructField("day", DateType), StructField("at", TimestampType), StructField("list", ArrayType(IntegerType)),
    StructField("attrs", MapType(StringType, LongType)),
    StructField("addr", StructType(Seq(StructField("zip", IntegerType), StructField("city", city)))),
    StructField("gen", IntegerType), StructField("ttl", IntegerType)))
  private def str(s: String) = UTF8String.fromString(s)
  /**
   * Date 1 is a day count and 2000000 is microseconds; gen 5 and ttl 60 sit at indexes 10 and 11.
   * The projection reuses its buffer, so the row is copied.
   */
  private def row(name: UTF8String) = UnsafeProjection.create(schema)(InternalRow(7L, name, 1.5, true,
    Array[Byte](1, 2), 1, 2000000L, ArrayData.toArrayData(Array(3, 4)),
    ArrayBasedMapData(Map(str("b") -> 2L, str("a") -> 1L)), InternalRow(123, InternalRow(str("Oslo"))), 5, 60)).copy()
  private val ann = row(str("Ann"))
  /**
   * Columns name through addr; id, gen and ttl are not written as bins.
   */
  private def config(sendNullBins: Boolean = false) = WriteConfiguration("test", "set",
    schema.fieldNames.slice(1, 10), sendNullBins, new WritePolicy(),
    keyInfo = Some(KeyInfo("id", 0, Some(LongType), nestedKey = false)))
  private def bins(config: WriteConfiguration, row: InternalRow) =
    WriteUtility.makeBins(config, row, schema).map(bin => bin.name -> bin.value).toMap
  /**
   * Runs each task on the calling thread, so the write is done once syncWriteRow returns.
   */
  private val direct: Executor = _.run()

  @Test def makeBinsConvertsEachColumn(): Unit = {
    val made = bins(config(), ann)
    // Day 1 becomes 86400000 ms, 2000000 µs become 2000 ms and the list's ints become Longs; the
    // byte array and both maps are checked separately below.
    assertEquals(Map("name" -> "Ann", "score" -> 1.5, "ok" -> true, "day" -> 86400000L, "at" -> 2000L,
      "list" -> List(3L, 4L).asJava), made -- Seq("raw", "attrs", "addr"))
    assertArrayEquals(Array[Byte](1, 2), made("raw").asInstanceOf[Array[Byte]])
    // Inserted as b then a, yet printed in key order, as is the struct below.
    assertEquals("{a=1, b=2}", made("attrs").toString)
    assertEquals("{city={name=Oslo}, zip=123}", made("addr").toString)
  }

  @Test def nullColumnClearsTheBinOnlyWhenSendNullBinsIsSet(): Unit = {
    assertFalse(bins(config(), row(null)).contains("name"))
    // With sendNullBins the bin is kept with a null value, which put treats as removing that bin.
    assertEquals(Some(null), bins(config(sendNullBins = true), row(null)).get("name"))
  }

  @Test def constructKeyTakesTheKeyColumn(): Unit =
    assertEquals(new Key("test", "set", Value.get(7L)), WriteUtility.constructKey(config(), ann, schema))

  @Test def constructKeyTakesADigestFromHexOrBytesOnly(): Unit = {
    def digest(index: Int, dataType: DataType, row: InternalRow = ann) = WriteUtility.constructKey(
      config().copy(digestInfo = Some(DigestInfo(index, dataType))), row, schema)
    // Hex text in a string column is read two digits a byte: 0a is 10 and ff is -1 as a signed
    // byte.
    assertArrayEquals(Array[Byte](10, -1), digest(1, StringType, row(str("0aff"))).digest)
    assertArrayEquals(Array[Byte](1, 2), digest(4, BinaryType).digest)
    // A binary column is used as the digest unchanged, and the key then has no user key.
    assertEquals(Value.NULL, digest(4, BinaryType).userKey)
    assertThrows(classOf[Throwable], () => digest(0, LongType))
  }

  @Test def constructKeyWalksANestedKey(): Unit = {
    // With nestedKey set, the dotted path is followed through addr and city to name.
    val nested = config().copy(keyInfo = Some(KeyInfo("addr.city.name", -1, None, nestedKey = true)))
    assertEquals(new Key("test", "set", Value.get("Oslo")), WriteUtility.constructKey(nested, ann, schema))
    val dated = StructType(Seq(StructField("s", StructType(Seq(StructField("day", DateType),
      StructField("at", TimestampType))))))
    def key(path: String, day: Any) = WriteUtility.constructKey(config().copy(keyInfo = Some(KeyInfo(path, -1,
      None, nestedKey = true))), UnsafeProjection.create(dated)(InternalRow(InternalRow(day, 2000000L))), dated)
    // Nested dates and timestamps convert as bins do: day 1 gives 86400000 and 2000000 µs give
    // 2000; a null leaf gives Value.NULL.
    assertEquals(new Key("test", "set", Value.get(86400000L)), key("s.day", 1))
    assertEquals(new Key("test", "set", Value.get(2000L)), key("s.at", 1))
    assertEquals(new Key("test", "set", Value.NULL), key("s.day", null))
  }

  @Test def updatePolicyTakesGenerationAndTtlFromTheRow(): Unit = {
    val shared = config().copy(genInfo = Some(GenerationInfo(10)), ttlInfo = Some(TTLInfo(11)))
    val policy = WriteUtility.updatePolicy(shared, ann)
    assertEquals((5, 60), (policy.generation, policy.expiration))
    // The shared policy keeps 0 and 0, so a copy is set per row; with no gen or TTL column the
    // same policy object comes back.
    assertEquals((0, 0), (shared.policy.generation, shared.policy.expiration))
    val plain = config()
    assertSame(plain.policy, WriteUtility.updatePolicy(plain, ann))
  }

  @Test def syncWriteRowPutsTheRecordOnTheExecutor(): Unit = {
    val client = new AerospikeClient("localhost", 3000)
    val ran = new AtomicInteger
    val withTtl = config().copy(ttlInfo = Some(TTLInfo(11)))
    val key = WriteUtility.constructKey(withTtl, ann, schema)
    WriteUtility.syncWriteRow(client, key, WriteUtility.makeBins(withTtl, ann, schema),
      WriteUtility.updatePolicy(withTtl, ann), r => { ran.incrementAndGet(); r.run() }).get()
    val record = client.get(null, Array(key)).head
    // One executor run; a new record starts at generation 1 and here keeps the TTL 60 as its
    // expiration.
    assertEquals((1, "Ann", 1, 60), (ran.get, record.bins.get("name"), record.generation, record.expiration))
  }

  @Test def recordTooBigIsOnlyLoggedOtherErrorsFailTheWrite(): Unit = {
    val key = new Key("test", "set", Value.get(1L))
    val client = new AerospikeClient("localhost", 3000)
    // One character over 1 MiB, so put rejects it with code 13; the future still completes and
    // nothing is stored.
    WriteUtility.syncWriteRow(client, key, Seq(new Bin("b", "x" * ((1 << 20) + 1))), new WritePolicy(), direct).get()
    assertNull(client.get(null, Array(key)).head)
    // Result code 4 and a non-Aerospike exception both fail the future, with the original
    // exception as cause.
    for (error <- Seq(new AerospikeException(4), new IllegalStateException)) {
      val failing = new AerospikeClient("localhost", 3000) {
        override def put(policy: WritePolicy, key: Key, bins: Bin*): Unit = throw error
      }
      val thrown = assertThrows(classOf[ExecutionException],
        () => WriteUtility.syncWriteRow(failing, key, Nil, new WritePolicy(), direct).get())
      assertSame(error, thrown.getCause)
    }
  }
}
