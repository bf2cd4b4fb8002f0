package bravolor;

/**
 * Connected user's name and RSA public key n and e, as ListaUtenti parses them.
 */
public class userObject {

	public String userName;
	public String mac;
	public int n;
	public int e;
}
