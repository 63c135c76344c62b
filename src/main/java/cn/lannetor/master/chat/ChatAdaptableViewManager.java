package cn.lannetor.master.chat;

import com.drarador.base.OTJson;
import com.drarador.objectlist.AdaptableViewManager;
import com.drarador.objectlist.ListDataProvider;
import com.drarador.objectlist.ObjectListViewController;
import com.drarador.objectlist.view.IAdaptableContainer;

/**
 * View manager of a chat room: latest and more go to a ChatListDataProvider, which pages by
 * message id (more loads older messages).
 */
public class ChatAdaptableViewManager extends AdaptableViewManager<OTJson> {

    public ChatAdaptableViewManager(IAdaptableContainer container, String dataCategory, long dataId, ObjectListViewController<OTJson> controller) {
        super(container, dataCategory, dataId, controller);
    }

    @Override
    protected ListDataProvider createDataProvider(String dataCategory, long dataId) {
        // The base class calls this with its own category and id. Returning the chat provider is
        // what makes a room page by message id.
        return new ChatListDataProvider(dataCategory, dataId);
    }
}
