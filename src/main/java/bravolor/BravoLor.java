/*
 * Swing client window for a chat: the user enters host, port and username, connetti logs in
 * through a connessioneClient, and the server's notifications then reach the static methods
 * addUserOnline, removeUserOnline and visualizzaMessaggio. Every widget and shared list is a
 * static field, so other classes can call these methods without a reference to the frame, but the
 * widgets stay null until a BravoLor has been constructed. The methods that react to the server
 * hand their work to the Swing event thread with invokeLater, so network threads never touch
 * components directly. utentiConnessi feeds the user list, and vectorConversazioni holds at most
 * one GUImessaggi window per correspondent, which later messages reuse.
 */
package bravolor;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class BravoLor extends javax.swing.JFrame {

   public BravoLor() {
      initComponents();
      setTitle("BravoLor");
      // Starts in the disconnected state: only the connection fields and Connetti are enabled, and
      // the label reads " Non connesso".
      statoConnessione(false);
   }

   private void initComponents() {

      campoHost = new javax.swing.JTextField("localhost");
      campoPorta = new javax.swing.JTextField("5000");
      campoUsername = new javax.swing.JTextField();
      buttonConnetti = new javax.swing.JButton("Connetti");
      buttonDisconnetti = new javax.swing.JButton("Disconnetti");
      listaUtenti = new javax.swing.JList<String>();
      JLblStato = new JLabel();

      setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
      // The icon is loaded as a resource named busta.png, resolved relative to this class's
      // package.
      setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("busta.png")));

      buttonConnetti.addActionListener(evt -> connetti());
      // Acts on the current canaleServer; the button is enabled only after connetti has assigned
      // it.
      buttonDisconnetti.addActionListener(evt -> canaleServer.Disconnetti());
      listaUtenti.addMouseListener(new java.awt.event.MouseAdapter() {

         public void mouseClicked(java.awt.event.MouseEvent evt) {
            // Needs both a double click and a selected entry; the conversation window is reused if
            // open, created otherwise, then raised.
            if (evt.getClickCount() == 2 && listaUtenti.getSelectedValue() != null) {
               apriConversazione(listaUtenti.getSelectedValue()).toFront();
            }
         }
      });

      // Zero rows and two columns makes each label sit beside its field row by row, with the two
      // buttons sharing the last row.
      javax.swing.JPanel pannelloConnessione = new javax.swing.JPanel(new GridLayout(0, 2, 4, 4));
      pannelloConnessione.add(new JLabel(" Host"));
      pannelloConnessione.add(campoHost);
      pannelloConnessione.add(new JLabel(" Porta"));
      pannelloConnessione.add(campoPorta);
      pannelloConnessione.add(new JLabel(" Username"));
      pannelloConnessione.add(campoUsername);
      pannelloConnessione.add(buttonConnetti);
      pannelloConnessione.add(buttonDisconnetti);
      getContentPane().add(pannelloConnessione, BorderLayout.NORTH);
      getContentPane().add(new javax.swing.JScrollPane(listaUtenti), BorderLayout.CENTER);
      getContentPane().add(JLblStato, BorderLayout.SOUTH);
      setSize(320, 420);
   }

   private void connetti() {
      // A fresh channel is created for each attempt; if Connetti returns false nothing else
      // happens here, so the controls stay in the disconnected state.
      canaleServer = new connessioneClient();
      if (canaleServer.Connetti(campoHost.getText(), campoPorta.getText())) {
         if (canaleServer.autentica(campoUsername.getText())) {
            statoConnessione(true);
            // The UI is marked connected before the list is requested, so the reply's entries
            // arrive while the list is live.
            canaleServer.richiediListaUtenti();
         } else {
            // A rejected username closes the socket first, then reports the name that was refused.
            canaleServer.Disconnetti();
            showError("Il server ha rifiutato lo username " + campoUsername.getText());
         }
      }
   }

   /**
    * La finestra aperta con destinatario, o null
    */
   static GUImessaggi cercaConversazione(String destinatario) {
      // Linear scan with exact, case-sensitive equals; the first matching window wins.
      for (GUImessaggi finestra : vectorConversazioni) {
         if (finestra.destinatario.equals(destinatario)) {
            return finestra;
         }
      }
      return null;
   }

   static GUImessaggi apriConversazione(String destinatario) {
      GUImessaggi finestra = cercaConversazione(destinatario);
      if (finestra == null) {
         // New windows take the current username field as the local name, so they must be opened
         // while that field still holds the logged-in user.
         finestra = new GUImessaggi(campoUsername.getText(), destinatario);
         vectorConversazioni.add(finestra);
      }
      return finestra;
   }

   static void showError(String messaggio) {
      JOptionPane.showMessageDialog(null, messaggio, "Errore", JOptionPane.ERROR_MESSAGE);
   }

   static String getOra() {
      // Local time on a 24-hour clock, for example "09:05:03".
      return new SimpleDateFormat("HH:mm:ss").format(new Date());
   }

   static void aggiornaJList() {
      EventQueue.invokeLater(() -> {
         // The names are copied into a new Vector and setListData replaces the whole model, so the
         // list shows a snapshot, not a live view of utentiConnessi.
         Vector<String> nomi = new Vector<String>();
         for (int i = 0; i < utentiConnessi.size(); i++) {
            nomi.add(utentiConnessi.get(i).userName);
         }
         listaUtenti.setListData(nomi);
      });
   }

   /**
    * "L" + nome|n|e: un utente si e' connesso
    */
   static void addUserOnline(String utente) {
      EventQueue.invokeLater(() -> {
         // The entry is passed with a "||" terminator, the same shape each entry has inside a "U"
         // list reply.
         canaleServer.readerThread.ListaUtenti(utente + "||");
         aggiornaJList();
         // The name lies between the prefix letter and the first bar: "Lbruno1|123|65537" gives
         // "bruno1".
         GUImessaggi finestra = cercaConversazione(utente.substring(1, utente.indexOf("|")));
         if (finestra != null) {
            finestra.statoFinestra(true);
         }
      });
   }

   /**
    * "D" + nome: un utente si e' disconnesso
    */
   static void removeUserOnline(String utente) {
      EventQueue.invokeLater(() -> {
         // "Dbruno1" gives "bruno1"; every entry with that name is removed.
         utentiConnessi.removeIf(u -> u.userName.equals(utente.substring(1)));
         aggiornaJList();
         GUImessaggi finestra = cercaConversazione(utente.substring(1));
         if (finestra != null) {
            finestra.statoFinestra(false);
         }
      });
   }

   /**
    * "M" + mittente + "|" + "S" (cifrato) o "N" (in chiaro) + testo
    */
   static void visualizzaMessaggio(String messaggio) {
      EventQueue.invokeLater(() -> {
         // For "Mbruno1|NCiao" the bar is at index 7, the flag at 8 and the text starts at 9,
         // giving "Ciao".
         int separatore = messaggio.indexOf("|");
         String testo = messaggio.substring(separatore + 2);
         if (messaggio.charAt(separatore + 1) == 'S') {
            // Only an 'S' flag is decrypted, using this process's own key pair; any other flag is
            // shown as received.
            testo = cifratore.decifra(testo);
         }
         // A message from a new sender opens a window for that sender.
         apriConversazione(messaggio.substring(1, separatore)).riceviMessaggio(testo);
      });
   }

   static void statoConnessione(boolean connesso) {
      EventQueue.invokeLater(() -> {
         campoHost.setEnabled(!connesso);
         campoPorta.setEnabled(!connesso);
         campoUsername.setEnabled(!connesso);
         buttonConnetti.setEnabled(!connesso);
         buttonDisconnetti.setEnabled(connesso);
         if (connesso) {
            JLblStato.setText(" Connesso - " + canaleServer.macAddress());
         } else {
            JLblStato.setText(" Non connesso");
            // Disconnecting clears the known users and disables every conversation window, while
            // leaving the windows open.
            utentiConnessi.clear();
            aggiornaJList();
            for (GUImessaggi finestra : vectorConversazioni) {
               finestra.statoFinestra(false);
            }
         }
      });
   }

   public static void main(String[] args) {
      EventQueue.invokeLater(() -> new BravoLor().setVisible(true));
   }

   /*--Dichiarazioni delle variabili--*/
   static RSA cifratore = new RSA();
   static connessioneClient canaleServer;
   static Vector<GUImessaggi> vectorConversazioni = new Vector<GUImessaggi>();
   static Vector<userObject> utentiConnessi = new Vector<userObject>();
   static javax.swing.JTextField campoHost;
   static javax.swing.JTextField campoPorta;
   static javax.swing.JTextField campoUsername;
   static javax.swing.JButton buttonConnetti;
   static javax.swing.JButton buttonDisconnetti;
   static javax.swing.JList<String> listaUtenti;
   static JLabel JLblStato;

}
