package com.calnelio.gtoaccess.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * DbAsyncQueryHandler manages a background asynchronous
 * query against DB.
 * <p></p>
 * In your implementation of onQueryComplete() you <u>must</u> close
 * the result set.
 */
public class DbAsyncQueryHandler {

    private final AsyncQueryListener queryListener;
    private final AsyncOperationContentValuesFiller contentValuesFiller;
    private final AsyncOperationListener operationListener;

    // Operations
    static final public String OPERATION_INSERT = "insert";
    /**
     * Values accepted as the operation argument of operateHomeDevice(); any other string performs
     * no database call and reports -1.
     */
    static final public String OPERATION_UPDATE = "update";
    static final public String OPERATION_DELETE = "delete";

    /**
     * With this constructor, operateHomeDevice() runs with no filler and no listener, so its
     * result goes nowhere.
     */
    public DbAsyncQueryHandler(AsyncQueryListener queryListener) {
        this.queryListener = queryListener;
        this.contentValuesFiller = null;
        this.operationListener = null;
    }

    /**
     * No filler is set, so ContentValues are written exactly as passed.
     */
    public DbAsyncQueryHandler(AsyncOperationListener operationListener) {
        this.queryListener = null;
        this.contentValuesFiller = null;
        this.operationListener = operationListener;
    }

    public DbAsyncQueryHandler(AsyncOperationContentValuesFiller contentValuesFiller, AsyncOperationListener operationListener) {
        this.queryListener = null;
        this.contentValuesFiller = contentValuesFiller;
        this.operationListener = operationListener;
    }

    /**
     * This method begins an asynchronous query against
     * the database
     *
     * @param projection columns parameter
     * @param selection  Selection clause.
     * @param args       may include ?s in selection, which will be replaced by
     *                   the values from args.
     * @param orderBy    OrderBy clause (optional).
     */
    public void query(String[] projection, String selection,
            String[] args, String orderBy) {
        // A new task is built on every call because an AsyncTask can be executed only once. With
        // the default serial executor, tasks from every handler run one after another on one
        // worker thread.
        QueryTask task = new QueryTask(projection, selection, args, orderBy,
                queryListener);
        task.execute();
    }

    /**
     * Same as operateHomeDevice.
     *
     * @param operation      Operation to be processed.
     * @param values         ContentValues which contain values to be inserted/updated.
     * @param whereClause    WhereClause for the operation.
     * @param whereArguments whereArguments replaces each ?'s in the where Clause.
     */
    public void operate(String operation, ContentValues values, String whereClause, String[] whereArguments) {
        operateHomeDevice(operation, values, whereClause, whereArguments);
    }

    /**
     * This method begins an asynchronous operation against
     * the database
     *
     * @param operation      Operation to be processed.
     * @param values         ContentValues which contain values to be inserted/updated.
     * @param whereClause    WhereClause for the operation.
     * @param whereArguments whereArguments replaces each ?'s in the where Clause.
     */
    public void operateHomeDevice(String operation, ContentValues values, String whereClause, String[] whereArguments) {
        // The operation string reaches the task as its only parameter and is read there as
        // params[0].
        OperationTask task = new OperationTask(values, whereClause, whereArguments, this.contentValuesFiller, this.operationListener);
        task.execute(operation);
    }

    /**
     * The interface that the client implements in order to get the
     * result from the query operation in Background.
     */
    public interface AsyncQueryListener {

        /**
         * Called when an asynchronous query is completed
         * in background.
         *
         * @param cursor the cursor pointing to the actual result set of the query
         */
        void onQueryCompleteBackground(Cursor cursor);

        /**
         * Called when an asynchronous query is completed.
         *
         * @param cursor the cursor pointing to the actual result set of the query
         */
        void onQueryComplete(Cursor cursor);
    }

    /**
     * The interface that the client implements in order to get the
     * result from the operation in Background.
     */
    public interface AsyncOperationListener {

        /**
         * Called when an asynchronous operation is completed
         * in background.
         *
         * @param rows The number of rows affected, the row ID for an insert, or -1 for an unknown operation
         */
        void onOperationCompleteBackground(long rows);

        /**
         * Called when an asynchronous operation is completed
         * in foreground.
         *
         * @param rows The number of rows affected, the row ID for an insert, or -1 for an unknown operation
         */
        void onOperationComplete(long rows);
    }

    /**
     * The interface that allows the client to fill in the content values to any given insert/update operation.
     * <p></p>
     * It is only called if the ContentValues passed into operateHomeDevice() is not null.
     */
    public interface AsyncOperationContentValuesFiller {

        /**
         * Allows the calling class to set any columns that it knows about on the ContentValues
         * object.
         *
         * @param values The ContentValues object that will receive the change.
         */
        void fillContentValues(ContentValues values);
    }

    /**
     * Runs the query on a worker thread and hands the same cursor first to the background
     * callback, then to the main-thread callback.
     */
    private static class QueryTask extends AsyncTask<Void, Void, Cursor> {
        private final String[] projection;
        private final String selection;
        private final String[] args;
        private final String orderBy;
        private final AsyncQueryListener listener;

        public QueryTask(String[] projection, String selection,
                String[] args, String orderBy, AsyncQueryListener listener) {
            this.projection = projection;
            this.selection = selection;
            this.args = args;
            this.orderBy = orderBy;
            this.listener = listener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            SiteDbHelper dbHelper = SiteDbHelper.getInstance();
            Cursor cursor = dbHelper.query(projection, selection, args, orderBy);

            // Call the optional listener to give it the result.
            if (listener != null) {
                // This runs on the worker thread before the cursor reaches the main thread. It
                // must not close the cursor, because onQueryComplete receives the same object.
                listener.onQueryCompleteBackground(cursor);
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            deliverResult(result);
        }

        protected void deliverResult(Cursor cursor) {
            if (listener != null) {
                listener.onQueryComplete(cursor);
            }
        }
    }

    /**
     * Fills, writes and reports one insert, update or delete on a worker thread.
     */
    private static class OperationTask extends AsyncTask<String, Void, Long> {
        private final ContentValues values;
        private final String whereClause;
        private final String[] whereArguments;
        private final AsyncOperationListener listener;
        private AsyncOperationContentValuesFiller contentValuesFiller;

        public OperationTask(ContentValues values, String whereClause,
                String[] whereArguments, AsyncOperationContentValuesFiller contentValuesFiller, AsyncOperationListener listener) {
            this.values = values;
            this.whereClause = whereClause;
            this.whereArguments = whereArguments;
            this.contentValuesFiller = contentValuesFiller;
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(String... params) {
            // The filler runs on the worker thread and changes the caller's ContentValues in
            // place. With null values it is skipped, so a delete carries no filled columns.
            if (values != null && contentValuesFiller != null) {
                contentValuesFiller.fillContentValues(values);
            }

            // Appropriate Database operation will be performed
            long rows = -1;
            // A null operation throws NullPointerException from the string switch. An unrecognised
            // one leaves rows at -1. Insert gives the new row ID or -1, and update and delete give
            // affected row counts. Update with null values gives 0.
            switch (params[0]) {
                case OPERATION_INSERT:
                    rows = SiteDbHelper.getInstance().insert(values);
                    break;
                case OPERATION_UPDATE:
                    rows = SiteDbHelper.getInstance().update(values, whereClause, whereArguments);
                    break;
                case OPERATION_DELETE:
                    rows = SiteDbHelper.getInstance().delete(whereClause, whereArguments);
                    break;
            }

            // The caller's ContentValues object is emptied after the write, so it cannot be reused
            // to repeat the operation. Pass a copy if the values are needed afterwards.
            if (null != values) {
                values.clear();
            }

            // Call the optional listener to give it the result.
            if (listener != null) {
                listener.onOperationCompleteBackground(rows);
            }

            return rows;
        }

        @Override
        protected void onPostExecute(Long result) {
            deliverResult(result);
        }

        /**
         * rows is never null here, because doInBackground always returns a boxed long.
         */
        protected void deliverResult(Long rows) {
            if (listener != null) {
                listener.onOperationComplete(rows);
            }
        }
    }
}
