/*
 * Reads Aerospike records for an array of keys in batches on the resilience scheduler, optionally
 * paced by a rate limiter and wrapped in retries. batchGetKeys splits the keys into groups and
 * starts one asynchronous batchGet per group. It then blocks for all results and shuts the
 * scheduler down. batchGet does one batch read and keeps only the keys that have a record.
 */
package com.aerospike.spark.sql.sources.v2

import java.util.concurrent.{CompletionStage, CompletableFuture, Executor}
import java.util.function.Supplier

import com.aerospike.client.{AerospikeClient, Key}
import com.aerospike.client.policy.BatchPolicy
import com.aerospike.spark.sql.{AerospikeConfig, AerospikeConnection, PrimaryKeyWrapper}
import com.aerospike.spark.sql.resilience.AerospikeResilience
import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging

import scala.collection.mutable

object BatchGetUtility extends Logging {

  def batchGetKeys(allKeys: Array[Key],
                   bins: Array[String] = Array.empty[String],
                   config: AerospikeConfig,
                   batchpolicy: BatchPolicy = null): Seq[PrimaryKeyWrapper] = {

    // Names the resilience components and the log lines after the Spark partition running this
    // task.
    val partitionID = s"batchget-partition-${TaskContext.getPartitionId()}"
    val resilience = new AerospikeResilience(config, Some(partitionID))

    val client: AerospikeClient = AerospikeConnection.getClient(config)

    val submittedTasks: mutable.ArrayBuffer[CompletableFuture[Seq[PrimaryKeyWrapper]]]
      = mutable.ArrayBuffer[CompletableFuture[Seq[PrimaryKeyWrapper]]]()

    val batchMax: Int = config.getIfNotEmpty(AerospikeConfig.BatchMax, 5000).toString.toInt

    // Groups hold at most batchMax keys, 5000 by default: 12000 keys give groups of 5000, 5000 and
    // 2000, and each group becomes one task.
    val ks = allKeys.grouped(batchMax)

      (resilience.rateLimiter.isDefined, resilience.retry.isDefined) match {
        //Neither is configured
        case (false, false) => ks.foreach(block =>
          submittedTasks += batchGet(block, bins, client, batchpolicy)(resilience.scheduler))

        //Just rate limiter
        case (true, false) => ks.foreach(block => {
          // A rate-limiter permit is taken before each group is submitted, so the limiter paces
          // when reads start rather than when they finish.
          resilience.rateLimiter.get.acquire; submittedTasks += batchGet(
            block, bins, client, batchpolicy)(resilience.scheduler)
        })

        // Both are configured
        case (true, true) => ks.foreach(block => {
          resilience.rateLimiter.get.acquire
          // Wrapping batchGet in a Supplier lets the retry start a fresh batch read on each
          // attempt instead of reusing a failed future.
          val job: Supplier[CompletionStage[Seq[PrimaryKeyWrapper]]]
          = () => batchGet(block, bins = bins, client, batchpolicy)(resilience.scheduler)
          val retriableTask: CompletionStage[Seq[PrimaryKeyWrapper]]
          = resilience.retry.get.executeCompletionStage(resilience.scheduler, job)
          submittedTasks += retriableTask.toCompletableFuture
        })

        // Just retryer
        case (false, true) => ks.foreach(block => {
          val job: Supplier[CompletionStage[Seq[PrimaryKeyWrapper]]] = () =>
            batchGet(block, bins = bins, client = client, batchPolicy = batchpolicy)(resilience.scheduler)
          val task: CompletionStage[Seq[PrimaryKeyWrapper]] = resilience.retry.get.executeCompletionStage(
            resilience.scheduler, job)
          submittedTasks += task.toCompletableFuture
        })
      }

      logInfo(s"$partitionID waiting for all batchget read tasks to complete")
      // The combined future is not kept. The get calls below wait on each task in turn, and the
      // first failed task throws from get.
      CompletableFuture.allOf(submittedTasks.toArray:_*)
      // Results keep group order. The finally block shuts the scheduler down even when a task
      // fails.
      try submittedTasks.flatMap(_.get())
      finally resilience.shutDownScheduler()
  }

  private def batchGet(ks: Array[Key], bins: Seq[String], client: AerospikeClient, batchPolicy: BatchPolicy)
                      (implicit scheduledExecutorService: Executor)
  : CompletableFuture[Seq[PrimaryKeyWrapper]] = {

    // Null or empty bins reads all bins, otherwise only the named ones. The returned records line
    // up with ks by index, and a key with no record gets null, which the filter drops.
    CompletableFuture.supplyAsync(() =>
      if (bins != null && !bins.isEmpty) client.get(batchPolicy, ks, bins:_*) else client.get(batchPolicy, ks),
      scheduledExecutorService)
      .thenApply(records =>
      // zip the sequence of keys with the sequence of records
      ks.zip(records)
        // convert to sequence of PrimaryKeyWrappers
        .map { case (k: Key, v) => new PrimaryKeyWrapper(k, v) }
        // keep the ones that have a record
        .filter(k => k.record != null)
        // return the sequence ( implicit )
      )
  }
}
