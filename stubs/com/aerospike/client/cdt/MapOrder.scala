// Stand-in for the Aerospike Java client's map order: only the value this library calls.
package com.aerospike.client.cdt

final class MapOrder private ()

object MapOrder {
  val KEY_ORDERED: MapOrder = new MapOrder()
}
