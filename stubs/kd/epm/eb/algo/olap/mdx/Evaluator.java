// Stand-in for the host MDX engine's evaluator: the context is one current member.
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.Member;

public class Evaluator {
    private Member context;

    public Evaluator(Member context) {
        this.context = context;
    }

    public Evaluator push() {
        return new Evaluator(context);
    }

    public Evaluator push(Member member) {
        return new Evaluator(member);
    }

    public void setContext(Member member) {
        this.context = member;
    }

    public Member getContext() {
        return context;
    }

    public Object evaluateCurrent() {
        return context.getValue();
    }
}
