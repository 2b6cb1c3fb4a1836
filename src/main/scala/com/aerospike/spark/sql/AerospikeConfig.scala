package com.aerospike.spark.sql

/**
 * The library's settings, named as a data source's options arrive; a setting left out or empty
 * takes its default.
 */
class AerospikeConfig(properties: Map[String, Any]) extends Serializable {
  import AerospikeConfig._

  def getIfNotEmpty(key: String, defaultValue: Any): Any = properties.get(key) match {
    case Some(value) if value != null && value.toString.trim.nonEmpty => value
    case _ => defaultValue
  }

  def retryErrorCodes(): String = getIfNotEmpty(RetryErrorCodes, "9,14,18").toString

  def retryInitialWaitTimeInMillis(): Long = getIfNotEmpty(RetryInitialWaitTimeInMillis, 100).toString.toLong

  def retryMultiplier(): Double = getIfNotEmpty(RetryMultiplier, 2.0).toString.toDouble

  def retryMaxAttempts(): Int = getIfNotEmpty(RetryMaxAttempts, 3).toString.toInt
}

object AerospikeConfig {
  val SeedHost = "aerospike.seedhost"
  val Port = "aerospike.port"
  val BatchMax = "aerospike.batchMax"
  /** Batches started per second; zero or less sets no limit. */
  val TransactionRate = "aerospike.transactionRate"
  val RetryErrorCodes = "aerospike.retry.errorCodes"
  val RetryInitialWaitTimeInMillis = "aerospike.retry.initialWaitTimeInMillis"
  val RetryMultiplier = "aerospike.retry.multiplier"
  /** Attempts in all, the first included; zero or less turns retrying off. */
  val RetryMaxAttempts = "aerospike.retry.maxAttempts"
}
