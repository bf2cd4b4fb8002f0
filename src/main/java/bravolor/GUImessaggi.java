/*
 * Chat window for one conversation with a single contact: typed text is echoed into the read-only
 * history and passed to BravoLor.canaleServer, optionally flagged for encryption, while incoming
 * text arrives through riceviMessaggio. Sending starts from a mouse click on Invia or from Enter
 * in the text field, and both paths check the connesso flag, which statoFinestra switches as the
 * contact leaves or returns. Closing goes through chiudiFinestra, which removes the window from
 * BravoLor.vectorConversazioni before disposing it.
 */
package bravolor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;

public class GUImessaggi extends javax.swing.JFrame {

   /**
    * Stores both names before initComponents, then titles the window with the contact's name and
    * shows it at once, so constructing the object is enough to open the chat.
    */
   public GUImessaggi(String username, String destinatario) {
      this.destinatario = destinatario;
      this.username = username;
      initComponents();
      setTitle(destinatario);
      this.setVisible(true);
   }

   // <editor-fold defaultstate="collapsed" desc="Generated Code">    
   private void initComponents() {

      text2send = new javax.swing.JTextField();
      buttonSendMessage = new javax.swing.JButton();
      jScrollPane2 = new javax.swing.JScrollPane();
      cronologiaMessaggi = new javax.swing.JTextArea();
      criptaOption = new javax.swing.JCheckBox();
      jSeparator1 = new javax.swing.JSeparator();
      JLblNotifiche = new javax.swing.JLabel();

      // With DO_NOTHING_ON_CLOSE the frame stays open until the windowClosing handler calls
      // chiudiFinestra, so closing from the title bar also removes it from
      // BravoLor.vectorConversazioni.
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("busta.png")));

      addWindowListener(new java.awt.event.WindowAdapter() {

         public void windowClosing(java.awt.event.WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      text2send.setHorizontalAlignment(javax.swing.JTextField.LEFT);
      // This placeholder is cleared only by text2sendMouseClicked, so until the field is clicked
      // it counts as non-empty text for inviaMessaggio.
      text2send.setText("Inserisci un messaggio...");
      text2send.setAutoscrolls(false);
      text2send.addMouseListener(new java.awt.event.MouseAdapter() {

         public void mouseClicked(java.awt.event.MouseEvent evt) {
            text2sendMouseClicked(evt);
         }
      });
      text2send.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent evt) {
            text2sendKeyPressed(evt);
         }
      });

      buttonSendMessage.setText("Invia");
      buttonSendMessage.addMouseListener(new java.awt.event.MouseAdapter() {

         public void mouseClicked(java.awt.event.MouseEvent evt) {
            buttonSendMessageMouseClicked(evt);
         }
      });
      
      buttonSendMessage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				 buttonSendMessageActionPerformed(evt);
			}
      });

      cronologiaMessaggi.setColumns(20);
      cronologiaMessaggi.setEditable(false);
      cronologiaMessaggi.setRows(5);
      jScrollPane2.setViewportView(cronologiaMessaggi);

      criptaOption.setText("Cripta messaggi destinati a questo contatto");
      criptaOption.addActionListener(new java.awt.event.ActionListener() {

         public void actionPerformed(java.awt.event.ActionEvent evt) {
            criptaOptionActionPerformed(evt);
         }
      });
      
      JLblNotifiche.setBackground(new java.awt.Color(255, 255, 255));

      javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      // Every row except the checkbox and button pair takes the full width, preferring 330 and
      // stretching without limit; the gap between checkbox and button absorbs extra width.
      layout.setHorizontalGroup(
              layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jScrollPane2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE).addComponent(jSeparator1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE).addComponent(text2send, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(criptaOption).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 38, Short.MAX_VALUE).addComponent(buttonSendMessage)).addComponent(JLblNotifiche, javax.swing.GroupLayout.DEFAULT_SIZE, 330, Short.MAX_VALUE)).addContainerGap()));
      // Vertically the history is fixed at 180 pixels and the input field at 41, while the last
      // container gap can grow, so a taller window adds empty space at the bottom instead of
      // taller components.
      layout.setVerticalGroup(
              layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 180, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(JLblNotifiche).addGap(4, 4, 4).addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, 5, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(text2send, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(6, 6, 6).addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING).addComponent(criptaOption).addComponent(buttonSendMessage)).addContainerGap(25, Short.MAX_VALUE)));

      pack();

   }
   // </editor-fold>

   private void buttonSendMessageMouseClicked(java.awt.event.MouseEvent evt) {
      // connesso is false after statoFinestra(false), so a click sends nothing to a contact who
      // has left.
      if (connesso) {
         inviaMessaggio();
      }
   }

   private void formWindowClosing(java.awt.event.WindowEvent evt) {
      chiudiFinestra();
   }

   private void text2sendKeyPressed(KeyEvent evt) {
      if (connesso) {
         if (KeyEvent.VK_ENTER == evt.getKeyCode()) {        	
        	 if(connesso){
        		 inviaMessaggio();
        	 }            
         }
      }
   }
   
   private void criptaOptionActionPerformed(java.awt.event.ActionEvent evt) {

   }

   private void text2sendMouseClicked(java.awt.event.MouseEvent evt) {
      // Compares against the exact placeholder, so clicking on text the user has typed leaves it
      // untouched.
      if (text2send.getText().equals("Inserisci un messaggio...")) {
         text2send.setText("");
      }
   }

   private void buttonSendMessageActionPerformed(java.awt.event.ActionEvent evt) {
   }

   private void inviaMessaggio() {
      // Whitespace-only input is rejected via trim, but the untrimmed text is what gets shown and
      // sent.
      if (text2send.getText().trim().equals("")) {
         BravoLor.showError("Non puoi inviare un messaggio vuoto");
      } else {         
         String msg = text2send.getText();
         // The local copy is appended before the send call, so it shows in the history whatever
         // the send then does.
         cronologiaMessaggi.append(" Hai scritto : \n");
         cronologiaMessaggi.append("  - " + msg + "\n\n");
         scorriTesto();
         // The destination is this window's contact; the checkbox is read at each send, so
         // toggling it affects only later messages.
         BravoLor.canaleServer.inviaMessaggio(this.destinatario, msg, criptaOption.isSelected());
         text2send.setText("");
      }

   }

   public void chiudiFinestra() {
      // Removing first keeps the vector from holding a disposed frame; removeElement does nothing
      // if the window is absent.
      BravoLor.vectorConversazioni.removeElement(this);
      this.dispose();
   }

   /**
    * Appends the contact's text in the same two-line layout as own messages, stamps the notice
    * label with BravoLor.getOra() and scrolls to the end.
    */
   public void riceviMessaggio(String msg) {

	   cronologiaMessaggi.append(" " + this.destinatario + " scrive : " + "\n");
	   cronologiaMessaggi.append("  - " + msg + "\n\n");
	   JLblNotifiche.setText(" Ultimo messaggio ricevuto - " + BravoLor.getOra());
	   scorriTesto();

	}
	
   /**
    * true re-enables Invia and sending; false also writes a disconnect notice. connesso is set
    * last, and the send paths check this flag, not the button state.
    */
   public void statoFinestra(boolean stato) {
	   buttonSendMessage.setEnabled(stato);
	   if (!stato) {
		   JLblNotifiche.setText(" Attenzione!  - " + this.destinatario + " si è disconnesso!! - " + BravoLor.getOra());
		   scorriTesto();
	   }
	   this.connesso = stato;
   }

   /**
    * Porta il cursore in fondo alla cronologia
    */
   public void scorriTesto(){
	   // Placing the caret at the text length makes the enclosing scroll pane show the last line,
	   // which is why each append is followed by this call.
	   cronologiaMessaggi.setCaretPosition(cronologiaMessaggi.getText().length());
   }
   
   /*--Dichiarazioni delle variabili--*/
   public boolean connesso = true;
   public String username;
   public String destinatario;
   public JLabel JLblNotifiche;
   public javax.swing.JButton buttonSendMessage;
   private javax.swing.JCheckBox criptaOption;
   private javax.swing.JTextArea cronologiaMessaggi;
   private javax.swing.JScrollPane jScrollPane2;
   private javax.swing.JSeparator jSeparator1;
   private javax.swing.JTextField text2send;

}
