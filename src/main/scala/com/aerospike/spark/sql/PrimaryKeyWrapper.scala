package com.aerospike.spark.sql

import com.aerospike.client.{Key, Record}

/** A key with the record read for it. */
case class PrimaryKeyWrapper(key: Key, record: Record)
