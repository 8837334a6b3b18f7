/*
 * The model itself, known only by the id and number BaseCache holds.
 */
package kd.epm.eb.common.cache.impl;

public class Model extends BaseCache {
    public Model(Long id, String number) {
        super(id, number);
    }
}
