// Stand-in for the Aerospike Java client's policies: only the members this library calls.
package com.aerospike.client.policy

class BatchPolicy

class WritePolicy {
  var generation: Int = 0
  var expiration: Int = 0

  def this(other: WritePolicy) = {
    this()
    generation = other.generation
    expiration = other.expiration
  }
}
