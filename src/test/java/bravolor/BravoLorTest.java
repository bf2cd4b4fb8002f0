package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BravoLorTest {

   @BeforeAll
   static void avvia() throws Exception {
      BravoLor.main(new String[0]);
      aspetta(() -> BravoLor.buttonConnetti != null && BravoLor.buttonConnetti.isShowing());
   }

   @Test
   void finestraPrincipaleAperta() throws Exception {
      aspetta(() -> BravoLor.JLblStato.getText().equals(" Non connesso"));
      assertTrue(BravoLor.buttonConnetti.isEnabled());
      assertTrue(!BravoLor.buttonDisconnetti.isEnabled());
   }

   @Test
   void connessioneFallitaDettaAllUtente() throws Exception {
      connetti("host.invalid", 5000, "anna");
      assertEquals("Non riesco a risolvere l'indirizzo dell'host specificato", chiudiDialogo());
      ServerSocket libera = new ServerSocket(0);
      libera.close();
      connetti("localhost", libera.getLocalPort(), "anna");
      assertEquals("Impossibile connettersi al server localhost sulla porta " + libera.getLocalPort(), chiudiDialogo());
      aspetta(() -> BravoLor.buttonConnetti.isEnabled() && BravoLor.campoHost.isEnabled());
   }

   static void connetti(String host, int porta, String nome) throws Exception {
      EventQueue.invokeAndWait(() -> {
         BravoLor.campoHost.setText(host);
         BravoLor.campoPorta.setText("" + porta);
         BravoLor.campoUsername.setText(nome);
      });
      EventQueue.invokeLater(BravoLor.buttonConnetti::doClick);
   }

   /**
    * Chiude il dialogo di errore aperto e ne restituisce il messaggio
    */
   static String chiudiDialogo() throws Exception {
      for (int i = 0; i < 100; i++) {
         for (Window finestra : Window.getWindows()) {
            if (finestra instanceof JDialog && finestra.isShowing()) {
               JOptionPane dialogo = (JOptionPane) ((JDialog) finestra).getContentPane().getComponent(0);
               finestra.dispose();
               return (String) dialogo.getMessage();
            }
         }
         Thread.sleep(100);
      }
      return null;
   }

   static void aspetta(BooleanSupplier condizione) throws Exception {
      for (int i = 0; i < 100 && !condizione.getAsBoolean(); i++) {
         Thread.sleep(100);
      }
      assertTrue(condizione.getAsBoolean());
   }
}
