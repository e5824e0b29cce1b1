package tw.com.valrolin.ttch.util;

/**
 * Delivers a result with its error code and message, or onFailure when no result is produced.
 */
public interface ResultListener<T> {
    void onResult(T object,String errcode,String errmsg);
    void onFailure();
}
