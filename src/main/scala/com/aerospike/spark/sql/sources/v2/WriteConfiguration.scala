package com.aerospike.spark.sql.sources.v2

import com.aerospike.client.policy.WritePolicy
import org.apache.spark.sql.types.DataType

case class GenerationInfo(genIndex: Int)

case class TTLInfo(ttlIndex: Int)

case class DigestInfo(digestIndex: Int, digestType: DataType)

/** keyColumn is read when nestedKey is set ("a.b.c"), keyIndex and keyType otherwise. */
case class KeyInfo(keyColumn: String, keyIndex: Int, keyType: Option[DataType], nestedKey: Boolean)

/** What WriteUtility reads to turn a row into a key, bins and a policy. A digest key wins. */
case class WriteConfiguration(namespace: String,
                              writeSet: String,
                              binsToWrite: Seq[String],
                              sendNullBins: Boolean,
                              policy: WritePolicy,
                              genInfo: Option[GenerationInfo] = None,
                              ttlInfo: Option[TTLInfo] = None,
                              digestInfo: Option[DigestInfo] = None,
                              keyInfo: Option[KeyInfo] = None)
