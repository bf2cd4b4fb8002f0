/*
 * Stand-in for the chat server that the BravoLor client logs in to: the real server is not
 * part of this project. Written from the protocol that the client's code shows: Strings
 * written with ObjectOutputStream, one TCP socket per client.
 *   client -> server: "name|n|e" (login), "U" (who is online), "M" + recipient + "|" + rest
 *   server -> client: "Y" or "N" (login), "U" + "name|n|e||"..., "L" + "name|n|e" (a user
 *   came), "D" + name (a user left), "M" + sender + "|" + rest
 * Start: java stubs/ServerChat.java PORT
 */
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerChat {

   static final Map<String, Cliente> utenti = new LinkedHashMap<String, Cliente>();

   static class Cliente {
      String nome;
      String chiave;
      ObjectOutputStream os;

      synchronized void invia(String messaggio) {
         try {
            os.writeObject(messaggio);
         } catch (IOException e) {
            // il client se ne e' andato: lo toglie il suo thread
         }
      }
   }

   public static void main(String[] args) throws IOException {
      ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
      System.out.println("ServerChat in ascolto sulla porta " + server.getLocalPort());
      while (true) {
         Socket socket = server.accept();
         new Thread(() -> servi(socket)).start();
      }
   }

   static void servi(Socket socket) {
      Cliente cliente = new Cliente();
      try (socket) {
         cliente.os = new ObjectOutputStream(socket.getOutputStream());
         ObjectInputStream is = new ObjectInputStream(socket.getInputStream());
         is.setObjectInputFilter(ObjectInputFilter.Config.createFilter("!*"));
         cliente.chiave = (String) is.readObject();
         cliente.nome = cliente.chiave.substring(0, cliente.chiave.indexOf("|"));
         synchronized (utenti) {
            if (utenti.containsKey(cliente.nome)) {
               cliente.invia("N");
               return;
            }
            cliente.invia("Y");
            for (Cliente altro : utenti.values()) {
               altro.invia("L" + cliente.chiave);
            }
            utenti.put(cliente.nome, cliente);
         }
         while (true) {
            String messaggio = (String) is.readObject();
            if (messaggio.equals("U")) {
               String lista = "U";
               synchronized (utenti) {
                  for (Cliente altro : utenti.values()) {
                     if (altro != cliente) {
                        lista += altro.chiave + "||";
                     }
                  }
               }
               cliente.invia(lista);
            } else if (messaggio.startsWith("M")) {
               int separatore = messaggio.indexOf("|");
               Cliente destinatario;
               synchronized (utenti) {
                  destinatario = utenti.get(messaggio.substring(1, separatore));
               }
               if (destinatario != null) {
                  destinatario.invia("M" + cliente.nome + messaggio.substring(separatore));
               }
            }
         }
      } catch (Exception e) {
         // connessione chiusa
      } finally {
         synchronized (utenti) {
            if (cliente.nome != null && utenti.remove(cliente.nome, cliente)) {
               for (Cliente altro : utenti.values()) {
                  altro.invia("D" + cliente.nome);
               }
            }
         }
      }
   }
}
