/*
 * Checks the retry that ExponentialRetryBuilder makes from the retry settings: only listed result
 * codes are retried, up to the attempt count, and zero or negative attempts give no retry. Each
 * case runs an asynchronous job through the retry on one scheduled thread and counts its calls.
 */
package com.aerospike.spark.sql.resilience

import java.util.concurrent.{CompletableFuture, CompletionStage, Executors}
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

import com.aerospike.client.AerospikeException
import com.aerospike.spark.sql.AerospikeConfig
import com.aerospike.spark.sql.AerospikeConfig._
import io.github.resilience4j.retry.Retry
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success, Try}

class ExponentialRetryBuilderTest {
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  /**
   * The code list carries spaces, yet 14 is retried below; the 1 ms initial wait keeps the tests
   * quick.
   */
  private def retry(attempts: Int) = new ExponentialRetryBuilder(new AerospikeConfig(Map(
    RetryErrorCodes -> " 14, 18", RetryMaxAttempts -> attempts, RetryInitialWaitTimeInMillis -> 1))).maybeRetry

  /** Runs an asynchronous job through the retry as a batch read does; its first calls throw the failures. */
  private def run(retry: Retry, failures: Throwable*): (Try[String], Int) = {
    val calls = new AtomicInteger
    val job: Supplier[CompletionStage[String]] = () => CompletableFuture.supplyAsync(() => {
      val call = calls.getAndIncrement()
      // With two failures, calls 0 and 1 throw and call 2 returns "done".
      if (call < failures.size) throw failures(call) else "done"
    }, scheduler)
    (Try(retry.executeCompletionStage(scheduler, job).toCompletableFuture.get()), calls.get)
  }

  @Test def retriesListedResultCodesUpToTheAttempts(): Unit = {
    val threeAttempts = retry(3).get
    assertEquals((Success("done"), 3), run(threeAttempts, new AerospikeException(14), new AerospikeException(18)))
    val busy = new AerospikeException(14)
    // Four failures but only three calls; get wraps the last failure, so its cause is compared.
    assertEquals((busy, 3), run(threeAttempts, busy, busy, busy, busy) match { case (Failure(e), n) => (e.getCause, n) })
  }

  @Test def otherCodesAndExceptionsAreNotRetried(): Unit =
    for (error <- Seq(new AerospikeException(2), new IllegalStateException))
      // Neither a code outside the list nor a non-Aerospike exception gets a second call.
      assertEquals(1, run(retry(3).get, error)._2)

  @Test def zeroOrNegativeAttemptsGiveNoRetry(): Unit =
    assertEquals((None, None), (retry(0), retry(-1)))
}
