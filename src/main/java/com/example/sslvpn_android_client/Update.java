/*
 * Holds the fields of an update record: version name and code, URL, two description texts, and a
 * nested WebMain with a host and URL. Strings start as "" except Describe_zh, which starts null
 * and is left out of toString.
 */
package com.example.sslvpn_android_client;

import android.util.Log;

import com.example.sslvpn_android_sdk.LogTool;

public class Update
{
	private final static String TAG = "Update";
	private String VersionName = "";
	private int VersionCode = 0;
	private String URL = "";
	private String Describe = "";
	private String Describe_zh;
	private WebMain webMain = new WebMain();

	public String getDescribe()
	{
		return Describe;
	}

	public String getDescribe_zh()
	{
		return Describe_zh;
	}

	public String getURL()
	{
		return URL;
	}

	public int getVersionCode()
	{
		return VersionCode;
	}

	public String getVersionName()
	{
		return VersionName;
	}

	public WebMain getWebMain()
	{
		return webMain;
	}

	public void setDescribe(String describe)
	{
		Describe = describe;
	}

	public void setDescribe_zh(String describe_zh)
	{
		Describe_zh = describe_zh;
	}

	public void setURL(String uRL)
	{
		URL = uRL;
	}

	/**
	 * Parses the text. For example "12" sets 12, while "1.2", "" or null throw
	 * NumberFormatException, which is logged and leaves the previous value (0 by default).
	 */
	public void setVersionCode(String versionCode)
	{
		try
		{
			VersionCode = Integer.parseInt(versionCode);
		} catch (NumberFormatException e)
		{
			LogTool.Log(Log.INFO, TAG, "VersionCode Error");
		}
	}

	public void setVersionCode(int versionCode)
	{
		VersionCode = versionCode;
	}

	public void setVersionName(String versionName)
	{
		VersionName = versionName;
	}


	public void setWebMain(WebMain webMain)
	{
		this.webMain = webMain;
	}

	@Override
	public String toString()
	{
		return "Update [VersionName=" + VersionName + ", VersionCode=" + VersionCode + ", URL=" + URL + ", Describe=" + Describe + ", webMain=" + webMain + "]";
	}

	/**
	 * An inner, non-static class, so each instance belongs to an Update. Every Update creates its
	 * own through the field initializer, and setWebMain can replace it.
	 */
	class WebMain
	{
		private String Host = "";
		private String URL = "";

		public String getHost()
		{
			return Host;
		}

		public String getURL()
		{
			return URL;
		}

		public void setHost(String host)
		{
			Host = host;
		}

		public void setURL(String uRL)
		{
			URL = uRL;
		}

		@Override
		public String toString()
		{
			return "WebMain [Host=" + Host + ", URL=" + URL + "]";
		}
	}

}
