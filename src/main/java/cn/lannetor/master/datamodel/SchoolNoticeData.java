/*
 * Gives static access to cached school notice JSON held by the shared ListData instance, and sets
 * request paths for the two notice data IDs. getIndex and getList read the "list" key of the
 * object cached for their fixed IDs. getDataList reads the "data" key for any ID the caller
 * passes. reloadData queues a task under the "SchoolNoticeData" category, and
 * getDataRequestForTask sets the URL only for the two notice IDs.
 */
package cn.lannetor.master.datamodel;

import cn.tormero.android.portable.biz.DataIDType;

import com.drarador.base.OTJson;
import com.drarador.data.OTDataRequest;
import com.drarador.data.OTDataTask;
import com.drarador.data.OTRequestManager;

public class SchoolNoticeData extends  ListData{
    public static OTJson getIndex(){
        return getInstance(SchoolNoticeData.class).getOTJsonObjectForDataId(DataIDType.SchoolNoticeIndex.getValue()).getJsonForKey("list");
    }
    public static OTJson getList(){
        return getInstance(SchoolNoticeData.class).getOTJsonObjectForDataId(DataIDType.SchoolNoticeList.getValue()).getJsonForKey("list");
    }
    public static void reloadData(long dataId){
        // Queues a fetch for the given data ID.
        OTDataTask task=OTDataTask.createTask("SchoolNoticeData", 0,dataId);
        OTRequestManager.getInstance().addTask(task);
    }
    /**
     * Unlike getIndex and getList, this takes the data ID from the caller and reads the "data" key
     * rather than "list".
     */
    public static OTJson getDataList(long dataId){
      return   getInstance(SchoolNoticeData.class).getOTJsonObjectForDataId(dataId).getJsonForKey("data");
    }
    @Override
    public OTDataRequest getDataRequestForTask(OTDataTask dataTask) {
        OTDataRequest result = super.getDataRequestForTask(dataTask);
        // Any other data ID keeps whatever URL the superclass request already carries.
        if (dataTask.dataId == DataIDType.SchoolNoticeIndex.getValue()){
            result.url = "/school/notice/index/";
        }else if(dataTask.dataId==DataIDType.SchoolNoticeList.getValue()){
            result.url="/school/notice/list/";
        }

        return result;
    }
}
