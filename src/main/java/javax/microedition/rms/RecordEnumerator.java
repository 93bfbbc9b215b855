package javax.microedition.rms;

/**
 * Holds no position: each call asks the store for its next id afresh.
 */
public final class RecordEnumerator implements RecordEnumeration {
	private final RecordStore store;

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
		// Reads a record to answer, so it costs as much as nextElement.
		return nextElement() != null;
	}

	@Override
	public final byte[] nextElement() {
		try {
			// Any store failure turns into null, ending the enumeration.
			return this.store.getRecord(nextRecordId());
		} catch (Exception ex) {
		}
		return null;
	}
}
