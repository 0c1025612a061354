/* Stand-in for the JEUS server's transaction service (jeus.transaction.TxHelper). There is no transaction manager in
 * this host: the one handed out never has a transaction and cannot begin one. */
package jeus.transaction;

import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public final class TxHelper {
    private static final TransactionManager NO_TRANSACTIONS = new TransactionManager() {
        // Every begin fails here, whereas a JTA TransactionManager throws NotSupportedException
        // only when the thread already has a transaction and nesting is not supported.
        public void begin() throws NotSupportedException {
            throw new NotSupportedException("there is no transaction manager in this server");
        }

        public void commit() {
            throw new IllegalStateException("no transaction is associated with the current thread");
        }

        public void rollback() {
            throw new IllegalStateException("no transaction is associated with the current thread");
        }

        public void setRollbackOnly() {
            throw new IllegalStateException("no transaction is associated with the current thread");
        }

        public int getStatus() {
            return Status.STATUS_NO_TRANSACTION;
        }

        public Transaction getTransaction() {
            return null;
        }

        // The timeout is dropped without being stored, so no later call ever sees it.
        public void setTransactionTimeout(int seconds) throws SystemException {
        }

        public Transaction suspend() {
            return null;
        }

        public void resume(Transaction tx) throws InvalidTransactionException {
            if (tx != null) {
                throw new InvalidTransactionException("there is no transaction manager in this server");
            }
        }
    };

    public static TransactionManager getTransactionManager() {
        return NO_TRANSACTIONS;
    }
}
