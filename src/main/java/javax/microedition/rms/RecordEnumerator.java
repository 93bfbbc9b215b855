package javax.microedition.rms;

/**
 * Walks record ids from 1 up to, but not including, the store's next record id.
 */
public final class RecordEnumerator implements RecordEnumeration {
	private final RecordStore store;
	private int position = 1;

	public RecordEnumerator(RecordStore store) {
		this.store = store;
	}

	private int nextRecordId() {
		try {
			return store.getNextRecordId();
		} catch (Exception ex) {
		}
		return 1;
	}

	@Override
	public final boolean hasNextElement() {
		// Compares the position with the store's next record id.
		return position < nextRecordId();
	}

	@Override
	public final byte[] nextElement() {
		try {
			// Any store failure turns into null, ending the enumeration.
			return this.store.getRecord(position++);
		} catch (Exception ex) {
		}
		return null;
	}
}
