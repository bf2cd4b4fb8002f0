/*
 * Checks that RSA key generation works and round-trips text: 2000 fresh key pairs each encrypt a
 * string of every printable ASCII character plus several accented letters to their own public key,
 * and the ciphertext must differ from the text and decrypt back to it.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RSATest {

   @Test
   void chiaviSempreGenerateETestoDecifrato() {
      String testo = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~àèéìòùÿ";
      // The whole loop is aborted and failed if it runs longer than 30 seconds.
      assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
         for (int i = 0; i < 2000; i++) {
            RSA chiavi = new RSA();
            String cifrato = chiavi.cifra(chiavi.n, chiavi.e, testo);
            assertNotEquals(testo, cifrato);
            assertEquals(testo, chiavi.decifra(cifrato));
         }
      });
   }
}
