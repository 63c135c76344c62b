/*
 * Shared constants: the chat request types that ChatListDataProvider chooses between, enums for
 * homework, user, gender and attendance, and a page address.
 */
package cn.lannetor.master.common;

public class AppConstants {

    /**
     * These values travel as the OTDataTask data request type; REFRESH is used while no message id
     * is known.
     */
    public static final int CHAT_DATA_REQUEST_REFRESH = 0;//最新ID＝0
    public static final int CHAT_DATA_REQUEST_RECENT = 1;//最新ID>0，拉取最新数据
    public static final int CHAT_DATA_REQUEST_HISTORY = 2;//拉取旧数据



    //作业类型
    public static enum HomeWorkType {
        WithParent,//亲子作业
        Independence//独立作业
    }

    public static enum UserType {
        Child,
        Teacher
    }

    public static enum UserGender {
        Female,  //女
        Male,  //男
    }

    public static enum AttendanceStatus {
        Default,//缺省状态
        Present,  //出勤
        Leave,  //请假
        Absent,  //旷课
        Sick    //请病假
    }
    // 页面地址
    public static final String FORGET_PASSWORD_URL = "http://m.school.example/page/forgotpassword/";
}
