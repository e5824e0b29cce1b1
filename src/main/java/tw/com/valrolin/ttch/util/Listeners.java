/*
 * Holds a no-argument Callback whose onDone signals that some work has finished.
 */
package tw.com.valrolin.ttch.util;

public class Listeners {
    public interface Callback {
        void onDone();
    }
}
