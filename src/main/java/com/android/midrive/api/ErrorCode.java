/*
 * Shared integer error codes for the drive API; MiException implements this interface, so these
 * constants can be used there without qualification. Codes fall into groups by prefix: 10xxx for
 * names, limits and headers, 11xxx for parameters and resources, 12xxx for tokens and
 * authorization, 403xxx for local file system errors and 504xxx for network errors.
 */
package com.android.midrive.api;

public interface ErrorCode {
	
	/**
	 * Both generic codes are negative, and MiException.toString prints a code only when it is
	 * above zero, so these never appear in its text.
	 */
	static final int UNKNOWN_ERROR           = -1;
	static final int SYSTEM_ERROR            = -2;

	static final int INVALID_NAME            = 10002;    // 名字非法
	static final int BLANK_NAME              = 10003;    // 名字为空
	static final int NAME_CONFLICT           = 10001;    // 名字冲突
	static final int EXCEED_RESOURCE_LIMIT   = 10004;    // 资源数目超出限制
	static final int EXCEED_SIZE_LIMIT       = 10005;    // 资源尺寸超出限制
	static final int EXCEED_USAGE_QUOTA      = 10006;    // 使用配额超出限制
	static final int INVALID_PARAMETER       = 11000;    // 参数非法
	static final int OUTDATED_ACCESS_TOKEN   = 12000;    // 令牌过期
	static final int NON_AUTHORIZED_ACCESS_RESOURCE = 12001; 
	static final int NON_EMPTY_OBJECT        = 11001; 
	static final int RESOURCE_NOT_FOUND      = 11002;  
	static final int NEED_RESYNC             = 11003;
	static final int INVALID_USER_ID         = 20003;
	static final int HEADER_REQUIRED         = 10007;
	static final int HEADER_INVALID          = 10008;
	/**
	 * MiException falls back to this code when a retriable cause reports no positive code of its
	 * own.
	 */
	static final int SERVE_ERROR_RETRIABLE   = 503;
	
    // 文件系统错误码
	static final int ERR_MIN_LOCAL_IO        = 403000;
	static final int IO_ERRNO_ENOENT         = 403002; // 文件不存在
	static final int IO_ERRNO_EIO            = 403005;
	static final int IO_ERRNO_EBADF          = 403009;
	static final int IO_ERRNO_EAGAIN         = 403011;
	static final int IO_ERRNO_EACCES         = 403013;
	static final int IO_ERRNO_ENOSPC         = 403028; // 空间不足
	static final int IO_ERRNO_EROFS          = 403030; // 只读文件系统

	static final int NET_SOCKET_EINVAL       = 504022; // 表示参数传递错误
	static final int NET_SOCKET_ENETUNREACH  = 504101; // 网络不可达
	static final int NET_ECONNREFUSED        = 504111; // 连接被拒绝
	static final int NET_SOCKET_ETIMEDOUT    = 504110; // 连接超时
	static final int NET_SOCKET_TIMEOUT      = 504400; // 操作超时
	static final int NET_SOCKET_EHOSTUNREACH = 504113; // 主机不可达
	static final int NET_ERROR_HTTP_PROTOCOL = 504500; // 表示http访问协议错误
	static final int NET_ERROR_UNKNOW_HOST   = 504501; // unknow host
	
	static final int IO_ERRNO_SDINVALID      = 403303; // 无SD卡
}
