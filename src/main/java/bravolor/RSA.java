/*
 * Builds a small RSA key pair from random primes below 180 and encrypts or decrypts text one
 * character at a time, raising each char code to the exponent modulo n by repeated multiplication.
 * cifra takes the recipient's public n and e as arguments, while decifra uses this instance's own
 * n and private d.
 */
package bravolor;

import java.util.Random;

public class RSA {
	
	private int d;
	public int n;
	public int e;
	
		
	public RSA(){
		int p = 0;
		int q = 0;
		int m = 0;
		int e = 0;
		int d = 0;
		int n = 0;
		p = generaPrimo();
		// n oltre 255: anche le lettere accentate restano sotto n
		do{
			q = generaPrimo();
		} while (p == q || (p * q) <= 255);
		n = p * q;
		m = (p - 1) * (q - 1);
		// e che vale 1 modulo p - 1 e q - 1 lascerebbe il testo in chiaro
		do {
			e = generaPrimo();
		} while (mcd (m, e) != 1 || ((e - 1) % (p - 1) == 0 && (e - 1) % (q - 1) == 0));

		// invMolt counts d up from 1; with p 17 and q 19, n is 323 and m 288, and e 5 gives d 173,
		// since 5 times 173 is 865, which is 3 times 288 plus 1.
		d = invMolt(e, m);
		
		this.e = e;
		this.n = n;
		this.d = d;
	}
	

	public String cifra(int n, int e, String msg) {
		String msgCifr = "";
		int codiceCar = 0;
		int k = 0;
		
		for (int i = 0; i < msg.length(); i++) {
			codiceCar = msg.charAt(i);
			k = 1;
			// With n 323 and e 5, 'A' (65) goes 65, 26, 273, 303, 12, so char 12 is emitted.
			for(int j = 1; j <= e; j++) {
				k *= codiceCar;
				k %= n;
			}
			msgCifr += (char)k;
		}
		return msgCifr;
	}
	
	public String decifra(String msgCifr) {
		String msg = "";
		int codiceCar = 0;
		int k = 0;
		for (int i = 0; i < msgCifr.length(); i++) {
			codiceCar = msgCifr.charAt(i);
			k = 1;
			for(int j = 1; j <= d; j++) {
				k *= codiceCar;
				k %= n;
			}
			msg += (char)k;
		}
		return msg;
	}
	
	private int generaPrimo() {
		int num = 0;
		Random generatore = new Random();
		// primi sotto 180: n resta sotto 32768, k * carattere entra in un int
		do{			
		  num = generatore.nextInt(180);
		} while (!primo(num) || num <= 1);
		return num;
	}
	
	private boolean primo (int numero){
		
		int pos = (numero + 1) / 2;
		
		while (pos > 1){
			if ((numero % pos == 0) && (pos != numero) && (pos != 1)){
				return false;
			}
			pos-- ;
		}
		
		return true;		
	}
	
	private int mcd (int a, int b) {
		
		int c = 0 ;
		
		do {
			 if (b > a) {
				 c = a;
				 a = b;
				 b = c;
			 }
			 a -= b;
		 } while (b != a);
		 
		 return a;
	}
	
	 private int invMolt (int e, int m){
		 int d = 0;
		 do {
			 d++ ;
		 } while ( (d * e) % m != 1 ); 
		 return d;
	 }

}
