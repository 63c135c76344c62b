/*
 * Callback contract: a receiver takes a JSON string and can be cleared.
 */
package cn.lannetor.master.portal;

public interface ICompleteProfile {
    void onSendData(String jsonStr);

    void clear();
}
