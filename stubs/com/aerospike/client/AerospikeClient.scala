// Stand-in for the Aerospike Java client and its database: only what this library calls, with the
// records kept in memory by this process. It is not the maker's client and talks to no server.
package com.aerospike.client

import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import com.aerospike.client.cdt.MapOrder
import com.aerospike.client.policy.{BatchPolicy, WritePolicy}

class AerospikeException(resultCode: Int)
  extends RuntimeException(s"Aerospike error, result code $resultCode") {
  def getResultCode(): Int = resultCode
}

final class Value private (val obj: Any) {
  override def toString: String = String.valueOf(obj)
}

object Value {
  val NULL: Value = new Value(null)
  def get(obj: Any): Value = if (obj == null) NULL else new Value(obj)
}

class Bin(val name: String, val value: Any) {
  def this(name: String, map: java.util.Map[_, _], mapOrder: MapOrder) = this(name, map: Any)
}

object Bin {
  def asNull(name: String): Bin = new Bin(name, null)
}

class Key(val namespace: String, val digest: Array[Byte], val setName: String, val userKey: Value) {
  def this(namespace: String, setName: String, userKey: Value) =
    this(namespace, Key.digestOf(setName, userKey), setName, userKey)

  override def equals(other: Any): Boolean = other match {
    case k: Key => k.namespace == namespace && java.util.Arrays.equals(k.digest, digest)
    case _ => false
  }
  override def hashCode: Int = java.util.Arrays.hashCode(digest)
  override def toString: String = s"$namespace:$setName:$userKey"
}

object Key {
  /** Integral keys of any width give the same digest, as do equal strings or byte arrays. */
  def digestOf(setName: String, userKey: Value): Array[Byte] = {
    val md = MessageDigest.getInstance("SHA-1")
    md.update(String.valueOf(setName).getBytes(UTF_8))
    userKey.obj match {
      case n @ (_: java.lang.Byte | _: java.lang.Short | _: java.lang.Integer | _: java.lang.Long) =>
        md.update(1.toByte); md.update(BigInt(n.asInstanceOf[Number].longValue).toByteArray)
      case b: Array[Byte] => md.update(2.toByte); md.update(b)
      case other => md.update(3.toByte); md.update(String.valueOf(other).getBytes(UTF_8))
    }
    md.digest()
  }
}

class Record(val bins: java.util.Map[String, AnyRef], val generation: Int, val expiration: Int) {
  override def toString: String = s"(gen:$generation),(exp:$expiration),(bins:$bins)"
}

/**
 * Ignores host and port and connects to nothing. Records live in this instance, so another client
 * for the same host and port sees none of them, unlike the real client, whose records sit on the
 * server.
 */
class AerospikeClient(hostname: String, port: Int) {
  private val MaxRecordSize = 1024 * 1024
  private val records = new ConcurrentHashMap[Key, Record]()

  def get(policy: BatchPolicy, keys: Array[Key]): Array[Record] = keys.map(records.get)

  def get(policy: BatchPolicy, keys: Array[Key], binNames: String*): Array[Record] =
    keys.map(key => Option(records.get(key)).map { record =>
      val bins = new java.util.LinkedHashMap[String, AnyRef]()
      binNames.filter(record.bins.containsKey).foreach(n => bins.put(n, record.bins.get(n)))
      new Record(bins, record.generation, record.expiration)
    }.orNull)

  /** Creates or updates the record; a null bin value removes that bin. */
  def put(policy: WritePolicy, key: Key, bins: Bin*): Unit =
    records.compute(key, (_, old) => {
      val merged = new java.util.LinkedHashMap[String, AnyRef]()
      if (old != null) merged.putAll(old.bins)
      bins.foreach(b => if (b.value == null) merged.remove(b.name) else merged.put(b.name, b.value.asInstanceOf[AnyRef]))
      val size = merged.values.toArray.map {
        case s: String => s.getBytes(UTF_8).length.toLong
        case b: Array[Byte] => b.length.toLong
        case _ => 8L
      }.sum
      if (size > MaxRecordSize) throw new AerospikeException(13)
      // Stores the policy's TTL as the expiration, where the real server gives back an absolute
      // expiry time.
      new Record(merged, if (old == null) 1 else old.generation + 1, policy.expiration)
    })
}
