package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RSATest {

   @Test
   void chiaviSempreGenerateETestoDecifrato() {
      String testo = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
         for (int i = 0; i < 300; i++) {
            RSA chiavi = new RSA();
            assertEquals(testo, chiavi.decifra(chiavi.cifra(chiavi.n, chiavi.e, testo)));
         }
      });
   }
}
