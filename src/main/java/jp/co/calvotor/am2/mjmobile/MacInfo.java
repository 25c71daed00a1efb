package jp.co.calvotor.am2.mjmobile;

import java.util.UUID;

/**
 * Macアドレス取得プラグイン
 *
 * Macアドレスは取得せず、空文字を返す。
**/
public class MacInfo
{
	/**
	 * アドレス取得
	 *
	 * @return 文字列の配列 0:空文字 1:空文字 2:ランダムなuuid
	**/
	public static String[] getAddress()
	{
		// A new random UUID is generated on every call.
		return new String[]{"", "", UUID.randomUUID().toString()};
	}
}
