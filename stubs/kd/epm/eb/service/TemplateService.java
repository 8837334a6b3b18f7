// Stand-in for the platform's template service: the member relations of templates, held in memory.
package kd.epm.eb.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.template.TemplateMemberModel;

public class TemplateService {
    private final Map<List<Long>, TemplateMemberModel> memberRels = new HashMap<>(4);

    public void saveMemberRel(Long modelId, Long templateId, TemplateMemberModel memberRel) {
        memberRels.put(Arrays.asList(modelId, templateId), memberRel);
    }

    public TemplateMemberModel getMemberRel(Long modelId, Long templateId) {
        return memberRels.get(Arrays.asList(modelId, templateId));
    }
}
