package cn.tormero.android.portable.biz;

public enum DataIDType {
	Common_Request, // 通用请求
	AuthenticAccessToken, // 验证登录token是否有效
	UserActivate, // 激活
	ConfigData, // 获取业务配置
	SchoolNoticeList, // 获取机构公告
	SchoolNoticeIndex, // 获取机构公告列表
	KidList, // 获取孩子列表
	ClassBaokuList, // 获取班级宝库
	BaokuList, // 获取宝库列表
	ClassNoticeList, // 获取班级公告、通知
	HomeworkList, // 作业本
	AlbumData, // 相册
	FeedbackAdd, // 意见反馈
	UserScheduleNum, // 获取签到数量
	UserScheduleList, // 获取签到列表
	KidStatusCheckInList, // 学生签到
	KidStatusCheckOutList, // 学生离园
	PushNotice; // 推送

	/**
	 * Each constant holds its own copy of this instance field.
	 */
	int DATA_ID_BASE = 100;

	/**
	 * Value is the ordinal plus 100: Common_Request is 100 and AuthenticAccessToken is 101.
	 * Reordering or inserting constants shifts every later value.
	 */
	public int getValue() {
		return this.ordinal() + DATA_ID_BASE;
	}
}
