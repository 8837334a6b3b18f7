// Stand-in for the host MDX engine's list factory.
package kd.epm.eb.algo.olap.collection;

public class ListFactoryFactory {
    public interface ListFactory {
        IList createArrayList();
    }

    public static ListFactory getListFactory() {
        return IList.ArrayIList::new;
    }
}
