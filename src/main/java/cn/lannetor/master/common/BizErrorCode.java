/*
 * Numeric business error codes for a failed login and for a user or notice that does not exist.
 */
package cn.lannetor.master.common;

public class BizErrorCode {
    public final static int ErrorCodeLoginFail = 100008; //登陆失败
    public final static int ErrorCodeInfoNotExist = 200026;//"该用户信息不存在",
    public final static int ErrorCodeHomeworkNotExist = 200044;//"该通知不存在",

}
