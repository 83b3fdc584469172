package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;

/**
 * Runs a block of database work in one transaction: committed when it ends, rolled back when it
 * throws.
 */
public class SDTxHandler {

    public interface Transaction {
        void execute() throws Exception;
    }

    public static void runInTransaction(Transaction transaction) throws Exception {
        DataAccess.begin();
        try {
            transaction.execute();
        } catch (Throwable t) {
            DataAccess.rollback();
            throw t;
        }
        DataAccess.commit();
    }
}
