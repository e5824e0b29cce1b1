/*
 * Runs a patient query off the main thread with a raw AsyncTask. onPreExecute calls
 * callback.onStart. doInBackground hands six string parameters to a new PatientQueryApi.
 * onPostExecute passes the ResultInfo, plus that API object's statusCode and errorMessage, to
 * callback.onResult.
 */
package tw.com.valrolin.ttch.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import tw.com.valrolin.ttch.PatientQueryApi;
import tw.com.valrolin.ttch.model.ResultInfo;

public class PaymentTasks {
    public static class PaymentTask extends AsyncTask {
        private PatientQueryApi queryApi;
        private Context context;
        private ResultListener callback;
        private ResultInfo result;

        public PaymentTask(Context context, ResultListener callback){
            this.context = context;
            this.callback = callback;

        }

        protected ResultInfo queryPatient(String... params) {
            Log.v("Tag", "doInBackground");
            queryApi = new PatientQueryApi();
            // Reads params[0] through params[5] in order, so at least six values are required.
            result = queryApi.queryPatient(context, params[0], params[1], params[2], params[3], params[4],params[5]);
            return result;
        }

        protected void deliverResult(ResultInfo result) {
            // Status code and error text come from the service instance created in queryPatient, so
            // this relies on queryPatient having run.
            callback.onResult(result, queryApi.statusCode, queryApi.errorMessage);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return queryPatient((String[]) objects);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.v("Tag", "onCancelled");
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((ResultInfo) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            callback.onStart();

        }
    }
}
