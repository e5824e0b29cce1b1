/*
 * Plain mutable holder for a username and password pair.
 */
package tw.com.valrolin.ttch.model;

public class Credentials {
    public String username;
    public String password;
}
