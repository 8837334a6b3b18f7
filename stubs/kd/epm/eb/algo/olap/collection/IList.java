// Stand-in for the host MDX engine's list of set elements.
package kd.epm.eb.algo.olap.collection;

import java.util.ArrayList;
import java.util.List;

public interface IList extends List<Object> {
    class ArrayIList extends ArrayList<Object> implements IList {
    }
}
