/*
 * Plain mutable holder for an outcome: a success flag and a message.
 */
package tw.com.valrolin.ttch.model;

public class ResultInfo {
    public boolean success;
    public String message;
}
