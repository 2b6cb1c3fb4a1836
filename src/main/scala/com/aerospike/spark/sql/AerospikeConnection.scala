package com.aerospike.spark.sql

import java.util.concurrent.ConcurrentHashMap

import com.aerospike.client.AerospikeClient

/** One client per host and port, made on first use and then shared. */
object AerospikeConnection {
  private val clients = new ConcurrentHashMap[(String, Int), AerospikeClient]()

  def getClient(config: AerospikeConfig): AerospikeClient = {
    val host = config.getIfNotEmpty(AerospikeConfig.SeedHost, "localhost").toString
    val port = config.getIfNotEmpty(AerospikeConfig.Port, 3000).toString.toInt
    clients.computeIfAbsent((host, port), _ => new AerospikeClient(host, port))
  }
}
