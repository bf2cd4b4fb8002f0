/*
 * Client side of the server connection: Connetti opens the socket and output stream and prepares
 * the reader thread, autentica sends the name with this client's public key and starts the reader
 * on success, richiediListaUtenti and inviaMessaggio write request strings, and Disconnetti closes
 * everything. Each outgoing object is a String whose first letter marks the request.
 */
package bravolor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;

public class connessioneClient {

	Socket socket = null;
	ObjectOutputStream os = null;
	String host = null;

	clientThreadLettura readerThread = null;

	public connessioneClient() {

	}

	public boolean Connetti(String host, String port) {
		boolean esitoConnessione = false;
		this.host = host;
		try {
			this.socket = new Socket(host, Integer.parseInt(port));
			// The output stream writes its header as soon as it is built; the reader's input
			// stream is built only later, in autentica.
			os = new ObjectOutputStream(socket.getOutputStream());
			readerThread = new clientThreadLettura(socket);			
			esitoConnessione = true;
		} catch (UnknownHostException e) {
			BravoLor.showError("Non riesco a risolvere l'indirizzo dell'host specificato");
			esitoConnessione = false;
		} catch (Exception e) {
			BravoLor.showError("Impossibile connettersi al server " + host + " sulla porta " + port);
			esitoConnessione = false;
		}
		return esitoConnessione;
	}

	public boolean autentica(String userName) {
		boolean esitoAutenticazione = false;
		try {
			// Sent as name|n|e, for example anna|323|5, so other users can encrypt for this client
			// with its public key.
			os.writeObject(userName + "|" + BravoLor.cifratore.n + "|" + BravoLor.cifratore.e);
		} catch (IOException e) {
			BravoLor.showError("Impossibile inviare il proprio username al server.");
		}
		if (readerThread.autentica()) {
			readerThread.start();
			esitoAutenticazione = true;
		} else {
			esitoAutenticazione = false;
		}
		return esitoAutenticazione;
	}

	public void richiediListaUtenti() {
		try {
			os.writeObject("U");
		} catch (IOException e) {
			BravoLor.showError("Impossibile contattare il server per ottenere la lista degli utenti connessi.");
		}
	}

	/**
	 * synchronized stops sends from several chat windows from interleaving on os.
	 */
	public synchronized void inviaMessaggio(String destinatario, String msg, boolean cifrato) {
		userObject objectDestinatario = new userObject();
		try {
			if (cifrato) {
				for (int i =0; i < BravoLor.utentiConnessi.size(); i++) {
					// The last matching user wins; with no match n and e stay 0, cifra's exponent
					// loop never runs and every character becomes char 1.
					if (BravoLor.utentiConnessi.get(i).userName.equals(destinatario)) {
						objectDestinatario = BravoLor.utentiConnessi.get(i);
					}
				}
				msg = new RSA().cifra(objectDestinatario.n, objectDestinatario.e, msg);
				// Wire format is M, recipient, |, then S or N and the text, where S marks
				// ciphertext; for example Mbob|Nciao.
				os.writeObject("M" + destinatario + "|" + "S" + msg);
			} else {
				os.writeObject("M" + destinatario + "|" + "N" + msg);
			}
		} catch (IOException e) {
			BravoLor.showError("Impossibile recapitare a " + destinatario + " il seguente messaggio: \n" + msg);
		}
	}

	public String macAddress() {
		String macAddr;
		try {
			NetworkInterface schedaDiRete = NetworkInterface.getByInetAddress(socket.getLocalAddress());
			if (schedaDiRete.isLoopback()) {
				macAddr = "Interfaccia di Loopback";
			} else {
				macAddr = this.getMACFromByte(schedaDiRete.getHardwareAddress());
			}
		} catch (Exception e) {
			macAddr = "MAC Address non disponibile";
		}
		return macAddr;
	}

	private String getMACFromByte(byte[] b) {

		String result = "";
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: byte
			// 0x0A gives 266, then 10a, then 0a.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			result += i < b.length - 1 ? ":" : "";
		}
		return result;
	}

	public boolean Disconnetti() {
		boolean esitoDisconnessione = false;
		try {
			os.close();
			readerThread.interrupt();
			socket.close();
			esitoDisconnessione = true;
		} catch (Exception e) {
			esitoDisconnessione = false;
		}
		return esitoDisconnessione;
	}

}
