package com.torbedor.iReader.dict;

/**
 * Stand-in for the host's look-up result (the host app can't be had here): translations in
 * mYbsInfos, Chinese dictionary entries in mCCInfos.
 */
public class DictParaphrasisInfo {
	public DictYbsInfo[] mYbsInfos;
	public CCMeanInfo[] mCCInfos;

	public class DictYbsInfo {
		public DictCxsInfo[] mCxsInfo;
	}

	public class DictCxsInfo {
		public String[] mJxs;
	}

	public class CCMeanInfo {
		public CCSpell[] mSpells;
	}

	public class CCSpell {
		public String mSpell;
		public String[] mMeans;
		public String[] mWords;
	}
}
