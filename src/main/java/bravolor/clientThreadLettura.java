/*
 * Reader side of the client connection: autentica builds the object input stream, admitting only
 * String objects, and reads the server's reply, after which run loops on that same stream and
 * dispatches each String to BravoLor by its first letter. autentica must run before start, because
 * run reads from the stream it creates.
 */
package bravolor;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.Socket;

public class clientThreadLettura extends Thread {

	Socket sock = null;
	boolean continua = true;

	ObjectInputStream is = null;

	public clientThreadLettura(Socket sock) {
		this.sock = sock;
	}

	public boolean autentica() {
		boolean autenticato = false;
		try {
			is = new ObjectInputStream(sock.getInputStream());
			is.setObjectInputFilter(info -> {
				Class<?> c = info.serialClass();
				if (c == null) {
					return ObjectInputFilter.Status.UNDECIDED;
				}
				return c == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
			});
			String rispostaServer = (String) is.readObject();			
			if (rispostaServer.equals("Y")) {
				autenticato = true;
			} else {
				autenticato = false;
			}

		} catch (Exception e) {
			autenticato = false;
		}
		return autenticato;
	}

	public void run() {
		String inIngresso = null;
		while (continua) {
			try {

				inIngresso = (String) is.readObject();
				
				// U carries the full user list, L and D a user going online or offline, M a chat
				// message; other prefixes are ignored.
				if (inIngresso.startsWith("U")) {
					ListaUtenti(inIngresso);
					BravoLor.aggiornaJList();
				} else if (inIngresso.startsWith("L")) {
					BravoLor.addUserOnline(inIngresso);
				} else if (inIngresso.startsWith("D")) {
					BravoLor.removeUserOnline(inIngresso);
				} else if (inIngresso.startsWith("M")) {					
					BravoLor.visualizzaMessaggio(inIngresso);					
				}

			} catch (ClassNotFoundException ex) {
				System.out.println(ex);
			} catch (IOException e) {
				// Any read failure, including the one caused by closing the socket, ends the loop
				// and reports the connection lost.
				continua = false;
				BravoLor.statoConnessione(false);
			}
		}

	}

	public void ListaUtenti(String inIngresso) {
		// Expects entries name|n|e||: Uanna|323|5||bob|391|7|| yields anna with n 323, e 5 and bob
		// with n 391, e 7; each entry, the last included, needs its trailing ||, and entries are
		// appended without clearing the list.
		String stringaUtenti = inIngresso.substring(1);
		while (!stringaUtenti.isEmpty()) {
			userObject utente = new userObject();
			String tmp = stringaUtenti.substring(0, stringaUtenti.indexOf("||"));
			stringaUtenti = stringaUtenti.substring(stringaUtenti.indexOf("||") + 2);
			utente.userName = tmp.substring(0, tmp.indexOf("|"));
			tmp = tmp.substring(tmp.indexOf("|") + 1);
			utente.n = Integer.parseInt(tmp.substring(0,tmp.indexOf("|")));
			tmp = tmp.substring(tmp.indexOf("|") + 1);
			utente.e = Integer.parseInt(tmp);
			BravoLor.utentiConnessi.add(utente);
		}
	}
}
