/*
 * Mutable public key and value strings, left null by the no-argument constructor.
 */
package evdenix;

public final class StringPair {

	public StringPair() {
	}

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String key;
	public String value;
}
