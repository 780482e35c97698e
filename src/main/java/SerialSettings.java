/**
 * Holds the serial baud rate, 57600, as a shared interface constant.
 */
interface SerialSettings {
    int BAUD_RATE = 57600;
}
