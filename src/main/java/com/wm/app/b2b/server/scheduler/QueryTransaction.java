package com.wm.app.b2b.server.scheduler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Transaction that executes a query and keeps its result set
 * so that it is closed together with the other resources.
 */
public class QueryTransaction extends Transaction {

    private ResultSet results = null;

    public QueryTransaction(String sql) {
        super(sql);
    }

    /*
     * Executes the query
     */
    public ResultSet execute() {
        try {
            // The result set is kept so that closeResources closes it together with the statement.
            results = statement.executeQuery();
            return results;
        } catch (SQLException sqlex) {
            // If the query fails, the transaction's resources are released before the error is
            // rethrown unchecked.
            closeAndRemove();
            throw new RuntimeException(sqlex);
        }
    }

    /*
     * Closes the underlying resource
     */
    @Override
    protected void closeResources() {
        try {
            // The result set is closed before the parent's resources, and any failure during
            // closing is rethrown unchecked.
            if (results != null) {
                results.close();
            }
            super.closeResources();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
