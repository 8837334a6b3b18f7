/*
 * A dimension member with id and number, plus the dataset id it belongs to, which may be null.
 */
package kd.epm.eb.common.cache.impl;

public class Member extends BaseCache {
    // 科目成员所属的数据集
    private final Long datasetId;

    public Member(Long id, String number, Long datasetId) {
        super(id, number);
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return datasetId;
    }
}
