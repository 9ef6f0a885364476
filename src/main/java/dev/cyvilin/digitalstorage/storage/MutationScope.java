/*
 * Defines a transaction scope that participants enlist in and that runs completion callbacks.
 * enter registers the first id of transactionPath with a TransactionRegistry and schedules the
 * matching leave through onCompletion.
 */
package dev.cyvilin.digitalstorage.storage;

import java.util.List;
import java.util.function.Consumer;

/** A transaction scope that participants can enlist in. */
public interface MutationScope {
    TransactionId transactionId();

    default TransactionId parentTransactionId() {
        return null;
    }

    List<TransactionId> transactionPath();

    default void enter(TransactionRegistry registry) {
        if (registry == null) {
            return;
        }
        TransactionId id = transactionPath().get(0);
        // The leave is scheduled only when registry.enter returns true, and it runs at once if
        // scheduling throws.
        if (registry.enter(id)) {
            try {
                onCompletion(id, committed -> registry.leave(id));
            } catch (RuntimeException exception) {
                registry.leave(id);
                throw exception;
            }
        }
    }

    void onCompletion(TransactionId transactionId, Consumer<Boolean> completion);

    <S> void enlist(MutationParticipant<S> participant);
}
