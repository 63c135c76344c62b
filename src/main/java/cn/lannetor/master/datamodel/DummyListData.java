/*
 * A ListData with no overrides, reusing its list merging and has_more handling unchanged.
 */
package cn.lannetor.master.datamodel;

public class DummyListData extends ListData {

}
