/*
 * End-to-end tests that start a chat server as a separate Java process on a free port, open the
 * single BravoLor window once for the whole class, and drive it as user anna while a Peer socket
 * plays user bruno. The window and its lists are static, so every test shares them; chiudi returns
 * the window to the disconnected state and closes conversation windows after each test. GUI
 * changes go through EventQueue, and outcomes are awaited with aspetta or chiudiDialogo, which
 * poll for about ten seconds instead of sleeping a fixed time.
 */
package bravolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BravoLorTest {

   static Process server;
   static int porta;
   /**
    * JUnit builds a new instance for each test, so each instance increments prova and gets fresh
    * names such as anna1/bruno1, then anna2/bruno2, so a name the server still holds from an
    * earlier test causes no rejection.
    */
   static int prova = 0;
   String anna = "anna" + ++prova;
   String bruno = "bruno" + prova;
   Peer peer;

   @BeforeAll
   static void avvia() throws Exception {
      // Port 0 makes the system choose a free port, which is released at once so the server
      // process can bind it.
      ServerSocket libera = new ServerSocket(0);
      porta = libera.getLocalPort();
      libera.close();
      server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServerChat.java", "" + porta)
            .redirectErrorStream(true).start();
      // Blocks until the server prints its first line, which it does only after binding, so no
      // client connects too early.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      BravoLor.main(new String[0]);
      // main builds the frame asynchronously, so the test waits until the Connetti button is on
      // screen.
      aspetta(() -> BravoLor.buttonConnetti != null && BravoLor.buttonConnetti.isShowing());
   }

   @AfterEach
   void chiudi() throws Exception {
      if (BravoLor.buttonDisconnetti.isEnabled()) {
         // Clicked on the event thread and awaited, so the disconnect has started before polling
         // for the reset state.
         EventQueue.invokeAndWait(BravoLor.buttonDisconnetti::doClick);
      }
      aspetta(() -> BravoLor.buttonConnetti.isEnabled());
      // Iterates over a copy, so the loop is unaffected if closing a window changes
      // vectorConversazioni.
      EventQueue.invokeAndWait(() -> new Vector<GUImessaggi>(BravoLor.vectorConversazioni).forEach(GUImessaggi::chiudiFinestra));
      if (peer != null) {
         // Closing the socket ends bruno's session, and the server then drops that name.
         peer.socket.close();
      }
   }

   @AfterAll
   static void ferma() {
      server.destroy();
   }

   /**
    * L'altro utente: un socket che parla il protocollo del server con una sua chiave RSA
    */
   static class Peer {
      /**
       * Field initializers run before the constructor body, so the key pair, socket and output
       * stream exist when the login is written.
       */
      RSA chiavi = new RSA();
      Socket socket = new Socket("localhost", porta);
      ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
      ObjectInputStream is;

      Peer(String nome) throws Exception {
         // A ten-second read timeout makes a missing reply fail the test instead of hanging it.
         socket.setSoTimeout(10000);
         os.writeObject(nome + "|" + chiavi.n + "|" + chiavi.e);
         is = new ObjectInputStream(socket.getInputStream());
         // The server answers "Y" when the name is free and "N" when it is taken.
         assertEquals("Y", is.readObject());
      }

      String ricevi(String tipo) throws Exception {
         String ricevuto;
         // Other traffic such as "U" lists or "L" notices is skipped until a message with the
         // wanted prefix arrives.
         do {
            ricevuto = (String) is.readObject();
         } while (!ricevuto.startsWith(tipo));
         return ricevuto;
      }
   }

   void accedi() throws Exception {
      // bruno logs in first, so the server already lists him when anna's client asks for the
      // users.
      peer = new Peer(bruno);
      connetti("localhost", porta, anna);
      aspetta(() -> inLista(bruno));
   }

   boolean inLista(String nome) {
      for (int i = 0; i < BravoLor.listaUtenti.getModel().getSize(); i++) {
         if (BravoLor.listaUtenti.getModel().getElementAt(i).equals(nome)) {
            return true;
         }
      }
      return false;
   }

   GUImessaggi doppioClic(String nome) throws Exception {
      EventQueue.invokeAndWait(() -> BravoLor.listaUtenti.setSelectedValue(nome, false));
      // The synthetic event carries a click count of 2, which is what the list's listener checks.
      clic(BravoLor.listaUtenti, 2);
      aspetta(() -> BravoLor.cercaConversazione(nome) != null);
      return BravoLor.cercaConversazione(nome);
   }

   static void clic(Component componente, int volte) {
      EventQueue.invokeLater(() -> componente.dispatchEvent(
            new MouseEvent(componente, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, volte, false)));
   }

   /**
    * Depth-first, pre-order search; it returns the first component of the requested type, or null.
    */
   static <T> T trova(Container contenitore, Class<T> tipo) {
      for (Component componente : contenitore.getComponents()) {
         if (tipo.isInstance(componente)) {
            return tipo.cast(componente);
         }
         T trovato = trova((Container) componente, tipo);
         if (trovato != null) {
            return trovato;
         }
      }
      return null;
   }

   void scrivi(GUImessaggi finestra, String testo) throws Exception {
      // The text is set and awaited before the clicks are queued; the two clicks then run in order
      // on the event thread.
      EventQueue.invokeAndWait(() -> trova(finestra.getContentPane(), JTextField.class).setText(testo));
      clic(trova(finestra.getContentPane(), JTextField.class), 1);
      clic(finestra.buttonSendMessage, 1);
   }

   @Test
   void utenteEsceERientra() throws Exception {
      accedi();
      GUImessaggi finestra = doppioClic(bruno);
      peer.socket.close();
      // The server's "D" notice must both remove bruno from the list and disable the open window's
      // send button.
      aspetta(() -> !inLista(bruno) && !finestra.buttonSendMessage.isEnabled());
      peer = new Peer(bruno);
      // The same name is accepted again once the server has dropped the old session, and the "L"
      // notice re-enables the window.
      aspetta(() -> inLista(bruno) && finestra.buttonSendMessage.isEnabled());
   }

   @Test
   void messaggiRicevutiInChiaroECifrati() throws Exception {
      accedi();
      // The server rewrites this as "M" + bruno + "|NCiao " + anna, so anna's client opens a
      // window for bruno.
      peer.os.writeObject("M" + anna + "|NCiao " + anna);
      aspetta(() -> BravoLor.cercaConversazione(bruno) != null);
      JTextArea cronologia = trova(BravoLor.cercaConversazione(bruno).getContentPane(), JTextArea.class);
      aspetta(() -> cronologia.getText().contains("Ciao " + anna));
      // Encrypted with the client's public key, so only BravoLor.cifratore can decrypt it.
      peer.os.writeObject("M" + anna + "|S" + peer.chiavi.cifra(BravoLor.cifratore.n, BravoLor.cifratore.e, "Segreto!"));
      aspetta(() -> cronologia.getText().contains("Segreto!"));
   }

   @Test
   void messaggiInviatiInChiaroECifrati() throws Exception {
      accedi();
      GUImessaggi finestra = doppioClic(bruno);
      scrivi(finestra, "Ciao " + bruno);
      // The client sent "M" + bruno + "|N..." and the server swapped the recipient for the sender,
      // anna.
      assertEquals("M" + anna + "|NCiao " + bruno, peer.ricevi("M"));
      // Ticking the check box switches the next message to the encrypted "S" form.
      EventQueue.invokeAndWait(() -> trova(finestra.getContentPane(), JCheckBox.class).setSelected(true));
      scrivi(finestra, "Segreto!");
      String cifrato = peer.ricevi("M");
      assertTrue(cifrato.startsWith("M" + anna + "|S"));
      // The ciphertext starts two characters after the first bar, past the "S" flag.
      assertEquals("Segreto!", peer.chiavi.decifra(cifrato.substring(cifrato.indexOf("|") + 2)));
   }

   @Test
   void messaggioVuotoRifiutato() throws Exception {
      accedi();
      // Text made only of spaces counts as empty and must produce the error dialog.
      scrivi(doppioClic(bruno), "   ");
      assertEquals("Non puoi inviare un messaggio vuoto", chiudiDialogo());
   }

   @Test
   void secondoAccessoConLoStessoNomeRifiutato() throws Exception {
      peer = new Peer(bruno);
      // anna's client tries the name bruno already holds, so the server replies "N".
      connetti("localhost", porta, bruno);
      assertEquals("Il server ha rifiutato lo username " + bruno, chiudiDialogo());
      aspetta(() -> BravoLor.buttonConnetti.isEnabled() && BravoLor.JLblStato.getText().equals(" Non connesso"));
   }

   @Test
   void disconnetti() throws Exception {
      accedi();
      EventQueue.invokeAndWait(BravoLor.buttonDisconnetti::doClick);
      aspetta(() -> BravoLor.buttonConnetti.isEnabled() && BravoLor.listaUtenti.getModel().getSize() == 0
            && BravoLor.JLblStato.getText().equals(" Non connesso"));
      assertEquals("D" + anna, peer.ricevi("D"));
   }

   @Test
   void finestraPrincipaleAperta() throws Exception {
      aspetta(() -> BravoLor.JLblStato.getText().equals(" Non connesso"));
      assertTrue(BravoLor.buttonConnetti.isEnabled());
      assertTrue(!BravoLor.buttonDisconnetti.isEnabled());
   }

   @Test
   void connessioneFallitaDettaAllUtente() throws Exception {
      // Names under .invalid never resolve, so this checks the unresolvable-host message.
      connetti("host.invalid", 5000, "anna");
      assertEquals("Non riesco a risolvere l'indirizzo dell'host specificato", chiudiDialogo());
      // The port was free and is closed again, so the connection is refused.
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
      // invokeLater, because connetti may open a modal dialog that blocks the event thread;
      // invokeAndWait would then hang until the dialog closed.
      EventQueue.invokeLater(BravoLor.buttonConnetti::doClick);
   }

   /**
    * Chiude il dialogo di errore aperto e ne restituisce il messaggio
    */
   static String chiudiDialogo() throws Exception {
      // Up to 100 tries 100 ms apart, about ten seconds, before returning null.
      for (int i = 0; i < 100; i++) {
         for (Window finestra : Window.getWindows()) {
            if (finestra instanceof JDialog && finestra.isShowing()) {
               // A JOptionPane dialog holds the option pane as its content pane's first component,
               // which carries the message.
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
      // The condition is checked once more, so the test fails if it never became true within about
      // ten seconds.
      assertTrue(condizione.getAsBoolean());
   }
}
