package com.aerospike.spark.sql.resilience

import java.util.concurrent.{Executors, ScheduledExecutorService}

import com.aerospike.spark.sql.AerospikeConfig
import com.google.common.util.concurrent.RateLimiter
import io.github.resilience4j.retry.Retry

/** The retry, rate limiter and scheduler that one batch read runs with. */
class AerospikeResilience(config: AerospikeConfig, name: Option[String]) {
  val retry: Option[Retry] = new ExponentialRetryBuilder(config, name).maybeRetry

  /** One permit per batch. */
  val rateLimiter: Option[RateLimiter] = {
    val rate = config.getIfNotEmpty(AerospikeConfig.TransactionRate, 0).toString.toDouble
    if (rate > 0) Some(RateLimiter.create(rate)) else None
  }

  /** Runs the batch reads and the waits between retries. */
  val scheduler: ScheduledExecutorService =
    Executors.newScheduledThreadPool(Runtime.getRuntime.availableProcessors)

  def shutDownScheduler(): Unit = scheduler.shutdown()
}
