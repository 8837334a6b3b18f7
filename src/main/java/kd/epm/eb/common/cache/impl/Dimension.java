/*
 * A dimension of the model cache with its short number and members; offset lookups walk the member
 * list, so its order decides which members are adjacent.
 */
package kd.epm.eb.common.cache.impl;

import java.util.List;

public class Dimension extends BaseCache {
    private final String shortNumber;
    // 维度成员，按维度顺序
    private final List<Member> allMembers;

    public Dimension(Long id, String number, String shortNumber, List<Member> allMembers) {
        super(id, number);
        this.shortNumber = shortNumber;
        this.allMembers = allMembers;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public List<Member> getAllMembers() {
        return allMembers;
    }
}
