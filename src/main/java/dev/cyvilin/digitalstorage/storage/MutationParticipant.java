package dev.cyvilin.digitalstorage.storage;

/** Participates in a transaction's active, commit, and rollback phases. */
public interface MutationParticipant<S> {
    /**
     * Captures the state that restore puts back on rollback.
     */
    S snapshot();

    void restore(S snapshot);

    void committed();

    default boolean isAttached() {
        return true;
    }
}
