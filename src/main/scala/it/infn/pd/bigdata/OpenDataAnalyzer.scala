package it.infn.pd.bigdata

import org.apache.spark.sql.streaming.OutputMode
import org.apache.spark.sql.SparkSession
  
object OpenDataAnalyzer extends App {
    val sparkSess = SparkSession.builder
        .appName("Opendata Analyzer")
        .getOrCreate()
    import sparkSess.implicits._
    case class Sample(category: String, stationID: String)
    // Takes the second CSV field as category and the fourth as station id
    def extract(line: String) = {
        val fields = line.split(",", -1)
        // Lines with fewer than four fields are skipped before this; empty trailing fields count.
        Sample(fields(1), fields(3))
    }
    val hostDef = if (args.nonEmpty) args(0) else "10.64.48.9:9092,10.64.48.6:9092"
    val inTopic = "stazioni_meteo"
    /**
     * Each run rereads the topic from its start.
     */
    val df = sparkSess
        .readStream
        .format("kafka")
        .option("kafka.bootstrap.servers", hostDef)
        .option("subscribe", inTopic)
        .option("startingOffsets", "earliest")
        .load()
    val rawSamples = df.selectExpr("CAST(value AS STRING)").as[String]
    // Header lines carry "Tipologia" as category and are skipped
    val samples = rawSamples.filter(x => x.split(",", -1).length > 3).map(x => extract(x))
        .filter(x => x.category != "Tipologia")
        .groupByKey(x => x.category).count()
    /**
     * Complete mode reprints every category count on each trigger; Append is rejected for an
     * aggregation without a watermark.
     */
    val query = samples.writeStream
        .outputMode(OutputMode.Complete)
        .format("console")
        .start()
    query.awaitTermination()
}
