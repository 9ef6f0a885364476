/*
 * Marks storage data that code in this package treats as invalid.
 */
package dev.cyvilin.digitalstorage.storage;

final class InvalidStorageDataException extends IllegalStateException {
    InvalidStorageDataException(String message) {
        super(message);
    }
}
