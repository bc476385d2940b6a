/*
 * Maps numeric error codes returned by the server to localized message strings. The public int
 * constants name the codes, the static g_Errors table pairs code numbers with string resource ids,
 * and getErrorString looks a code up in that table. When a code has no entry, getErrorString falls
 * back to a generic formatted message that includes the code. Lookup goes by number alone, so
 * every constant with the same value gets the same text.
 */
package com.hp.myroom;

import android.content.Context;
import android.util.SparseIntArray;

/**
 * All members are static, so the class is used without an instance, and nothing has to run before
 * getErrorString because g_Errors is filled during class initialization.
 */
public class ServerErrors {

	/**
	 * ERR_SUCCESS (0) has no entry in g_Errors, so asking for its text yields the ERR_DEFAULT
	 * message formatted with 0.
	 */
	public static int 	ERR_SUCCESS 							= 0;
	public static int 	ERR_USER_NOT_FOUND						= 1;
	public static int 	ERR_ROOM_NOT_FOUND						= 2;
	public static int 	ERR_USER_LOCKED_OUT						= 3;
	/**
	 * ERR_LOGON_FAILED and MSERR_CUSTLGNSVR_CONX are both 10 and share one table slot; the append
	 * for ERR_LOGON_FAILED also points at R.string.MSERR_CUSTLGNSVR_CONX, so either constant shows
	 * that text.
	 */
	public static int 	ERR_LOGON_FAILED						= 10;

	public static int	MSERR_CUST_LOGON_SVR					= 9;
	public static int	MSERR_CUSTLGNSVR_CONX					= 10;
	public static int	MSERR_AUTO_FAILED						= 12;
	public static int	MSERR_BADGE_FAILED						= 13;
	public static int	MSERR_NO_PRIV							= 15;
	public static int	MSERR_BAD_RELOGON						= 16;
	public static int	MSERR_ALREADY_LOGGED_IN					= 17;
	
	/**
	 * Of these four, only the key codes (20 to 22) have entries in g_Errors; 4 has none, so it
	 * gets the ERR_DEFAULT text.
	 */
	public static int	ENTER_ERR_NO_ES_AVAIL					= 4;
	public static int	ERR_KEY_NOT_YET_VALID					= 20;
	public static int	ERR_KEY_EXPIRED							= 21;
	public static int	ERR_KEY_INVALID							= 22;

	//Buddy related errors
	public static int	ERR_BUDDY_BAD_EMAIL						= 8;
	public static int	MSERR_BUDDY_ACCT_NOT_FOUND				= 23;
	public static int	MSERR_DUP_BUDDY_ID						= 24;

	//Buddy-related errors
	public static int	ERR_BUDDY_BAD_USERID					= 2;
	public static int	ERR_BUDDY_BAD_GRPID						= 3;
	public static int	ERR_BUDDY_DUP_USERID					= 4;
	public static int	ERR_BUDDY_NO_USER_ACCOUNT				= 5;
	public static int	ERR_BUDDY_DELETE_FAILED					= 6;
	public static int	ERR_BUDDY_XPORTAL_ERR					= 7;
	public static int	ERR_BUDDY_REJECT_FAILED					= 8;

		
	//Event-related server constants
	public static int ERR_EVENT_TOO_SHORT						= 24;
	public static int ERR_EVENT_TOO_LONG						= 25;
	public static int ERR_EVENT_TOO_FUTURE						= 26;
	public static int ERR_EVENT_NOT_FOUND						= 27;
	public static int ERR_EVENT_IN_PAST							= 28;
	public static int ERR_GROUP_INVALID							= 30;
	public static int ERR_INVALID_BUDDY							= 31;
	public static int ERR_BUDDY_EXISTS							= 32;
	public static int ERR_BUDDY_GROUP_ALREADY_EXISTS			= 33;
	public static int ERR_GROUP_NAME_INVALID					= 34;
	public static int ERR_GROUP_HAS_BUDDIES						= 35;
	public static int ERR_USER_MSG_INVALID						= 36;
	public static int ERR_USER_MSG_NOT_FOUND					= 37;
	public static int MSERR_ITEM_NOT_FOUND						= 40;
	public static int ERR_NOT_AUTHENTICATED						= 41;
	public static int ERR_EVENT_OVERLAPS						= 42;
	public static int ERR_EVENT_CAP_NOT_ALLOWED					= 43;
	public static int ERR_NO_ROOM_ACCESS						= 44;
	public static int ERR_MAX_ROOMS_ALLOWED						= 45;

	public static int ERR_XP_SYSTEM_ERR							= 200;
	public static int ERR_XP_INVALID_PARM						= 201;
	public static int ERR_NO_PERMISSION							= 202;
	public static int ERR_INVALID_REQUEST						= 1000;
	public static int ERR_MS_STILL_STARTING_UP					= 1001;
	public static int ERR_BAD_CLIENT_VERSION					= 1002;
	public static int ERR_NO_XPORTAL							= 1003;
	public static int ERR_BLACKOUT_PERIOD						= 1004;
	public static int ERR_WRONG_PASSWORD						= 1005;
	public static int ERR_NO_USER_PRIV							= 1006;
	public static int ERR_EMAIL_DOES_NOT_EXIST					= 1007;
	public static int ERR_EMAIL_NOT_VERIFIED					= 1008;
	public static int ERR_EMAIL_UNDELIVERABLE					= 1009;
	public static int ERR_DUPLICATE_EMAIL_ACCT					= 1010;
	public static int ERR_DUPLICATE_PENDING_EMAIL_ACCT			= 1011;
	public static int ERR_INVALID_PASSWORD_FMT					= 1012;
	public static int ERR_INVALID_USER							= 1013;
	public static int ERR_ROOM_NAME_EXISTS						= 1014;
	public static int ERR_ROOM_BUSY_NO_DELETE					= 1015;
	public static int ERR_ROOM_AT_MAX_USERS						= 1016;
					

	/**
	 * Keys are code numbers and values are string resource ids. The double-brace form fills the
	 * table in an instance initializer of an anonymous SparseIntArray subclass when the class
	 * loads. SparseIntArray keeps its keys sorted for binary-search lookup, and append is a fast
	 * path only when the key exceeds the largest key so far; otherwise it acts like put. Because
	 * of this, the unordered entries below still land correctly, and a repeated key replaces the
	 * earlier value.
	 */
	static private final SparseIntArray g_Errors  = new SparseIntArray()
    {{
        append(ERR_USER_NOT_FOUND, 				R.string.ERR_USER_NOT_FOUND);
        append(ERR_ROOM_NOT_FOUND, 				R.string.ERR_ROOM_NOT_FOUND);
        append(ERR_USER_LOCKED_OUT,				R.string.ERR_USER_LOCKED_OUT);
        append(ERR_GROUP_INVALID, 				R.string.ERR_GROUP_INVALID);
        append(ERR_GROUP_NAME_INVALID,			R.string.ERR_GROUP_NAME_INVALID);
        append(ERR_BUDDY_GROUP_ALREADY_EXISTS,	R.string.ERR_BUDDY_GROUP_ALREADY_EXISTS);
        append(ERR_BUDDY_EXISTS,				R.string.ERR_BUDDY_EXISTS);
        append(ERR_GROUP_HAS_BUDDIES,			R.string.ERR_GROUP_HAS_BUDDIES);
        append(ERR_INVALID_BUDDY,				R.string.ERR_INVALID_BUDDY);
        append(ERR_USER_MSG_INVALID,			R.string.ERR_USER_MSG_INVALID);
        append(ERR_USER_MSG_NOT_FOUND,			R.string.ERR_USER_MSG_NOT_FOUND);
        append(MSERR_ITEM_NOT_FOUND,			R.string.MSERR_ITEM_NOT_FOUND);
        append(ERR_XP_SYSTEM_ERR,				R.string.ERR_XP_SYSTEM_ERR);
        append(ERR_XP_INVALID_PARM,				R.string.ERR_XP_INVALID_PARM);
        append(ERR_NO_PERMISSION,				R.string.ERR_NO_PERMISSION);
        append(ERR_INVALID_REQUEST,				R.string.ERR_INVALID_REQUEST);
        append(ERR_MS_STILL_STARTING_UP,		R.string.ERR_MS_STILL_STARTING_UP);
        append(ERR_BAD_CLIENT_VERSION,			R.string.ERR_BAD_CLIENT_VERSION);
        append(ERR_NO_XPORTAL,					R.string.ERR_NO_XPORTAL);
        append(ERR_BLACKOUT_PERIOD,				R.string.ERR_BLACKOUT_PERIOD);
        append(ERR_WRONG_PASSWORD,				R.string.ERR_WRONG_PASSWORD);
        append(ERR_NO_USER_PRIV,				R.string.ERR_NO_USER_PRIV);
        append(ERR_EMAIL_DOES_NOT_EXIST,		R.string.ERR_EMAIL_DOES_NOT_EXIST);
        append(ERR_EMAIL_NOT_VERIFIED,			R.string.ERR_EMAIL_NOT_VERIFIED);
        append(ERR_EMAIL_UNDELIVERABLE,			R.string.ERR_EMAIL_UNDELIVERABLE);
        append(ERR_DUPLICATE_EMAIL_ACCT,		R.string.ERR_DUPLICATE_EMAIL_ACCT);
        append(ERR_DUPLICATE_PENDING_EMAIL_ACCT,R.string.ERR_DUPLICATE_PENDING_EMAIL_ACCT);
        append(ERR_INVALID_PASSWORD_FMT,		R.string.ERR_INVALID_PASSWORD_FMT);
        append(ERR_INVALID_USER,				R.string.ERR_INVALID_USER);
        append(ERR_ROOM_NAME_EXISTS,			R.string.ERR_ROOM_NAME_EXISTS);
        append(ERR_ROOM_BUSY_NO_DELETE,			R.string.ERR_ROOM_BUSY_NO_DELETE);
        append(ERR_ROOM_AT_MAX_USERS,			R.string.ERR_ROOM_AT_MAX_USERS);
        append(MSERR_CUST_LOGON_SVR,			R.string.MSERR_CUST_LOGON_SVR);
        append(MSERR_CUSTLGNSVR_CONX,			R.string.MSERR_CUSTLGNSVR_CONX);
        append(MSERR_AUTO_FAILED,				R.string.MSERR_AUTO_FAILED);
        append(MSERR_BADGE_FAILED,				R.string.MSERR_BADGE_FAILED);
        append(MSERR_NO_PRIV,					R.string.MSERR_NO_PRIV);
        append(MSERR_BAD_RELOGON,				R.string.MSERR_BAD_RELOGON);
        append(MSERR_ALREADY_LOGGED_IN,			R.string.MSERR_ALREADY_LOGGED_IN);
        append(MSERR_BUDDY_ACCT_NOT_FOUND,		R.string.MSERR_BUDDY_ACCT_NOT_FOUND);
        append(MSERR_DUP_BUDDY_ID,				R.string.MSERR_DUP_BUDDY_ID);
        append(ERR_KEY_NOT_YET_VALID,			R.string.ERR_KEY_NOT_YET_VALID);
        append(ERR_KEY_EXPIRED,					R.string.ERR_KEY_EXPIRED);
        append(ERR_KEY_INVALID,					R.string.ERR_KEY_INVALID);
        append(ERR_EVENT_TOO_LONG,				R.string.ERR_EVENT_TOO_LONG);
        append(ERR_EVENT_TOO_FUTURE,			R.string.ERR_EVENT_TOO_FUTURE);
        append(ERR_EVENT_NOT_FOUND,				R.string.ERR_EVENT_NOT_FOUND);
        append(ERR_EVENT_IN_PAST,				R.string.ERR_EVENT_IN_PAST);
        append(ERR_NOT_AUTHENTICATED,			R.string.ERR_NOT_AUTHENTICATED);
        append(ERR_EVENT_OVERLAPS,				R.string.ERR_EVENT_OVERLAPS);
        append(ERR_EVENT_CAP_NOT_ALLOWED,		R.string.ERR_EVENT_CAP_NOT_ALLOWED);
        append(ERR_NO_ROOM_ACCESS,				R.string.ERR_NO_ROOM_ACCESS);
        append(ERR_MAX_ROOMS_ALLOWED,			R.string.ERR_MAX_ROOMS_ALLOWED);
        append(ERR_LOGON_FAILED,				R.string.MSERR_CUSTLGNSVR_CONX);
        
    }};

	static public String getErrorString(Context ctx, int errorCode)
	{

		// A code with no entry returns -1, the default passed here, and the branch below treats -1
		// as "no entry".
		int rId = g_Errors.get(errorCode, -1);
		
		String retVal;
		
		if (rId == -1)
		{
			String msg = ctx.getResources().getString(R.string.ERR_DEFAULT);
			// ERR_DEFAULT is used as a format pattern with the code as its single argument. For
			// example, code 999 has no entry, so the result is that pattern with 999 substituted.
			retVal = String.format(msg, errorCode);
		}
		else
		{
			retVal = ctx.getResources().getString(rId);
		}
		
		return retVal;
	}
	
	
	
}
