package dev.cyvilin.digitalstorage.storage;

/** What a volume stores. */
record DigitalStorageRecord(VolumeLedger storage) {
}
