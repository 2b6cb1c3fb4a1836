/*
 * Builds an optional Resilience4j Retry for Aerospike calls from connector settings. The
 * constructor turns the retriable result codes, an exponential backoff with random jitter and an
 * attempt count into a RetryConfig, or into none when the count is zero or negative. maybeRetry
 * then makes a named Retry from that config and logs its events at debug level.
 */
package com.aerospike.spark.sql.resilience

import java.util.function.Predicate

import com.aerospike.spark.sql.AerospikeConfig
import org.apache.spark.internal.Logging
import io.github.resilience4j.core.IntervalFunction
import io.github.resilience4j.retry.{Retry, RetryConfig}
import com.aerospike.client.AerospikeException

class ExponentialRetryBuilder(config: AerospikeConfig,
                              name: Option[String] = Some("retry")) extends Logging {
  /**
   * Comma-separated result codes, each trimmed and parsed as an Int, so " 4, 8 ,13" gives Set(4,
   * 8, 13); a non-numeric entry makes construction throw.
   */
  private val errorCodes: Set[Int] = config.retryErrorCodes().trim.split(",").map(_.trim.toInt).toSet

  /**
   * The wait before retry n is the initial wait times multiplier^(n-1), varied by up to 30% either
   * way; 100 ms with 2.0 gives about 100, 200, then 400 ms.
   */
  private val intervalFn: IntervalFunction = IntervalFunction.ofExponentialRandomBackoff(
    config.retryInitialWaitTimeInMillis(), config.retryMultiplier(), 0.3)

  private val retryCount: Int = config.retryMaxAttempts()

  /**
   * Only AerospikeExceptions with a listed result code are retried. isRetriable is read when the
   * predicate runs, after construction, so declaring it further down is harmless.
   */
  private val quotaPredicate: Predicate[Throwable] = (throwable: Throwable) =>
    throwable match {
      case ex: AerospikeException => isRetriable(ex)
      case _ => false
    }

  private val retryConfig: Option[RetryConfig] =
    if (retryCount <= 0) {
      None
    } else {
      Some(RetryConfig.custom[Any]
        .maxAttempts(retryCount)
        .intervalFunction(intervalFn)
        .retryOnException(quotaPredicate)
        .failAfterMaxAttempts(true)
        .writableStackTraceEnabled(true)
        .build)
    }

  private val isRetriable: AerospikeException => Boolean = (exception: AerospikeException) => {
    errorCodes.contains(exception.getResultCode)
  }

  /**
   * Each call builds a new Retry with its own log subscribers.
   */
  def maybeRetry: Option[Retry] = {
    if (retryConfig.isDefined) {
      val retry = Retry.of(name.getOrElse("retry"), retryConfig.get)
      subscribe(retry)
      Some(retry)
    }
    else
      None
  }

  private def subscribe(retry: Retry): Unit = {
    retry.getEventPublisher
      .onRetry((event: io.github.resilience4j.retry.event.RetryOnRetryEvent) => logDebug(s"onRetry: $event"))
      .onIgnoredError((event: io.github.resilience4j.retry.event.RetryOnIgnoredErrorEvent) => logDebug(s"onIgnoredError: $event"))
      .onSuccess((event: io.github.resilience4j.retry.event.RetryOnSuccessEvent) => logDebug(s"onSuccess: $event"))
      .onError((event: io.github.resilience4j.retry.event.RetryOnErrorEvent) => logDebug(s"onError: $event"))
  }
}
