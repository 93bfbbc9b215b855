/*
 * Record iterator contract: check hasNextElement before each nextElement call.
 */
package javax.microedition.rms;

public abstract interface RecordEnumeration {
	public abstract boolean hasNextElement();

	public abstract byte[] nextElement();
}
