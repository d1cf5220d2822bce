/*
 * Feeds CSV lines with a header, an empty line and blank fields through embedded Kafka to
 * OpenDataAnalyzer, then checks its printed table shows two rows per category and no header.
 */
package it.infn.pd.bigdata

import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import java.io.ByteArrayOutputStream
import org.junit.Assert._
import org.junit.Test

class OpenDataAnalyzerTest extends EmbeddedKafka {
  @Test def countsSamplesPerCategoryWithoutHeader(): Unit =
    withRunningKafkaOnFoundPort(EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0)) { implicit config =>
      Seq("Data,Tipologia,Valore,Stazione", "1,Pioggia,0.4,S1", "2,Vento,3,S1", "", "3,Pioggia,1.2,S2", "4,Vento,,")
        .foreach(publishStringMessageToKafka("stazioni_meteo", _))
      val out = new ByteArrayOutputStream
      // The thread is created inside withOut so it inherits the redirected output.
      Console.withOut(out) {
        val main = new Thread(() => OpenDataAnalyzer.main(Array(s"localhost:${config.kafkaPort}")))
        main.setDaemon(true)
        main.start()
      }
      // main assigns query on its own thread, so wait until it exists.
      while (OpenDataAnalyzer.query == null) Thread.sleep(100)
      OpenDataAnalyzer.query.processAllAvailable()
      // Spaces are removed so column padding can't affect the match.
      val table = out.toString.replace(" ", "")
      assertTrue(table, table.contains("|Pioggia|2|") && table.contains("|Vento|2|"))
      assertFalse(table, table.contains("Tipologia"))
    }
}
