package tw.com.valrolin.ttch.util;

/**
 * Delivers a result with its error code and message, with onStart called before the work begins.
 */
public interface ResultListener<T> {
    void onResult(T object,String errcode,String errmsg);
    void onStart();
}
