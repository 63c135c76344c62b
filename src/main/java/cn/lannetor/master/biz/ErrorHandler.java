/*
 * Reacts to a failed data load by checking the error code and, if a main activity instance exists,
 * either logs the user out at once or shows the logout prompt with the expiry message; any other
 * code is ignored.
 */
package cn.lannetor.master.biz;

import cn.lannetor.master.R;
import cn.lannetor.master.activity.MainActivity;
import cn.lannetor.master.datamodel.KBaseData;

import com.drarador.base.OTError;
import com.drarador.base.OTJson;
import com.drarador.data.OTDataTask;

public class ErrorHandler  implements KBaseData.OnDataLoadFailureHandler {
	
	private static  class SingletonHolder{  
        public static final ErrorHandler INSTANCE = new ErrorHandler();  
    }  
	         
    public static ErrorHandler getInstance(){  
        return SingletonHolder.INSTANCE;  
    }  

	@Override
	public void onDataLoadFailure(OTDataTask dataTask, OTError error,
			String content, OTJson rawData) {
	
		// The null checks skip all handling when no main activity instance is set.
		if(error.getCode() == 200011){
			// token无效或不存在
			if(MainActivity.INSTANCE != null){
				MainActivity.INSTANCE.logout();
			}
		}else if(error.getCode() == 100007){
			// token过期
			if(MainActivity.INSTANCE != null){
				MainActivity.INSTANCE.showLogout(R.string.access_token_expired_content);
			}
		}
	}

	
}
