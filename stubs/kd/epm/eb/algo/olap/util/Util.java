// Stand-in for the host MDX engine's utilities.
package kd.epm.eb.algo.olap.util;

import java.math.BigDecimal;

public class Util {
    public static BigDecimal toBigDecimal(Number number) {
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }
}
