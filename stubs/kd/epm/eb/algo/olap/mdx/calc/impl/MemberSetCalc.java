// Stand-in for the host MDX engine's calc of a set of members, such as Leaves(b).
package kd.epm.eb.algo.olap.mdx.calc.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public class MemberSetCalc extends AbstractListCalc {
    private final List<Member> members;

    public MemberSetCalc(List<Member> members) {
        super(() -> members.stream().map(Member::getUniqueName).collect(Collectors.joining(", ", "{", "}")), new Calc[0]);
        this.members = members;
    }

    @Override
    public IList evaluateList(Evaluator evaluator) {
        IList list = ListFactoryFactory.getListFactory().createArrayList();
        list.addAll(members);
        return list;
    }
}
