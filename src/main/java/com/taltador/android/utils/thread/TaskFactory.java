/*
 * Runs caller-supplied work on an Android AsyncTask and delivers the outcome to the same object's
 * callbacks. Each factory method wraps the action in a nested AsyncTask subclass, starts it with
 * the given arguments and returns it as an AsyncOperation. doInBackground returns the result or
 * the caught Exception; onPostExecute, on the UI thread, routes Exception values to error and all
 * others to success.
 */
package com.taltador.android.utils.thread;

import android.os.AsyncTask;

import java.util.UUID;

public class TaskFactory {

    public static AsyncOperation excuteAsyTask(SimpleAsyncAction task, Object... _args) {
        SimpleAsyncTask asyncTask = new SimpleAsyncTask(task);
        asyncTask.execute(_args);
        return asyncTask;
    }

    static class SimpleAsyncTask extends AsyncTask<Object, Void, Object> implements AsyncOperation {

        private SimpleAsyncAction callback;

        public SimpleAsyncTask(SimpleAsyncAction callback) {
            this.callback = callback;
        }

        @Override
        public void cancel() {
            // Interrupts a running worker; cancelling before completion makes AsyncTask call
            // onCancelled instead of onPostExecute, so neither callback fires.
            cancel(true);
        }

        @Override
        protected Object doInBackground(Object... _args) {
            try {
                this.callback.act(_args);
            } catch (Exception e) {
                return e;
            }
            // success receives this fresh placeholder, since act returns nothing.
            return new Object();
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                // Each delivery gets a new random UUID string, unrelated to anything the caller
                // holds.
                this.callback.error(((Exception) result), UUID.randomUUID().toString());
            } else {
                this.callback.success(result, UUID.randomUUID().toString());
            }
        }

    }

    public static AsyncOperation excuteAsyTask2(SimpleAsyncAction2 task, Object... _args) {
        SimpleAsyncTask2 asyncTask = new SimpleAsyncTask2(task);
        asyncTask.execute(_args);
        return asyncTask;
    }

    static class SimpleAsyncTask2 extends AsyncTask<Object, Void, Object> implements AsyncOperation {

        private SimpleAsyncAction2 callback;

        public SimpleAsyncTask2(SimpleAsyncAction2 callback) {
            this.callback = callback;
        }

        @Override
        public void cancel() {
            cancel(true);
        }

        @Override
        protected Object doInBackground(Object... _args) {
            try {
                // An Exception returned rather than thrown by act is still routed to error.
                return this.callback.act(_args);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Exception) {
                this.callback.error(((Exception) result), UUID.randomUUID().toString());
            } else {
                this.callback.success(result, UUID.randomUUID().toString());
            }
        }

    }

}
