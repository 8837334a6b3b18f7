package kd.epm.eb.common.cache.impl;

/**
 * An object of a model held in the model cache, known by its id and number.
 */
public class BaseCache {
    /**
     * Set once at construction; subclasses cannot change id or number.
     */
    private final Long id;
    private final String number;

    public BaseCache(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
