// Stand-in for the host MDX engine's exception.
package kd.epm.eb.algo.olap;

public class OlapException extends Exception {
    public OlapException(String message) {
        super(message);
    }
}
