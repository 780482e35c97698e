/**
 * Holds a twelve-second timeout in milliseconds, computed once when the interface initializes.
 */
interface Timing {

	static int initTimeoutMs() {
		return 12 * 1000;
	}

	int TIMEOUT_MS = initTimeoutMs();
}
