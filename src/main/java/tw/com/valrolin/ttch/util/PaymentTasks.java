package tw.com.valrolin.ttch.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import tw.com.valrolin.ttch.PatientQueryApi;
import tw.com.valrolin.ttch.model.ResultInfo;

/**
 * Background task that runs a patient query and hands the result to a ResultListener.
 */
public class PaymentTasks {
    public static class PaymentTask extends AsyncTask {
        private PatientQueryApi paymentService;
        private Context context;
        private ResultListener callback;
        private ResultInfo result;

        public PaymentTask(Context context, ResultListener callback){
            this.context = context;
            this.callback = callback;

        }

        /**
         * Expects at least six string parameters; fewer throws ArrayIndexOutOfBoundsException on
         * the worker thread.
         */
        protected ResultInfo pay(String... params) {
            Log.v("Tag", "doInBackground");
            paymentService = new PatientQueryApi();
            result = paymentService.queryPatient(context, params[0], params[1], params[2], params[3], params[4],params[5]);
            return result;
        }

        protected void deliverResult(ResultInfo result) {
            // Status code and error text come from the service instance created in pay, so this
            // relies on pay having run.
            callback.onResult(result, paymentService.statusCode, paymentService.errorMessage);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return pay((String[]) objects);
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
