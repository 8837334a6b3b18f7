/*
 * Filters a member set down to the members whose property value, computed per member, numerically
 * equals one target value that is evaluated once. evaluateList takes the boolean calc's first two
 * sub-calcs: the member-side expression and the target expression. It turns both results into
 * BigDecimal through evaluateBigDecimal and compares them with evaluateBoolean. Two instance maps
 * keep work between calls: per-member values keyed by unique name, and finished result lists keyed
 * by target value. A repeated call with the same target therefore returns the stored list without
 * walking the set again.
 */
package kd.epm.eb.olap.impl.func.calc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.collection.ListFactoryFactory;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractListCalc;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.util.Util;

/**
 * 如：Filter(Leaves(b), [b].CurrentMember.Properties("A3")=[b].[b1].Properties("A3"))
 * 本类主要做了一件事，就是属性成员的过滤
 * 另外，由于理论上@m_{1}.Properties("A3")@的结果不会随着成员的变化而变化
 * 所以本类引入map结构，缓存属性值，以避免过多的无效重复计算
 *
 */
public class MemberPropertiesFilterCalc extends AbstractListCalc {

    private ListCalc listCalc;
    private BooleanCalc calc;

    /**
     * Minimum number of sub-calcs the boolean calc must expose: index 0 is evaluated once per
     * member, index 1 once as the target; fewer gives an empty list.
     */
    private static final int BOOLEAN_CALC_PARAM_SIZE = 2;

    /**
     * Finished filter results keyed by target value; a null target is a valid HashMap key, and
     * each list stored here is the same instance that is returned to the caller.
     */
    private Map<BigDecimal, IList> propertyMemberMap = new HashMap<>(16);
    /**
     * Each member's property value keyed by unique name; it survives across calls, so a member is
     * evaluated at most once per instance.
     */
    private Map<String, BigDecimal> memberPropertyMap = new HashMap<>(16);

    public MemberPropertiesFilterCalc(Exp exp, ListCalc listCalc, BooleanCalc calc) {
        super(exp, new Calc[]{listCalc, calc});
        this.listCalc = listCalc;
        this.calc = calc;
    }

    @Override
    public IList evaluateList(Evaluator evaluator) throws OlapException {
        IList result = ListFactoryFactory.getListFactory().createArrayList();
        Calc[] calcArray = calc.getCalcs();
        /*
         * 参数必须obj1.properties=obj2.properties
         */
        if (calcArray == null || calcArray.length < BOOLEAN_CALC_PARAM_SIZE) {
            return result;
        }

        Calc memberCalc = calcArray[0];
        Calc propertyCalc = calcArray[1];
        Object propertyObj = propertyCalc.evaluate(evaluator);
        // One pushed evaluator is reused for every member, with its context reset each time, so
        // the loop never changes the caller's evaluator context.
        Evaluator pushedEvaluator = evaluator.push();
        BigDecimal propertyValue = evaluateBigDecimal(evaluator, propertyObj);
        // -1 表示没有该属性
        BigDecimal noHasProperty = new BigDecimal("-1");
        // A target of -1 means the property is absent, so nothing can match; this empty result is
        // returned without being cached.
        if (propertyValue != null && propertyValue.compareTo(noHasProperty) == 0) {
            return result;
        }
        IList existResultList = propertyMemberMap.get(propertyValue);
        if (existResultList == null) {
            // When the set's elements are not members the list stays empty, and that empty list is
            // still cached for this target.
            if (((SetType)this.listCalc.getType()).getElementType() instanceof MemberType) {
                IList members = this.listCalc.evaluateList(evaluator);
                Iterator iterator = members.iterator();
                while (iterator.hasNext()) {
                    Member member = (Member) iterator.next();
                    String uniqueName = member.getUniqueName();

                    BigDecimal memProperty = memberPropertyMap.get(uniqueName);
                    if (memProperty == null) {
                        pushedEvaluator.setContext(member);
                        Object memberObj = memberCalc.evaluate(pushedEvaluator);
                        memProperty = evaluateBigDecimal(pushedEvaluator, memberObj);
                        memberPropertyMap.put(uniqueName, memProperty);
                    }

                    if (evaluateBoolean(memProperty, propertyValue)) {
                        result.add(member);
                    }
                }
            }
            propertyMemberMap.put(propertyValue, result);
        } else {
            result = existResultList;
        }
        return result;
    }

    public BigDecimal evaluateBigDecimal(Evaluator evaluator, Object value) throws OlapException {
        if (value == null) {
            return null;
        } else if (value instanceof Member) {
            // A member result is replaced by the value of the cell at that member, read through an
            // evaluator pushed to it.
            value = evaluator.push((Member) value).evaluateCurrent();
        }
        if (value instanceof Number) {
            return Util.toBigDecimal((Number) value);
        }

        throw new OlapException("Can't convert " + exp.toMdx() + " to Number.");
    }

    public boolean evaluateBoolean(BigDecimal memberValue, BigDecimal targetValue) throws OlapException {
        // Two missing values count as equal; exactly one missing value never matches.
        if (memberValue == null && targetValue == null) {
            return true;
        }
        if (memberValue == null || targetValue == null) {
            return false;
        }
        // -1 表示没有该属性，不参与比较
        BigDecimal noHasProperty = new BigDecimal("-1");
        if (memberValue.compareTo(noHasProperty) == 0 || targetValue.compareTo(noHasProperty) == 0) {
            return false;
        }
        // compareTo ignores scale, so 2.0 and 2.00 match here, while equals would treat them as
        // different.
        return memberValue.compareTo(targetValue) == 0;
    }

}
