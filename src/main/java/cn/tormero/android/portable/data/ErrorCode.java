/*
 * Numeric server error codes for an expired access token and a class ID mismatch.
 */
package cn.tormero.android.portable.data;

public class ErrorCode {

	/**
	 * TokenExpired	100007	accessToken过期
	 */
	public static final int AccessTokenExpired = 100007;

	/**
	 * ClassIDMismatch	200011	请求参数没有classID或者classID在数据库在当前用户不存在
	 */
	public static final int ClassIDMismatch = 200011;
}
