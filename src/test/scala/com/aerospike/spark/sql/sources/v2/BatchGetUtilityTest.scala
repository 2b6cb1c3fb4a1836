/*
 * Writes records 1 to 5 and reads keys 0 to 6 back through batchGetKeys, two keys a batch. It
 * checks that keys without a record drop out and order holds with or without rate limit and retry.
 * It also checks that named bins limit what is read and that each batch takes one permit.
 */
package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.{Bin, Key, Value}
import com.aerospike.client.policy.WritePolicy
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection}
import com.aerospike.spark.sql.AerospikeConfig._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BatchGetUtilityTest {
  private def key(id: Long) = new Key("test", "batch", Value.get(id))
  /**
   * Port 3101 and the default host, so every config here gets the same cached client from
   * AerospikeConnection.
   */
  private def config(settings: (String, Any)*) = new AerospikeConfig(Map(Port -> 3101, BatchMax -> 2) ++ settings)
  private val client = AerospikeConnection.getClient(config())
  (1L to 5L).foreach(id => client.put(new WritePolicy(), key(id), new Bin("id", id), new Bin("name", s"n$id")))
  private val keys = (0L to 6L).map(key).toArray

  @Test def batchGetKeysReadsWrittenRecordsInOrderInEachMode(): Unit =
    for (rate <- Seq(0, 1000); attempts <- Seq(0, 3)) {
      val found = BatchGetUtility.batchGetKeys(keys, config = config(TransactionRate -> rate, RetryMaxAttempts -> attempts))
      assertEquals((1L to 5L).map(key), found.map(_.key))
      // found(2) is key 3, because key 0 has no record.
      assertEquals(java.lang.Long.valueOf(3L), found(2).record.bins.get("id"))
    }

  @Test def namedBinsOnly(): Unit =
    assertEquals(Seq("{name=n2}"), BatchGetUtility.batchGetKeys(Array(key(2)), Array("name"), config())
      .map(_.record.bins.toString))

  @Test def rateLimiterTakesOnePermitPerBatch(): Unit = {
    val start = System.nanoTime
    BatchGetUtility.batchGetKeys(keys, config = config(TransactionRate -> 10))
    // Seven keys make four batches; at ten permits a second, the first is immediate and the next
    // three wait 100 ms each.
    assertTrue(System.nanoTime - start >= 250000000L, "four batches at ten a second take 300 ms")
  }
}
